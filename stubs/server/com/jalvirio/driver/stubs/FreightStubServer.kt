// Stand-in for the Freight Dispatch API (the real server can't be had here). It serves every
// endpoint FreightApi calls under /api/v1 from in-memory state seeded by a JSON file (stubs/seed.json):
// sign-in codes are issued and checked (the code comes back as development_code since no SMS can go
// out), tokens are minted and revoked, offers change status, and each change is pushed to /events.
package com.jalvirio.driver.stubs

import com.jalvirio.driver.BuildConfig
import com.jalvirio.driver.data.Actor
import com.jalvirio.driver.data.AssignmentRequest
import com.jalvirio.driver.data.AvailabilityResponse
import com.jalvirio.driver.data.CityCenterResponse
import com.jalvirio.driver.data.CodeResponse
import com.jalvirio.driver.data.LoadDocument
import com.jalvirio.driver.data.LoadPayment
import com.jalvirio.driver.data.Offer
import com.jalvirio.driver.data.Profile
import com.jalvirio.driver.data.TokenResponse
import com.jalvirio.driver.data.TripMilestone
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put

/**
 * In-process stand-in server. `FreightStubServer(File("stubs/seed.json").readText(), port).start()`
 * serves the seed on 127.0.0.1:[port]; [stop] frees the port at once.
 */
class FreightStubServer(seedJson: String, private val port: Int = DEFAULT_PORT) {
    private val lock = Any()
    private val random = SecureRandom()
    private val seed = Seed.parse(seedJson)
    private val accounts = seed.accounts.associateBy { it.id }.toMutableMap()
    private val invitations = seed.invitations.associate { it.token to it.company }.toMutableMap()
    private val offerMap = seed.offers.associateBy { it.id }.toMutableMap()
    private val requests = seed.requests.toMutableList()
    private val milestones = seed.milestones.toMutableList()
    private val documents = seed.documents.associateBy { it.first.id }.toMutableMap()
    private val challenges = mutableMapOf<String, Challenge>()
    private val sessions = mutableMapOf<String, String>() // token -> account id
    private val devices = mutableMapOf<String, String>() // installation id -> FCM token
    private val streams = CopyOnWriteArrayList<Stream>()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private var nextId = 1000

    /** Installation id -> push token, as registered through PUT /me/devices/{id}. */
    val deviceTokens: Map<String, String> get() = synchronized(lock) { devices.toMap() }

    /** Every offer by id, as the server holds it now. */
    val offers: Map<String, Offer> get() = synchronized(lock) { offerMap.toMap() }

    /** Adds or replaces an offer (a new load, a company decision) and tells its driver's streams. */
    fun upsertOffer(offer: Offer) = synchronized(lock) {
        offerMap[offer.id] = offer
        emit(offer.driverId, "offers")
    }

