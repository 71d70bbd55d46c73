/*
 * Decodes an availability flag, which is false when the available key is absent.
 */
package com.jalvirio.driver.data

import kotlinx.serialization.Serializable

@Serializable
data class AvailabilityResponse(val available: Boolean = false)
