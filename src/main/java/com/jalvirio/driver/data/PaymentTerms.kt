package com.jalvirio.driver.data

import kotlinx.serialization.Serializable

// Payment terms: who pays (payer), the payment method and the stage at
// which payment is due; [days] is the number of days.

@Serializable
data class PaymentTerms(
    val payer: String = "company",
    val method: String = "bank",
    val stage: String = "after_unloading",
    val days: Int = 0,
)
