/*
 * Checks DriverViewModel restarting with a saved token and an OfflineSnapshot when the API has
 * nothing listening on its port or answers with an error. restored writes both to storage before
 * the view model exists, so its boot reads them, and then waits for booted. Every view model goes
 * into vms, and stopLoops cancels their scopes after each test.
 */
package com.jalvirio.driver.ui

import android.app.Application
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.jalvirio.driver.BuildConfig
import com.jalvirio.driver.core.OfflineSnapshot
import com.jalvirio.driver.core.OfflineSnapshotStore
import com.jalvirio.driver.core.SecureTokenStore
import com.jalvirio.driver.data.Offer
import java.net.URI
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A saved session while the API can't be reached (nothing listens on its port) or fails. */
@RunWith(RobolectricTestRunner::class)
class DriverViewModelOfflineTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Nothing else clears a view model built directly, so its viewModelScope keeps running until
     * stopLoops cancels it.
     */
    private val vms = mutableListOf<DriverViewModel>()
    private val cachedOffer = Offer("off-1", "load-1", status = "offered")

    @After fun stopLoops() = vms.forEach { it.viewModelScope.cancel() }

    private fun restored(snapshot: OfflineSnapshot): DriverViewModel {
        // Token and snapshot must be stored before DriverViewModel is constructed, since the test
        // expects the boot itself to pick them up.
        SecureTokenStore(app).saveToken("saved")
        runBlocking { OfflineSnapshotStore(app).save(snapshot) }
        return DriverViewModel(app).also { vms += it }.apply { await { it.booted } }
    }

    @Test fun unreachableServerKeepsTheCachedSnapshotInOfflineMode() {
        val vm = restored(OfflineSnapshot(savedAtMs = 1234L, offers = listOf(cachedOffer)))
        vm.refreshAll(true)
        val state = vm.await { !it.refreshing }
        assertEquals("saved", state.token)
        assertTrue(state.offlineMode)
        assertEquals(listOf(cachedOffer), state.offers)
        assertEquals(1234L, state.lastSyncedMs)
        // With cached offers on screen the connection error stays hidden.
        assertEquals("", state.error)
    }

    @Test fun refreshFailuresShowTheConnectionOrServerMessage() {
        // This snapshot has no offers, so unlike the first test the connection error is shown. No
        // refreshAll is called, so the test relies on the refresh the view model starts by itself
        // after boot.
        val offline = restored(OfflineSnapshot(savedAtMs = 1L))
        assertTrue(offline.await { it.error.isNotEmpty() }.error.startsWith("ارتباط با سامانه برقرار نشد"))
        assertTrue(offline.state.value.offlineMode)
        // Cancelled before MockWebServer takes the same port, so only the next view model talks to
        // that server.
        offline.viewModelScope.cancel()

        val failing = MockWebServer()
        failing.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse().setResponseCode(503).setBody("""{"error":"سرویس در حال نگهداری است."}""")
        }
        // Binds the port of BuildConfig.API_BASE_URL, so every request the next view model sends
        // gets a 503 whose body carries an error field.
        failing.start(URI(BuildConfig.API_BASE_URL).port)
        try {
            val vm = restored(OfflineSnapshot(savedAtMs = 1L, offers = listOf(cachedOffer)))
            // The test expects the reply's error field to be shown word for word. It also expects
            // a server failure to keep the saved token, unlike the 401 case in
            // DriverViewModelTest, which drops it.
            assertEquals("سرویس در حال نگهداری است.", vm.await { it.error.isNotEmpty() }.error)
            assertEquals("saved", vm.state.value.token)
        } finally {
            failing.shutdown()
        }
    }
}
