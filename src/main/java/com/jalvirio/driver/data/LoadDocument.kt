/*
 * Describes one document attached to a load, read from snake_case keys mapped by SerialName.
 */
package com.jalvirio.driver.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only note and createdAt have defaults, so decoding fails if any other key is missing.
 */
@Serializable data class LoadDocument(
    val id: String,
    @SerialName("load_id") val loadId: String,
    @SerialName("uploaded_by") val uploadedBy: String,
    val kind: String,
    @SerialName("mime_type") val mimeType: String,
    @SerialName("size_bytes") val sizeBytes: Int,
    val note: String = "",
    @SerialName("created_at") val createdAt: String = "",
)
