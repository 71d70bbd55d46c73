/*
 * Runs FreightApi against a MockWebServer that is started fresh for each test. The tests check how
 * requests are built (path prefix, auth and idempotency headers, JSON bodies, query encoding), how
 * failures become ApiException, how response headers move ClockSync's offset, and how the event
 * stream is parsed, cancelled and retried. Responses are served in the order they are queued, and
 * takeRequest returns recorded requests in the same order, so each queued response must match one
 * call. ClockSync is reset after each test because responses change its shared offset.
 */
package com.jalvirio.driver.data

import com.jalvirio.driver.core.ClockSync
import java.time.Instant
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FreightApiTest {
    private val server = MockWebServer()
    private lateinit var api: FreightApi

    @Before fun setUp() {
        server.start()
        api = FreightApi(null, server.url("/").toString())
    }

    @After fun tearDown() {
        server.shutdown()
        ClockSync.resetForTest()
    }

    private fun ok(body: String = "{}") = server.enqueue(MockResponse().setBody(body))

    /**
     * Runs the call and returns its ApiException. If the call succeeds or throws another type, the
     * test fails with an AssertionError.
     */
    private fun apiError(block: suspend () -> Unit): ApiException =
        runCatching { runBlocking { block() } }.exceptionOrNull() as? ApiException ?: throw AssertionError("no ApiException")

    @Test fun baseUrlGetsSingleApiV1Prefix() = runBlocking {
        // The root, /api/v1 and /api/v1/ must all give the same path, so the prefix is added only
        // when missing and never doubled.
        for (base in listOf(server.url("/").toString(), server.url("/api/v1").toString(), server.url("/api/v1/").toString())) {
            ok()
            FreightApi(null, base).getPublicConfig()
            assertEquals(base, "/api/v1/public/config", server.takeRequest().path)
        }
    }

    @Test fun bearerAndIdempotencyKeyOnlyOnWrites() = runBlocking {
        ok()
        api.getMe("tok")
        val get = server.takeRequest()
        assertEquals("Bearer tok", get.getHeader("Authorization"))
        // A read carries the bearer token but no Idempotency-Key.
        assertNull(get.getHeader("Idempotency-Key"))

        ok(); ok()
        api.logout("tok")
        api.unregisterDeviceToken("tok", "inst")
        val post = server.takeRequest()
        val delete = server.takeRequest()
        assertEquals("POST", post.method)
        // logout sends an empty JSON object as its body.
        assertEquals("{}", post.body.readUtf8())
        assertEquals("Bearer tok", post.getHeader("Authorization"))
        assertEquals("DELETE", delete.method)
        assertTrue(!post.getHeader("Idempotency-Key").isNullOrBlank())
        // Each write gets its own non-blank key, so the POST and DELETE keys differ.
        assertNotEquals(post.getHeader("Idempotency-Key"), delete.getHeader("Idempotency-Key"))

        ok("""{"challenge_id":"c"}""")
        api.requestLoginCode("09120000000")
        // The login-code request is sent without an Authorization header.
        assertNull(server.takeRequest().getHeader("Authorization"))
    }

    @Test fun errorBodiesAndTransportFailureBecomeApiException() {
        server.enqueue(MockResponse().setResponseCode(403).setBody("""{"error":"فقط راننده"}"""))
        // The JSON error field becomes the message, and the HTTP status is kept.
        apiError { api.getOffers("t") }.let { assertEquals(403, it.status); assertEquals("فقط راننده", it.message) }

        server.enqueue(MockResponse().setResponseCode(502).setBody("<html>bad gateway</html>"))
        // A body that is not JSON gives a generic message carrying the status code.
        apiError { api.getOffers("t") }.let { assertEquals(502, it.status); assertEquals("درخواست ناموفق بود (502)", it.message) }

        // With the server shut down the call cannot connect; status 0 marks this transport
        // failure, and the message starts with the connection-failed text.
        server.shutdown()
        apiError { api.getOffers("t") }.let {
            assertEquals(0, it.status)
            assertTrue(it.message, it.message.startsWith("ارتباط با سامانه برقرار نشد"))
        }
    }

    @Test fun responsesSyncServerClock() = runBlocking {
        val serverTime = Instant.parse("2030-01-01T00:00:00Z").toEpochMilli()
        server.enqueue(MockResponse().setBody("[]").addHeader("X-Server-Time", "2030-01-01T00:00:00Z")
            .addHeader("Date", "Thu, 01 Jan 2015 00:00:00 GMT"))
        api.getOffers("t")
        // When both headers are present, X-Server-Time wins over Date: the clock lands within a
        // minute of 2030, not 2015.
        assertTrue(Math.abs(ClockSync.serverNowMillis() - serverTime) < 60_000)

        // A failed 500 response still moves the clock. Here the Date header is used because no
        // X-Server-Time is sent.
        server.enqueue(MockResponse().setResponseCode(500).addHeader("Date", "Thu, 01 Jan 2015 00:00:00 GMT"))
        runCatching { api.getOffers("t") }
        assertTrue(Math.abs(ClockSync.serverNowMillis() - Instant.parse("2015-01-01T00:00:00Z").toEpochMilli()) < 60_000)
    }

    @Test fun saveProfileDropsCityTimestamp() = runBlocking {
        ok()
        // cityUpdatedAt is set on the profile, yet the PUT body must not carry a non-null
        // city_updated_at. Either a missing key or an explicit null passes.
        api.saveProfile("t", Profile(fullName = "علی", cityUpdatedAt = "2024-01-01T00:00:00Z"))
        val req = server.takeRequest()
        assertEquals("PUT", req.method)
        assertEquals("/api/v1/me/profile", req.path)
        val body = Json.parseToJsonElement(req.body.readUtf8()).jsonObject
        assertEquals("علی", body["full_name"]!!.jsonPrimitive.content)
        assertEquals(JsonNull, body["city_updated_at"] ?: JsonNull)
    }

    @Test fun resolveCityCenterEncodesQueryAndAllowsMissingCentre() = runBlocking {
        ok("""{"center":{"lat":35.7,"lng":51.4}}""")
        // The country is trimmed, and the space in the city name is form-encoded as + in the
        // query.
        assertEquals(Point(35.7, 51.4), api.resolveCityCenter("t", " IR ", "New York"))
        assertEquals("/api/v1/geography/city?country=IR&name=New+York", server.takeRequest().path)
        ok("""{"center":null}""")
        assertNull(api.resolveCityCenter("t", "IR", "Nowhere"))
        // Both a null centre and a body with no centre key give null instead of an error.
        ok()
        assertNull(api.resolveCityCenter("t", "IR", "Nowhere"))
    }

    @Test fun streamEventsPassesNamedEventsOnly() = runBlocking {
        // The stream holds five blocks: a ready event, a named offers event, bare data, a ping
        // comment, and an event with no space after its colon. Ready comes out as connected, and
        // the bare data and the comment are dropped. take(3) ends the collection once three events
        // have arrived.
        val sse = "event: ready\ndata: {}\n\nevent: offers\ndata: {\"id\":1}\n\ndata: orphan\n\n: ping\n\nevent:notices\n\n"
        server.enqueue(MockResponse().setHeader("Content-Type", "text/event-stream").setBody(sse))
        val events = withTimeout(10_000) { api.streamEvents("tok").take(3).toList() }
        assertEquals(listOf("connected", "offers", "notices"), events)
        val req = server.takeRequest()
        assertEquals("/api/v1/events", req.path)
        assertEquals("Bearer tok", req.getHeader("Authorization"))
        assertEquals("text/event-stream", req.getHeader("Accept"))
    }

    @Test fun cancellingTheCollectorEndsAStreamWaitingOnAnIdleConnection() = runBlocking {
        // One event, then the body promises more bytes that never come.
        server.enqueue(MockResponse().setBody("event: offers\n\n").setHeader("Content-Length", "100000"))
        val offers = CompletableDeferred<Unit>()
        // The collector runs on Dispatchers.IO, apart from runBlocking's thread, so a blocked read
        // cannot stall the test. The offers signal shows the stream is live before it is
        // cancelled.
        val collector = CoroutineScope(Dispatchers.IO).launch { api.streamEvents("tok").collect { if (it == "offers") offers.complete(Unit) } }
        withTimeout(10_000) { offers.await() }
        // The join must finish within 5 s, so cancellation has to end the pending read rather than
        // wait for more bytes.
        withTimeout(5_000) { collector.cancelAndJoin() }
    }

    @Test fun streamEventsReconnectsAfterFailureAndEndsOn401() = runBlocking {
        // The flow emits a single disconnected across both failures and completes after the 401,
        // which is what lets toList return. A request count of two shows one retry after the 500
        // and none after the 401.
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().setResponseCode(401))
        val events = withTimeout(10_000) { api.streamEvents("tok").toList() }
        assertEquals(listOf("disconnected"), events)
        assertEquals(2, server.requestCount)
    }
}
