/*
 * Decoded error body whose error text is empty when the key is absent.
 */
package com.jalvirio.driver.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorPayload(val error: String = "")
