// Stand-in for the Freight Dispatch API (the real server can't be had here): the seed data the
// stand-in server starts from, read from a JSON file such as stubs/seed.json.
package com.jalvirio.driver.stubs

import com.jalvirio.driver.data.AssignmentRequest
import com.jalvirio.driver.data.LoadDocument
import com.jalvirio.driver.data.LoadPayment
import com.jalvirio.driver.data.Notice
import com.jalvirio.driver.data.Offer
import com.jalvirio.driver.data.Point
import com.jalvirio.driver.data.Profile
import com.jalvirio.driver.data.PublicConfig
import com.jalvirio.driver.data.TripMilestone
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive

/** A user of the API: drivers, and other roles (e.g. "owner") that may sign in but are not drivers. */
@Serializable
internal class Account(
    val id: String,
    val mobile: String,
    val name: String = "",
    val role: String = "driver",
    var company: String = "",
    @SerialName("access_level") val accessLevel: String = "",
    var available: Boolean = false,
    var profile: Profile? = null,
)

@Serializable
internal class Invitation(val token: String, val company: String = "")

@Serializable
internal class CityCenter(val country: String, val name: String, val center: Point)

/**
 * The seed file's shape. Any string of the form "now+90m", "now-2d" (m, h or d) anywhere in it is
 * read as that time from the server's start, in ISO-8601 UTC, so deadlines stay in the future.
 * A document carries its bytes as content_base64; size_bytes is counted from them.
 */
@Serializable
internal class Seed(
    @SerialName("public_config") val publicConfig: PublicConfig = PublicConfig(),
    val accounts: List<Account> = emptyList(),
    val invitations: List<Invitation> = emptyList(),
    val geography: Map<String, List<String>> = emptyMap(),
    @SerialName("city_centers") val cityCenters: List<CityCenter> = emptyList(),
    val offers: List<Offer> = emptyList(),
    val requests: List<AssignmentRequest> = emptyList(),
    val milestones: List<TripMilestone> = emptyList(),
    @SerialName("documents") private val documentJson: List<JsonObject> = emptyList(),
    val payments: List<LoadPayment> = emptyList(),
    /** Driver id -> that driver's notices. */
    val notifications: Map<String, List<Notice>> = emptyMap(),
) {
    @Transient
    val documents: List<Pair<LoadDocument, ByteArray>> = documentJson.map { obj ->
        val bytes = Base64.getMimeDecoder().decode(obj.getValue("content_base64").jsonPrimitive.content)
        json.decodeFromJsonElement<LoadDocument>(JsonObject(obj + ("size_bytes" to JsonPrimitive(bytes.size)))) to bytes
    }

    companion object {
        val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
        private val relative = Regex("^now([+-]\\d+)([mhd])$")

        fun parse(text: String): Seed {
            val start = Instant.now().truncatedTo(ChronoUnit.SECONDS)
            fun resolve(e: JsonElement): JsonElement = when (e) {
                is JsonObject -> JsonObject(e.mapValues { resolve(it.value) })
                is JsonArray -> JsonArray(e.map(::resolve))
                is JsonPrimitive -> relative.matchEntire(e.content)?.takeIf { e.isString }?.let { m ->
                    val n = JsonPrimitive(m.groupValues[1].removePrefix("+")).int.toLong()
                    val step = when (m.groupValues[2]) { "m" -> Duration.ofMinutes(n); "h" -> Duration.ofHours(n); else -> Duration.ofDays(n) }
                    JsonPrimitive(start.plus(step).toString())
                } ?: e
                else -> e
            }
            return json.decodeFromJsonElement(resolve(json.parseToJsonElement(text)))
        }
    }
}
