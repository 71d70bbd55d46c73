/*
 * Decodes a city center, which is null when the center key is absent.
 */
package com.jalvirio.driver.data

import kotlinx.serialization.Serializable

@Serializable
data class CityCenterResponse(val center: Point? = null)