    fun start() {
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "freight-stub").apply { isDaemon = true } }
        // HttpServer binds with SO_REUSEADDR, so a port freed by stop(0) can be taken again at once.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.executor = pool
        http.createContext("/api/v1/") { exchange -> handle(exchange) }
        http.start()
        server = http
        executor = pool
    }

    fun stop() {
        streams.forEach { it.queue.offer(END) }
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.rawPath.removePrefix("/api/v1/").trim('/')
                .split('/').map { URLDecoder.decode(it, Charsets.UTF_8) }
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
            if (ex.requestMethod == "GET" && path == listOf("events")) {
                val account = synchronized(lock) { account(token) }
                return serveEvents(ex, account.id, token!!)
            }
            val body = ex.requestBody.readBytes().decodeToString()
            val reply = synchronized(lock) { route(ex.requestMethod, path, query, body, token) }
            send(ex, 200, reply)
        } catch (e: Fail) {
            send(ex, e.status, error(e.message))
        } catch (e: SerializationException) {
            send(ex, 400, error("درخواست نامعتبر است."))
        } catch (e: IllegalArgumentException) {
            send(ex, 400, error("درخواست نامعتبر است."))
        } catch (e: IOException) {
            // The client went away mid-reply.
        } finally {
            ex.close()
        }
    }

    private fun route(m: String, p: List<String>, q: Map<String, String>, body: String, token: String?): Any {
        val me by lazy { account(token) }
        val driver by lazy { me.also { if (it.role != "driver") throw Fail(403, "این بخش فقط برای رانندگان است.") } }
        val input by lazy { Seed.json.parseToJsonElement(body.ifBlank { "{}" }).jsonObject }
        fun field(name: String) = input[name]?.takeUnless { it is JsonNull }?.jsonPrimitive?.content.orEmpty()
        return when {
            m == "GET" && p like "public/config" -> j(seed.publicConfig)
            m == "POST" && p like "auth/code" -> j(requestCode(field("mobile"), null))
            m == "POST" && p like "auth/verify" -> j(verifyCode(field("challenge_id"), field("code"), false))
            m == "POST" && p like "auth/invitation-code" -> j(requestCode(field("mobile"), field("token")))
            m == "POST" && p like "auth/invitation-verify" -> j(verifyCode(field("challenge_id"), field("code"), true))
            m == "POST" && p like "logout" -> {
                me
                sessions.remove(token)
                streams.filter { it.token == token }.forEach { it.queue.offer(END) }
                JsonObject(emptyMap())
            }
            m == "GET" && p like "me" -> j(me.run { Actor(id, name, role, company, accessLevel) })
            m == "GET" && p like "me/availability" -> j(AvailabilityResponse(driver.available))
            m == "PUT" && p like "me/availability" -> {
                driver.available = Seed.json.decodeFromString<AvailabilityResponse>(body).available
                emit(driver.id, "availability")
                j(AvailabilityResponse(driver.available))
            }
            m == "GET" && p like "me/profile" -> j(driver.profile)
            m == "PUT" && p like "me/profile" -> {
                val sent = Seed.json.decodeFromString<Profile>(body)
                val old = driver.profile
                // The server stamps city_updated_at when the city changes.
                driver.profile = sent.copy(cityUpdatedAt = if (sent.city != old?.city) now() else old.cityUpdatedAt)
                emit(driver.id, "profile")
                j(driver.profile)
            }
            m == "PUT" && p like "me/devices/*" -> { me; devices[p[2]] = field("token"); JsonObject(emptyMap()) }
            m == "DELETE" && p like "me/devices/*" -> { me; devices.remove(p[2]); JsonObject(emptyMap()) }
            m == "GET" && p like "geography" -> { me; j(seed.geography) }
            m == "GET" && p like "geography/city" -> {
                me
                val city = seed.cityCenters.firstOrNull {
                    it.country.equals(q["country"]?.trim(), true) && it.name == q["name"]?.trim()
                }
                j(CityCenterResponse(city?.center))
            }
            m == "GET" && p like "offers" -> j(offerMap.values.filter { it.driverId == driver.id })
            m == "POST" && p like "offers/*/milestones" ->
                j(recordMilestone(driver, ownOffer(driver, p[1]), field("stage"), field("note")))
            m == "POST" && p like "offers/*/*" -> j(actOnOffer(ownOffer(driver, p[1]), p[2]))
            m == "GET" && p like "loads/*/milestones" -> j(milestones.filter { it.loadId == ownLoad(driver, p[1]) })
            m == "GET" && p like "loads/*/documents" ->
                j(documents.values.map { it.first }.filter { it.loadId == ownLoad(driver, p[1]) })
            m == "POST" && p like "loads/*/documents" ->
                j(uploadDocument(driver, ownLoad(driver, p[1]), field("kind"), field("note"), field("content_base64")))
            m == "GET" && p like "documents/*" -> documents[p[1]]?.takeIf { ownsLoad(driver, it.first.loadId) }
                ?.let { (doc, bytes) -> Bytes(doc.mimeType, bytes) } ?: throw Fail(404, "مدرک پیدا نشد.")
            m == "GET" && p like "loads/*/payment" -> {
                val load = offerMap.values.first { it.loadId == ownLoad(driver, p[1]) }
                j(seed.payments.firstOrNull { it.loadId == load.loadId } ?: LoadPayment(load.loadId, currency = load.details.currency))
            }
            m == "GET" && p like "assignment-requests" -> j(requests.filter { ownsOffer(driver, it.offerId) })
            m == "POST" && p like "assignment-requests" ->
                j(createRequest(driver, field("offer_id"), field("kind"), field("reason")))
            m == "POST" && p like "assignment-requests/*/withdraw" -> {
                val index = requests.indexOfFirst { it.id == p[1] && ownsOffer(driver, it.offerId) }
                if (index < 0) throw Fail(404, "درخواست پیدا نشد.")
                if (requests[index].status != "pending") throw Fail(409, "فقط درخواست در انتظار بررسی قابل انصراف است.")
                requests[index] = requests[index].copy(status = "withdrawn")
                emit(driver.id, "requests")
                j(requests[index])
            }
            m == "GET" && p like "notifications" -> j(seed.notifications[driver.id].orEmpty())
            else -> throw Fail(404, "مسیر پیدا نشد.")
        }
    }

    private fun requestCode(mobile: String, invitation: String?): CodeResponse {
        if (!Regex("^\\+?\\d{10,14}$").matches(mobile.trim())) throw Fail(400, "شماره موبایل معتبر نیست.")
        if (invitation != null && invitation !in invitations) throw Fail(404, "دعوت‌نامه معتبر نیست یا استفاده شده است.")
        if (invitation == null && accounts.values.none { it.mobile == mobile.trim() }) {
            throw Fail(404, "حسابی با این شماره ثبت نشده است.")
        }
        val id = "ch-" + newId()
        val code = (100000 + random.nextInt(900000)).toString()
        challenges[id] = Challenge(mobile.trim(), code, invitation)
        return CodeResponse(id, "development", code)
    }

    private fun verifyCode(challengeId: String, code: String, invited: Boolean): TokenResponse {
        val challenge = challenges[challengeId]?.takeIf { (it.invitation != null) == invited }
            ?: throw Fail(400, "کد منقضی شده است؛ دوباره درخواست کنید.")
        if (challenge.code != code.trim()) throw Fail(400, "کد واردشده درست نیست.")
        challenges.remove(challengeId)
        val account = accounts.values.firstOrNull { it.mobile == challenge.mobile }
            ?: Account("drv-" + newId(), challenge.mobile, accessLevel = "driver").also { accounts[it.id] = it }
        challenge.invitation?.let { account.company = invitations.remove(it).orEmpty() }
        val token = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        sessions[token] = account.id
        return TokenResponse(token)
    }

    private fun actOnOffer(offer: Offer, action: String): Offer {
        val (from, to) = when (action) {
            "accept" -> "offered" to "accepted"
            "reject" -> "offered" to "driver_rejected"
            "withdraw" -> "accepted" to "driver_withdrawn"
            else -> throw Fail(404, "مسیر پیدا نشد.")
        }
        if (offer.status != from) throw Fail(409, "این پیشنهاد در وضعیت فعلی قابل این کار نیست.")
        val deadline = if (from == "offered") offer.expiresAt else offer.reviewExpiresAt
        if (deadline?.let(::isPast) == true) throw Fail(409, "مهلت این کار تمام شده است.")
        // An acceptance may be withdrawn for 15 minutes, until the company reviews it.
        val review = if (to == "accepted") now(Duration.ofMinutes(15)) else offer.reviewExpiresAt
        return offer.copy(status = to, reviewExpiresAt = review).also { upsertOffer(it) }
    }

    private fun recordMilestone(driver: Account, offer: Offer, stage: String, note: String): TripMilestone {
        if (offer.status != "company_approved") throw Fail(409, "ثبت مرحله فقط برای بار تخصیص‌یافته ممکن است.")
        if (stage.isBlank()) throw Fail(400, "مرحله سفر مشخص نیست.")
        return TripMilestone("ms-" + newId(), offer.loadId, offer.id, driver.id, stage, note, createdAt = now())
            .also { milestones += it; emit(driver.id, "milestones") }
    }

    private fun uploadDocument(driver: Account, loadId: String, kind: String, note: String, content: String): LoadDocument {
        // Takes plain base64 or a data URL ("data:image/jpeg;base64,...").
        val declared = content.takeIf { it.startsWith("data:") }?.substringAfter("data:")?.substringBefore(';')
        val bytes = runCatching { Base64.getMimeDecoder().decode(content.substringAfter(",")) }.getOrNull()
            ?.takeIf { it.isNotEmpty() } ?: throw Fail(400, "فایل مدرک خالی یا نامعتبر است.")
        val doc = LoadDocument("doc-" + newId(), loadId, driver.id, kind, declared ?: sniffMime(bytes), bytes.size, note, now())
        documents[doc.id] = doc to bytes
        emit(driver.id, "documents")
        return doc
    }

    private fun createRequest(driver: Account, offerId: String, kind: String, reason: String): AssignmentRequest {
        val offer = ownOffer(driver, offerId)
        if (kind != "close" && kind != "cancel") throw Fail(400, "نوع درخواست نامعتبر است.")
        if (reason.trim().length < 3) throw Fail(400, "دلیل درخواست را دست‌کم با ۳ نویسه بنویسید.")
        if (offer.status != "company_approved") throw Fail(409, "درخواست فقط برای بار تخصیص‌یافته ممکن است.")
        if (requests.any { it.offerId == offerId && it.status == "pending" }) throw Fail(409, "برای این بار درخواست بازی وجود دارد.")
        return AssignmentRequest("req-" + newId(), offerId, kind, reason.trim(), "pending")
            .also { requests += it; emit(driver.id, "requests") }
    }

    private fun serveEvents(ex: HttpExchange, accountId: String, token: String) {
        ex.responseHeaders.set("Content-Type", "text/event-stream; charset=utf-8")
        ex.responseHeaders.set("Cache-Control", "no-cache")
        ex.sendResponseHeaders(200, 0)
        val stream = Stream(accountId, token).also { streams += it }
        try {
            var event: String? = "ready"
            while (event != END) {
                // A comment line every 5 s keeps the connection alive (and notices a client gone); the app skips it.
                val text = if (event == null) ": keep-alive\n\n" else "event: $event\ndata: {}\n\n"
                ex.responseBody.write(text.toByteArray())
                ex.responseBody.flush()
                event = stream.queue.poll(5, TimeUnit.SECONDS)
            }
        } catch (_: IOException) {
        } catch (_: InterruptedException) {
        } finally {
            streams -= stream
            ex.close()
        }
    }

    private fun emit(accountId: String, event: String) =
        streams.filter { it.accountId == accountId }.forEach { it.queue.offer(event) }

    private fun account(token: String?): Account =
        sessions[token.orEmpty()]?.let(accounts::get) ?: throw Fail(401, "نشست نامعتبر است؛ دوباره وارد شوید.")

    private fun ownsOffer(driver: Account, offerId: String) = offerMap[offerId]?.driverId == driver.id
    private fun ownsLoad(driver: Account, loadId: String) = offerMap.values.any { it.loadId == loadId && it.driverId == driver.id }
    private fun ownOffer(driver: Account, offerId: String) =
        offerMap[offerId]?.takeIf { it.driverId == driver.id } ?: throw Fail(404, "پیشنهاد پیدا نشد.")
    private fun ownLoad(driver: Account, loadId: String) =
        loadId.takeIf { ownsLoad(driver, it) } ?: throw Fail(404, "بار پیدا نشد.")

    private fun newId() = (++nextId).toString()

    private fun send(ex: HttpExchange, status: Int, reply: Any) {
        val (type, bytes) = when (reply) {
            is Bytes -> reply.mime to reply.bytes
            else -> "application/json; charset=utf-8" to reply.toString().toByteArray()
        }
        // HttpServer adds the Date header to every response (the app syncs its clock from it).
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private inline fun <reified T> j(value: T): JsonElement = Seed.json.encodeToJsonElement(value)

    private class Fail(val status: Int, override val message: String) : Exception(message)
    private class Bytes(val mime: String, val bytes: ByteArray)
    private class Challenge(val mobile: String, val code: String, val invitation: String?)
    private class Stream(val accountId: String, val token: String) { val queue = LinkedBlockingQueue<String>() }

    companion object {
        /** The port of BuildConfig.API_BASE_URL (http://127.0.0.1:8765 unless the build says otherwise). */
        val DEFAULT_PORT: Int = URI(BuildConfig.API_BASE_URL).port.takeIf { it > 0 } ?: 80

        private const val END = "\u0000end"
        private fun now(later: Duration = Duration.ZERO) = Instant.now().plus(later).truncatedTo(ChronoUnit.SECONDS).toString()
        private fun isPast(iso: String) = runCatching { OffsetDateTime.parse(iso).toInstant() < Instant.now() }.getOrDefault(false)
        private fun error(message: String) = buildJsonObject { put("error", message) }
        private fun sniffMime(b: ByteArray) = when {
            b.size > 3 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() -> "image/jpeg"
            b.size > 3 && b[0] == 0x89.toByte() && b[1] == 'P'.code.toByte() -> "image/png"
            b.size > 3 && b.copyOfRange(0, 4).decodeToString() == "%PDF" -> "application/pdf"
            else -> "application/octet-stream"
        }
        private infix fun List<String>.like(pattern: String): Boolean {
            val parts = pattern.split('/')
            return size == parts.size && parts.indices.all { parts[it] == "*" || parts[it] == this[it] }
        }
    }
}

/** Serves a seed file (default stubs/seed.json) on the port of BuildConfig.API_BASE_URL until stopped. */
fun main(args: Array<String>) {
    val seedPath = args.firstOrNull() ?: "stubs/seed.json"
    val server = FreightStubServer(File(seedPath).readText())
    server.start()
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println("Freight Dispatch API stand-in: http://127.0.0.1:${FreightStubServer.DEFAULT_PORT}/api/v1 (seed $seedPath)")
    Thread.currentThread().join()
}
