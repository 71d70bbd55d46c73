/*
 * Holds trip detail data: milestones, documents, an optional payment and a loading flag,
 * defaulting to empty lists, no payment and not loading.
 */
package com.jalvirio.driver.ui

import com.jalvirio.driver.data.LoadDocument
import com.jalvirio.driver.data.LoadPayment
import com.jalvirio.driver.data.TripMilestone

data class TripDetailState(
    val milestones: List<TripMilestone> = emptyList(),
    val documents: List<LoadDocument> = emptyList(),
    val payment: LoadPayment? = null,
    val loading: Boolean = false
)
