/*
 * Wraps a JSON-over-HTTPS backend for the driver app. Each suspend call builds a path, sends it
 * through executeRaw on the IO dispatcher, and decodes the response text with one shared lenient
 * Json instance. executeRaw handles headers, bearer auth, idempotency keys and clock syncing, and
 * turns transport or HTTP failures into ApiException. Two OkHttp clients share the optional TLS
 * configuration: one has bounded timeouts for ordinary calls, and one has no read timeout for
 * document downloads and the server-sent event stream. streamEvents reconnects in a loop with
 * exponential backoff and emits event names as plain strings.
 */
package com.jalvirio.driver.data

import android.content.Context
import com.jalvirio.driver.BuildConfig
import com.jalvirio.driver.core.ClockSync
import java.io.IOException
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** HTTP client for the Freight Dispatch API. */
class FreightApi(
    context: Context? = null,
    private val baseUrl: String = BuildConfig.API_BASE_URL,
) {
    /**
     * Unknown keys are dropped and defaults are encoded, so bodies built from model objects carry
     * every field and extra server fields don't break decoding.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; isLenient = true }
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * This may be null, and then both clients keep OkHttp's default TLS setup because the let
     * blocks below are skipped.
     */
    private val tlsConfig = TlsTrustHelper.build(context?.applicationContext)

    /**
     * Client for request/response calls. A stalled read or write fails after 25 seconds and
     * surfaces from executeRaw as an ApiException with code 0.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .writeTimeout(25, TimeUnit.SECONDS)
        .apply { tlsConfig?.let { sslSocketFactory(it.socketFactory, it.trustManager) } }
        .build()
    /**
     * A read timeout of 0 disables it, so an idle event stream or a slow download is never cut
     * off. Stopping them has to come from cancellation instead.
     */
    private val sseClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .apply { tlsConfig?.let { sslSocketFactory(it.socketFactory, it.trustManager) } }
        .build()

    private fun buildUrl(path: String): String {
        // Normalize base (strip trailing slash and any /api/v1 suffix) then enforce single /api/v1 prefix.
        val base = baseUrl.trimEnd('/').removeSuffix("/api/v1")
        // Example: base "X/api/v1/" becomes "X", and path "offers" becomes "/api/v1/offers",
        // giving "X/api/v1/offers". A path already starting with "/api/v1/" is appended unchanged.
        val suffix = if (path.startsWith("/api/v1/")) path else "/api/v1" + (if (path.startsWith("/")) path else "/$path")
        return base + suffix
    }

    /**
     * Returns the status code and raw body text only for successful responses. Every failure is
     * thrown as ApiException, with code 0 for transport errors and the HTTP status otherwise.
     */
    private suspend fun executeRaw(
        method: String,
        path: String,
        token: String? = null,
        bodyJson: String? = null,
        idempotencyKey: String? = null,
    ): Pair<Int, String> = withContext(Dispatchers.IO) {
        val requestBuilder = Request.Builder()
            .url(buildUrl(path))
            .header("X-Freight-Client", "driver")
            .header("Accept", "application/json")

        // A null or blank token sends the request without Authorization, which the config and
        // login calls rely on by passing null.
        if (!token.isNullOrBlank()) requestBuilder.header("Authorization", "Bearer $token")

        if (method != "GET" && method != "HEAD") {
            // No caller in this class passes a key, so each mutating call gets a fresh random
            // UUID, and repeating a call sends a different key.
            val key = idempotencyKey ?: UUID.randomUUID().toString()
            requestBuilder.header("Idempotency-Key", key)
            // Calls without a payload, such as logout or offer actions, still send an empty JSON
            // object as the body.
            val safeBody = bodyJson ?: "{}"
            val body = safeBody.toRequestBody(jsonMedia)
            requestBuilder.method(method, body)
        } else {
            requestBuilder.get()
        }

        // Wrap network/TLS failures with a user-facing message.
        val response = try {
            client.newCall(requestBuilder.build()).execute()
        } catch (e: IOException) {
            // Only debug builds append the exception class and up to 90 characters of its message
            // to the user-facing text.
            val detail = if (BuildConfig.DEBUG)
                " (${e.javaClass.simpleName}: ${e.message?.take(90).orEmpty()})" else ""
            throw ApiException(0, "ارتباط با سامانه برقرار نشد؛ اتصال اینترنت را بررسی کنید.$detail")
        }

        // The use block closes the response on every path, including the throws below. ClockSync
        // receives X-Server-Time when present, or else the standard Date header, for both
        // successful and failed responses.
        response.use { resp ->
            ClockSync.syncFromHeader(
                resp.header("X-Server-Time") ?: resp.header("Date")
            )
            // The body is read before the status check so that an error payload can still be
            // parsed. A missing body becomes an empty string.
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // If the error body is not the expected JSON, decoding fails and serverError is
                // null. That case, or a blank error field, yields the generic message carrying the
                // status code, for example a 503 that returns an HTML page.
                val serverError = runCatching {
                    json.decodeFromString(ApiErrorPayload.serializer(), text).error
                }.getOrNull()
                val msg = serverError.orEmpty()
                    .ifBlank { "درخواست ناموفق بود (${resp.code})" }
                throw ApiException(resp.code, msg)
            }
            resp.code to text
        }
    }

    suspend fun getPublicConfig(): PublicConfig {
        // Sent without a token. The status code is discarded here and in the other callers,
        // because any non-success status has already thrown.
        val (_, text) = executeRaw("GET", "/public/config")
        return json.decodeFromString(PublicConfig.serializer(), text)
    }

    suspend fun requestLoginCode(mobile: String): CodeResponse {
        val body = buildJsonObject { put("mobile", mobile) }.toString()
        val (_, text) = executeRaw("POST", "/auth/code", null, body)
        return json.decodeFromString(CodeResponse.serializer(), text)
    }

    suspend fun verifyLoginCode(challengeId: String, code: String): TokenResponse {
        val body = buildJsonObject {
            put("challenge_id", challengeId)
            put("code", code)
        }.toString()
        val (_, text) = executeRaw("POST", "/auth/verify", null, body)
        return json.decodeFromString(TokenResponse.serializer(), text)
    }

    suspend fun requestInvitationCode(inviteToken: String, mobile: String): CodeResponse {
        val body = buildJsonObject {
            put("token", inviteToken)
            put("mobile", mobile)
        }.toString()
        val (_, text) = executeRaw("POST", "/auth/invitation-code", null, body)
        return json.decodeFromString(CodeResponse.serializer(), text)
    }

    suspend fun verifyInvitationCode(challengeId: String, code: String): TokenResponse {
        val body = buildJsonObject {
            put("challenge_id", challengeId)
            put("code", code)
        }.toString()
        val (_, text) = executeRaw("POST", "/auth/invitation-verify", null, body)
        return json.decodeFromString(TokenResponse.serializer(), text)
    }

    suspend fun logout(token: String) {
        executeRaw("POST", "/logout", token)
    }

    suspend fun getMe(token: String): Actor {
        val (_, text) = executeRaw("GET", "/me", token)
        return json.decodeFromString(Actor.serializer(), text)
    }

    suspend fun getOffers(token: String): List<Offer> {
        val (_, text) = executeRaw("GET", "/offers", token)
        return json.decodeFromString(ListSerializer(Offer.serializer()), text)
    }

    /**
     * offerId and action are inserted into the path without encoding, so the action string selects
     * the final endpoint segment directly.
     */
    suspend fun actOnOffer(token: String, offerId: String, action: String) {
        executeRaw("POST", "/offers/$offerId/$action", token)
    }

    suspend fun getAvailability(token: String): Boolean {
        val (_, text) = executeRaw("GET", "/me/availability", token)
        return json.decodeFromString(AvailabilityResponse.serializer(), text).available
    }

    suspend fun setAvailability(token: String, available: Boolean) {
        val body = buildJsonObject { put("available", available) }.toString()
        executeRaw("PUT", "/me/availability", token, body)
    }

    suspend fun getProfile(token: String): Profile? {
        val (_, text) = executeRaw("GET", "/me/profile", token)
        // An empty body and a literal JSON null both map to null, so an absent profile returns
        // null instead of failing to decode.
        return if (text.isBlank() || text.trim() == "null") {
            null
        } else {
            json.decodeFromString(Profile.serializer().nullable, text)
        }
    }

    suspend fun saveProfile(token: String, profile: Profile) {
        // cityUpdatedAt is cleared, so the timestamp from a loaded profile is not sent back.
        val body = json.encodeToString(Profile.serializer(), profile.copy(cityUpdatedAt = null))
        executeRaw("PUT", "/me/profile", token, body)
    }

    /**
     * Expects a JSON object of string arrays, for example {"A":["b","c"]}. Any other shape throws
     * from decodeFromString.
     */
    suspend fun getGeography(token: String): Map<String, List<String>> {
        val (_, text) = executeRaw("GET", "/geography", token)
        return json.decodeFromString(MapSerializer(String.serializer(), ListSerializer(String.serializer())), text)
    }

    suspend fun getAssignmentRequests(token: String): List<AssignmentRequest> {
        val (_, text) = executeRaw("GET", "/assignment-requests", token)
        return json.decodeFromString(ListSerializer(AssignmentRequest.serializer()), text)
    }

    suspend fun createAssignmentRequest(
        token: String,
        offerId: String,
        kind: String,
        reason: String,
    ) {
        val body = buildJsonObject {
            put("offer_id", offerId)
            put("kind", kind)
            put("reason", reason)
        }.toString()
        executeRaw("POST", "/assignment-requests", token, body)
    }

    suspend fun withdrawAssignmentRequest(token: String, requestId: String) {
        executeRaw("POST", "/assignment-requests/$requestId/withdraw", token)
    }

    suspend fun getNotifications(token: String): List<Notice> {
        val (_, text) = executeRaw("GET", "/notifications", token)
        return json.decodeFromString(ListSerializer(Notice.serializer()), text)
    }

    suspend fun getMilestones(token: String, loadId: String): List<TripMilestone> {
        val (_, text) = executeRaw("GET", "/loads/$loadId/milestones", token)
        return json.decodeFromString(ListSerializer(TripMilestone.serializer()), text)
    }

    suspend fun recordMilestone(
        token: String,
        offerId: String,
        stage: String,
        note: String = "",
    ): TripMilestone {
        val body = buildJsonObject {
            put("stage", stage)
            put("note", note)
        }.toString()
        // Milestones are written under an offer id here but read by load id in getMilestones.
        val (_, text) = executeRaw("POST", "/offers/$offerId/milestones", token, body)
        return json.decodeFromString(TripMilestone.serializer(), text)
    }

    suspend fun getDocuments(token: String, loadId: String): List<LoadDocument> {
        val (_, text) = executeRaw("GET", "/loads/$loadId/documents", token)
        return json.decodeFromString(ListSerializer(LoadDocument.serializer()), text)
    }

    suspend fun uploadDocument(
        token: String,
        loadId: String,
        kind: String,
        note: String,
        contentBase64: String,
    ): LoadDocument {
        // The file content travels inline as a base64 string, so the whole document is held in
        // memory and sent in a single JSON body.
        val body = JsonObject(
            mapOf(
                "kind" to JsonPrimitive(kind),
                "note" to JsonPrimitive(note),
                "content_base64" to JsonPrimitive(contentBase64),
            )
        ).toString()
        val (_, text) = executeRaw("POST", "/loads/$loadId/documents", token, body)
        return json.decodeFromString(LoadDocument.serializer(), text)
    }

    /** Downloads a document's bytes together with its content type. */
    suspend fun downloadDocumentBytes(token: String, docId: String): Pair<String, ByteArray> =
        withContext(Dispatchers.IO) {
            // This bypasses executeRaw. There is no Accept header and no clock sync, and transport
            // IOExceptions propagate unwrapped rather than as ApiException.
            val request = Request.Builder()
                .url(buildUrl("/documents/$docId"))
                .header("Authorization", "Bearer $token")
                .header("X-Freight-Client", "driver")
                .get()
                .build()
            // Uses the client without a read timeout, so a large download is not cut off
            // mid-transfer.
            sseClient.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) throw ApiException(resp.code, "دریافت مدرک ناموفق بود (${resp.code})")
                // A missing Content-Type falls back to a generic binary type, and a missing body
                // falls back to an empty array.
                val mime = resp.header("Content-Type") ?: "application/octet-stream"
                mime to (resp.body?.bytes() ?: ByteArray(0))
            }
        }

    suspend fun getPayment(token: String, loadId: String): LoadPayment {
        val (_, text) = executeRaw("GET", "/loads/$loadId/payment", token)
        return json.decodeFromString(LoadPayment.serializer(), text)
    }

    suspend fun resolveCityCenter(token: String, country: String, city: String): Point? {
        // Values are trimmed and form-encoded, so "New York " becomes "New+York". The query string
        // then passes through buildUrl, which only adds the prefix.
        fun enc(v: String) = URLEncoder.encode(v.trim(), "UTF-8")
        val path = "/geography/city?country=${enc(country)}&name=${enc(city)}"
        val (_, text) = executeRaw("GET", path, token)
        return json.decodeFromString(CityCenterResponse.serializer(), text).center
    }

    suspend fun registerDeviceToken(token: String, installationId: String, fcmToken: String) {
        // The bearer token authenticates the call, while fcmToken is sent as the body's "token"
        // field.
        val body = buildJsonObject { put("token", fcmToken) }.toString()
        executeRaw("PUT", "/me/devices/$installationId", token, body)
    }

    suspend fun unregisterDeviceToken(token: String, installationId: String) {
        executeRaw("DELETE", "/me/devices/$installationId", token)
    }

    /**
     * Cold flow: each collector opens its own connection, and the blocking reads run on the IO
     * dispatcher via flowOn. It emits "connected" after each successful handshake, "disconnected"
     * after a failure, and otherwise event names.
     */
    fun streamEvents(token: String): Flow<String> = flow {
        // Delay between reconnects: 1s, 2s, 4s, 8s, then capped at 15s. It is reset to 1s whenever
        // a connection succeeds.
        var backoffMs = 1000L
        while (currentCoroutineContext().isActive) {
            // Cancelling the collector cancels the call, so a read blocked on an idle stream ends.
            var call: Call? = null
            // Child of the collecting coroutine that only waits. When the collector is cancelled,
            // its finally cancels the in-flight call, which unblocks readUtf8Line. It reads the
            // call variable at that moment, so the call must be assigned before execute.
            val cancelOnStop = CoroutineScope(currentCoroutineContext()).launch {
                try { awaitCancellation() } finally { call?.cancel() }
            }
            try {
                val request = Request.Builder()
                    .url(buildUrl("/events"))
                    .header("Authorization", "Bearer $token")
                    .header("X-Freight-Client", "driver")
                    .header("Accept", "text/event-stream")
                    .get()
                    .build()

                call = sseClient.newCall(request)
                call.execute().use { response ->
                    if (!response.isSuccessful) {
                        // A 401 ends the flow normally without reconnecting, so a rejected token
                        // stops the loop. Other statuses throw and take the retry path.
                        if (response.code == 401) return@flow
                        throw IOException("SSE status ${response.code}")
                    }
                    backoffMs = 1000
                    emit("connected")

                    // With no body, the use block ends and the loop reconnects after the 1-second
                    // delay that was just reset.
                    val source = response.body?.source() ?: return@use
                    var currentEvent = ""
                    while (currentCoroutineContext().isActive) {
                        // Null means the server closed the stream. The loop then waits and
                        // reconnects without emitting "disconnected".
                        val line = source.readUtf8Line() ?: break
                        when {
                            // Only event: lines are tracked. Data, id and comment lines fall
                            // through and are ignored, so collectors receive event names, not
                            // payloads.
                            line.startsWith("event:") -> currentEvent = line.removePrefix("event:").trim()
                            // A blank line ends an event in the SSE format. Nameless events and
                            // "ready" are dropped, and the name is cleared so it can't carry over
                            // into the next event.
                            line.isEmpty() -> {
                                if (currentEvent.isNotEmpty() && currentEvent != "ready") {
                                    emit(currentEvent)
                                }
                                currentEvent = ""
                            }
                        }
                    }
                }
            } catch (_: Exception) {
                // Connection and read failures, including the non-401 status IOException above,
                // are reported once and then retried after the backoff.
                emit("disconnected")
            } finally {
                // Stops this attempt's watcher so that watchers don't pile up across reconnects.
                cancelOnStop.cancel()
            }

            delay(backoffMs)
            // Example: after a delay of 8000 ms, the next value is 16000, which is coerced to
            // 15000 and stays there.
            backoffMs = (backoffMs * 2).coerceAtMost(15_000)
        }
    }.flowOn(Dispatchers.IO)
}
