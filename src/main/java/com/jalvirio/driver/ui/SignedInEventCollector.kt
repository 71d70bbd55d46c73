package com.jalvirio.driver.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Handles live-connection events: connection status changes update the state, anything else triggers a refresh. */
internal class SignedInEventCollector(
    private val viewModel: DriverViewModel,
) : FlowCollector<String> {
    /**
     * Only the exact strings "connected" and "disconnected" change connection state; every other
     * event triggers a refresh without the spinner.
     */
    override suspend fun emit(event: String) {
        when {
            event == "connected" -> viewModel._state.update { it.copy(sseConnected = true, offlineMode = false) }
            // Losing the connection leaves offlineMode as it was.
            event == "disconnected" -> viewModel._state.update { it.copy(sseConnected = false) }
            else -> viewModel.refreshAll(false)
        }
    }
}
