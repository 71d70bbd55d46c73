package com.jalvirio.driver.ui

import kotlinx.coroutines.flow.update

/** Geocodes a city center and caches it under "country:city"; any failure is silently ignored. */
internal suspend fun DriverViewModel.resolveCityPoint(country: String, city: String, token: String) {
    val pt = runCatching { api.resolveCityCenter(token, country, city) }.getOrNull() ?: return
    // Each country and city pair gets one entry.
    val key = "$country:$city"
    // A later point for the same key replaces the earlier one.
    _state.update { it.copy(resolvedCityPoints = it.resolvedCityPoints + (key to pt)) }
}
