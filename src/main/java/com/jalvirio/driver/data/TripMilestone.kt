/*
 * Records a trip stage for one load, offer and driver, mapping snake_case JSON keys to camelCase
 * properties.
 */
package com.jalvirio.driver.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TripMilestone(
    val id: String,
    @SerialName("load_id") val loadId: String,
    @SerialName("offer_id") val offerId: String,
    @SerialName("driver_id") val driverId: String,
    val stage: String,
    val note: String = "",
    val lat: Double? = null,
    val lng: Double? = null,
    @SerialName("created_at") val createdAt: String = ""
)
