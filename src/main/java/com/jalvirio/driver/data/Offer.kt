/*
 * Models a load offer decoded from JSON with snake_case keys; fields that have defaults may be
 * absent, and isOngoing() sorts offers by their exact status string.
 */
package com.jalvirio.driver.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if id, load_id or status is missing, as they have no defaults; any status other
 * than the three listed, or a different case, counts as not ongoing.
 */
@Serializable
data class Offer(
    val id: String,
    @SerialName("load_id") val loadId: String,
    @SerialName("driver_id") val driverId: String = "",
    @SerialName("driver_name") val driverName: String = "",
    val status: String,
    @SerialName("expires_at") val expiresAt: String = "",
    @SerialName("review_expires_at") val reviewExpiresAt: String? = null,
    @SerialName("created_at") val createdAt: String = "",
    val details: LoadDetails = LoadDetails(),
) {
    /** True while the offer is offered, accepted or approved by the company. */
    fun isOngoing(): Boolean =
        status == "offered" || status == "accepted" || status == "company_approved"
}
