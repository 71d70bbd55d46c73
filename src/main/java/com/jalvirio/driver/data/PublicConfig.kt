/*
 * Holds the public configuration fields, with a default for each when it is absent during
 * deserialization.
 */
package com.jalvirio.driver.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PublicConfig(
    val development: Boolean = false,
    @SerialName("login_mode") val loginMode: String = "sms",
    @SerialName("phone_login_enabled") val phoneLoginEnabled: Boolean = true,
)
