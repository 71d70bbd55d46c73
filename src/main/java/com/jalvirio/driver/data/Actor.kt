/*
 * Serializable actor record; each field defaults to an empty string, so missing keys still decode,
 * and accessLevel reads the access_level key.
 */
package com.jalvirio.driver.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Actor(
    val id: String = "",
    val name: String = "",
    val role: String = "",
    val company: String = "",
    @SerialName("access_level") val accessLevel: String = "",
)
