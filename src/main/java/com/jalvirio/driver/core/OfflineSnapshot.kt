/*
 * Bundles offers, assignment requests, notices, profile, cities and cached trip details keyed by
 * string into one serializable value with a saved-at time.
 */
package com.jalvirio.driver.core

import com.jalvirio.driver.data.AssignmentRequest
import com.jalvirio.driver.data.Notice
import com.jalvirio.driver.data.Offer
import com.jalvirio.driver.data.Profile
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so kotlinx.serialization decoding accepts input missing any key and
 * falls back to empty lists, null or zero.
 */
@Serializable
data class OfflineSnapshot(
    val savedAtMs: Long = 0L,
    val available: Boolean = false,
    val offers: List<Offer> = emptyList(),
    val requests: List<AssignmentRequest> = emptyList(),
    val notices: List<Notice> = emptyList(),
    val profile: Profile? = null,
    val cities: List<String> = emptyList(),
    val tripDetails: Map<String, CachedTripDetail> = emptyMap(),
)
