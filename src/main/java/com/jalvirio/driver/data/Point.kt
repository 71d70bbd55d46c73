/*
 * Holds a kotlinx-serializable pair of doubles, lat and lng, compared by value.
 */
package com.jalvirio.driver.data

import kotlinx.serialization.Serializable

@Serializable
data class Point(val lat: Double, val lng: Double)
