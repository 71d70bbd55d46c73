package com.jalvirio.driver.ui

// Cities are fetched only while none are known yet; a failed fetch yields an empty list.
internal suspend fun DriverViewModel.loadCities(tok: String): List<String> {
    if (_state.value.cities.isEmpty()) {
        // Cities appearing under several keys are kept once, in first-seen order.
        return runCatching { api.getGeography(tok).values.flatten().distinct() }
            .getOrDefault(emptyList())
    }
    return _state.value.cities
}
