package com.jalvirio.driver.ui

import kotlinx.coroutines.CancellationException

// Falls back to the current availability when the request fails.
internal suspend fun DriverViewModel.refreshAvailability(tok: String): Boolean =
    runCatching { api.getAvailability(tok) }
        .onFailure { if (it is CancellationException) throw it }
        .getOrDefault(_state.value.available)
