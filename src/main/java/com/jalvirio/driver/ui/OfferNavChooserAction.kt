/*
 * Shows the navigation chooser sheet for a point, passing title and subtitle through unchanged. It
 * needs no offer, only the shared sheet state.
 */
package com.jalvirio.driver.ui

import androidx.compose.runtime.MutableState
import com.jalvirio.driver.data.Point

internal class OfferNavChooserAction(private val sheet: MutableState<OfferSheet>) : (String, String, Point) -> Unit { override fun invoke(title: String, subtitle: String, point: Point) { sheet.value = OfferSheet.NavChooser(title, subtitle, point) } }
