/*
 * Models an assignment request that kotlinx.serialization decodes, reading the JSON key offer_id
 * into offerId.
 */
package com.jalvirio.driver.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so a missing key makes decoding fail.
 */
@Serializable
data class AssignmentRequest(
    val id: String,
    @SerialName("offer_id") val offerId: String,
    val kind: String,
    val reason: String,
    val status: String,
)
