package com.jalvirio.driver.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ---------- DTOs ----------

@Serializable
data class Profile(
    @SerialName("full_name") val fullName: String = "",
    val city: String = "تهران",
    @SerialName("vehicle_type") val vehicleType: String = "کامیون",
    val plate: String = "",
    @SerialName("capacity_kg") val capacityKg: Int = 10000,
    @SerialName("city_updated_at") val cityUpdatedAt: String? = null,
    @SerialName("preferred_corridors") val preferredCorridors: List<String> = emptyList(),
)
