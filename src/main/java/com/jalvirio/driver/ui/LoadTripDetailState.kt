/*
 * Builds a complete trip detail state for one load; inside coroutineScope, a failure in any of the
 * three calls cancels the others and is rethrown to the caller.
 */
package com.jalvirio.driver.ui

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

// Fetches milestones, documents and payment concurrently and combines them into one state.
internal suspend fun DriverViewModel.loadTripDetailState(
    tok: String,
    loadId: String,
): TripDetailState =
    coroutineScope {
        val milestones = async { api.getMilestones(tok, loadId) }
        val documents = async { api.getDocuments(tok, loadId) }
        val payment = async { api.getPayment(tok, loadId) }
        // Loading is false here because every await has already returned its result.
        TripDetailState(
            milestones = milestones.await(),
            documents = documents.await(),
            payment = payment.await(),
            loading = false,
        )
    }
