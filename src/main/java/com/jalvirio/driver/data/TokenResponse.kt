/*
 * Holds one token string, decoded via kotlinx.serialization from JSON.
 */
package com.jalvirio.driver.data

import kotlinx.serialization.Serializable

@Serializable
data class TokenResponse(
    val token: String
)
