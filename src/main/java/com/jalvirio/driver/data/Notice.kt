/*
 * Models one notice decoded from snake_case JSON through kotlinx.serialization.
 */
package com.jalvirio.driver.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and message must appear in the JSON, and the other keys fall back to defaults.
 */
@Serializable
data class Notice(
    val id: String,
    @SerialName("load_id") val loadId: String? = null,
    val message: String,
    @SerialName("created_at") val createdAt: String = "",
)
