package com.jalvirio.driver.ui

import com.jalvirio.driver.data.ApiException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update

/**
 * The refresh spinner is shown only for user-initiated refreshes; background refreshes update
 * state silently.
 */
internal suspend fun DriverViewModel.refreshAllBody(userInitiated: Boolean, tok: String) {
    if (userInitiated) {
        _state.update { it.copy(refreshing = true) }
    }
    try {
        // coroutineScope makes a failure in any child fetch cancel its siblings and surface here
        // as one exception.
        coroutineScope { fetchAll(tok) }
    } catch (e: ApiException) {
        if (e.status == 401) {
            logout()
        } else {
            // Status 0 marks a connectivity failure: switch to offline mode instead of logging out.
            val offlineConn = e.status == 0
            _state.update {
                it.copy(
                    refreshing = false,
                    offlineMode = offlineConn || it.offlineMode,
                    // While offline with cached offers, show no error.
                    error = when {
                        offlineConn && it.offers.isNotEmpty() -> ""
                        else -> e.message
                    },
                )
            }
        }
    } catch (e: CancellationException) {
        // A cancelled refresh is no failure: the cancellation goes on to the caller.
        throw e
    } catch (e: Exception) {
        // Any other non-API failure always forces offline mode, and the error stays hidden while cached
        // offers exist.
        _state.update {
            it.copy(
                refreshing = false,
                offlineMode = true,
                error = if (it.offers.isNotEmpty()) "" else (e.message ?: "دریافت اطلاعات انجام نشد."),
            )
        }
    }
}
