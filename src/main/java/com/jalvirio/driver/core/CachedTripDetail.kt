package com.jalvirio.driver.core

import com.jalvirio.driver.data.LoadDocument
import com.jalvirio.driver.data.LoadPayment
import com.jalvirio.driver.data.TripMilestone
import kotlinx.serialization.Serializable

/** داده جزئیات سفر برای ذخیره در کش */
@Serializable
data class CachedTripDetail(
    val milestones: List<TripMilestone> = emptyList(),
    val documents: List<LoadDocument> = emptyList(),
    val payment: LoadPayment? = null,
)
