/*
 * Holds one load's payment record for JSON via kotlinx.serialization.
 */
package com.jalvirio.driver.data

/**
 * Defaults let JSON missing any key still decode, as an unpaid zero payment.
 */
@kotlinx.serialization.Serializable
data class LoadPayment(
    @kotlinx.serialization.SerialName("load_id") val loadId: String = "",
    val status: String = "unpaid",
    @kotlinx.serialization.SerialName("paid_amount") val paidAmount: String = "0",
    val currency: String = "IRR",
    val reference: String = "",
    val note: String = "",
    @kotlinx.serialization.SerialName("updated_at") val updatedAt: String = ""
)
