/*
 * Releases an osmdroid MapView when a Compose effect is disposed, pausing it before detaching it.
 */
package com.jalvirio.driver.ui

import androidx.compose.runtime.DisposableEffectResult
import org.osmdroid.views.MapView

/** Explicit type for `DisposableEffect { … onDispose { … } }`. */
class RouteMapDisposable(private val mapView: MapView) : DisposableEffectResult {
    override fun dispose() {
        mapView.onPause()
        mapView.onDetach()
    }
}
