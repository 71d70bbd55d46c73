/*
 * Describes a place for JSON; every field may be absent, point defaulting to null.
 */
package com.jalvirio.driver.data

@kotlinx.serialization.Serializable
data class Location(
    val country: String = "IR",
    val city: String = "",
    val address: String = "",
    val point: Point? = null
)
