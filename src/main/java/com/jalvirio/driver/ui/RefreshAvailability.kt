package com.jalvirio.driver.ui

// Falls back to the current availability when the request fails.
internal suspend fun DriverViewModel.refreshAvailability(tok: String): Boolean =
    runCatching { api.getAvailability(tok) }
        .getOrDefault(_state.value.available)
