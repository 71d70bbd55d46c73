/*
 * Holds one cost entry; each field defaults to empty, so absent keys still decode.
 */
package com.jalvirio.driver.data

import kotlinx.serialization.Serializable

@Serializable data class CostItem(
    val kind: String = "",
    val payer: String = "",
    val amount: String = "",
    val description: String = "",
)
