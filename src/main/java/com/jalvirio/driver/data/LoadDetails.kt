/*
 * Holds a load's details as a kotlinx-serialization model, with snake_case JSON keys mapped to
 * camelCase properties through SerialName, and origin, destination, contacts, payment and cost
 * items as nested serializable values.
 */
package com.jalvirio.driver.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a JSON object missing any key still decodes. A missing currency
 * becomes "IRR", a missing timezone becomes "Asia/Tehran", a missing costItems becomes an empty
 * list, and missing weights become zero.
 */
@Serializable
data class LoadDetails(
    val origin: Location = Location(),
    val destination: Location = Location(),
    val goods: String = "",
    @SerialName("weight_min") val weightMin: Int = 0,
    val weight: Int = 0,
    val amount: String = "",
    val currency: String = "IRR",
    @SerialName("loading_at") val loadingAt: String = "",
    @SerialName("loading_timezone") val loadingTimezone: String = "Asia/Tehran",
    @SerialName("vehicle_type") val vehicleType: String = "",
    @SerialName("border_crossing_id") val borderCrossingId: String = "",
    @SerialName("border_terms") val borderTerms: String = "",
    @SerialName("payment_terms") val paymentTerms: String = "",
    @SerialName("origin_contact") val originContact: Contact = Contact(),
    @SerialName("destination_contact") val destinationContact: Contact = Contact(),
    val payment: PaymentTerms = PaymentTerms(),
    @SerialName("cost_items") val costItems: List<CostItem> = emptyList()
)
