/*
 * Drives DriverViewModel through sign-in, token resume, refresh, server-sent events, commands and
 * push registration, against one FreightStubServer seeded from stubs/seed.json. The helpers build
 * on each other: started builds a view model and waits for booted, signIn runs the OTP request and
 * verification, and signedIn also waits for the first sync. The tests check persistence by reading
 * SecureTokenStore and OfflineSnapshotStore on the same application context as the view model.
 */
package com.jalvirio.driver.ui

import android.app.Application
import android.app.NotificationManager
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.jalvirio.driver.core.AppLanguage
import com.jalvirio.driver.core.OfflineSnapshot
import com.jalvirio.driver.core.OfflineSnapshotStore
import com.jalvirio.driver.core.SecureTokenStore
import com.jalvirio.driver.data.FreightApi
import com.jalvirio.driver.data.Offer
import com.jalvirio.driver.stubs.FreightStubServer
import java.io.File
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The view model as MainActivity creates it, against the Freight API stand-in (stubs/server). */
@RunWith(RobolectricTestRunner::class)
class DriverViewModelTest {
    companion object {
        /**
         * Mobile of the seeded driver account whose name, offers and trips the assertions below
         * expect.
         */
        private const val DRIVER = "09121234567"
        private lateinit var server: FreightStubServer

        @BeforeClass @JvmStatic fun startServer() {
            // Started once for the whole class, so offers, requests and sessions changed by one
            // test are still changed in the next.
            server = FreightStubServer(File("stubs/seed.json").readText()).apply { start() }
        }

        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val store = SecureTokenStore(app)
    private val vms = mutableListOf<DriverViewModel>()

    @After fun stopLoops() = vms.forEach { it.viewModelScope.cancel() }

    private fun started() = DriverViewModel(app).also { vms += it }.apply { await { it.booted } }

    private fun DriverViewModel.signIn(mobile: String): Result<Unit> = runBlocking {
        // FreightStubServer returns the generated code in its reply to the code request, so code
        // is not null here and verifyOtp can finish sign-in without an SMS.
        val (challenge, code) = requestOtp(mobile).getOrThrow()
        verifyOtp(challenge, code!!)
    }

    private fun signedIn() = started().apply {
        signIn(DRIVER).getOrThrow()
        // The tests treat a positive lastSyncedMs as the first load being done, with offers and
        // trip details in state.
        await { it.lastSyncedMs > 0 }
    }

    @Test fun savedTokenResumesOnlineAndRejectedOneIsDropped() {
        val token = signedIn().state.value.token
        // A second view model on the same context must resume with the token the first one stored
        // and, with the server reachable, stay online.
        val resumed = started().state.value
        assertEquals(token, resumed.token)
        assertEquals("رضا احمدی", resumed.actor?.name)
        assertFalse(resumed.offlineMode)

        // The server answers an unknown token with 401 from its session lookup. The test expects
        // the view model to then delete both the stored token and the cached snapshot.
        store.saveToken("revoked")
        runBlocking { OfflineSnapshotStore(app).save(OfflineSnapshot(offers = listOf(Offer("o1", "l1", status = "offered")))) }
        val dropped = started().state.value
        assertNull(dropped.token)
        assertTrue(dropped.offers.isEmpty())
        assertNull(store.loadToken())
        assertNull(runBlocking { OfflineSnapshotStore(app).load() })
    }

    @Test fun nonDriverIsRefusedAndInvitationSignInLandsOnProfile() {
        val vm = started()
        // This number passes the server's format check and exists in the seed. The refusal text is
        // not among FreightStubServer's messages, so it comes from the view model, which must also
        // store no token.
        val refused = vm.signIn("09120000000").exceptionOrNull()
        assertEquals("برای این حساب از پنل شرکت استفاده کنید.", refused?.message)
        assertNull(vm.state.value.token)
        assertNull(store.loadToken())

        // Setting the invitation first routes the next sign-in through the invitation endpoints.
        // The server then gives the account the invitation's company and removes the invitation,
        // so it works only once.
        vm.handleDeepLink("alborz-invite-7f3k", null)
        vm.signIn("09351112233").getOrThrow()
        val state = vm.state.value
        assertEquals(DriverTab.PROFILE, state.tab)
        assertEquals("البرز ترابر", state.actor?.company)
        assertEquals("", state.invitationToken)
        assertEquals(state.token, store.loadToken())
    }

    @Test fun refreshWithRevokedTokenSignsOut() {
        val vm = signedIn()
        // A separate FreightApi removes the session on the server while the view model still holds
        // the token, so its next refresh gets 401.
        runBlocking { FreightApi(app).logout(vm.state.value.token!!) }
        vm.refreshAll(true)
        vm.await { it.token == null }
        assertNull(store.loadToken())
    }

    @Test fun refreshCancelledWithItsScopeLeavesTheAppOnline() {
        val vm = signedIn()
        vm.refreshAll(true)
        // Cancels right after a refresh starts. The test expects the cancellation not to count as
        // a connection failure, so offlineMode stays false.
        vm.viewModelScope.cancel()
        // Waits on the scope's Job rather than on state, since a cancelled scope updates state no
        // more.
        awaitThat { vm.viewModelScope.coroutineContext.job.isCompleted }
        assertFalse(vm.state.value.offlineMode)
    }

    @Test fun firstLoadIsTheBaselineAndAnOfferPushedOverSseNotifiesOnce() {
        // The event stream must be open first, so the pushed offer arrives through it rather than
        // through a later refresh.
        val vm = signedIn().apply { await { it.sseConnected } }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertTrue(vm.state.value.offers.any { it.status == "offered" })
        // Offers already present at the first load, including ones in offered status, raise no
        // notification.
        assertEquals(0, notifications.allNotifications.size)

        // upsertOffer sends an offers event to the open streams of drv-1. Exactly one notification
        // is expected for the new offer, and the forced refresh after it must not add another.
        server.upsertOffer(Offer("off-900", "load-900", driverId = "drv-1", status = "offered"))
        vm.await { s -> s.offers.any { it.id == "off-900" } }
        assertEquals(1, notifications.allNotifications.size)
        vm.refreshAll(true)
        vm.await { !it.refreshing }
        assertEquals(1, notifications.allNotifications.size)
    }

    @Test fun aSecondCommandWhileOneIsBusyIsDropped() {
        val vm = signedIn()
        val before = vm.state.value.available
        vm.toggleAvailability()
        // Called while the availability command is still busy. The test expects it to be ignored:
        // the tab stays OFFERS, no message is set, and the server holds no pending request for
        // off-104.
        vm.submitAssignmentRequest("off-104", "close", "بار تحویل شد")
        val state = vm.await { !it.busy }
        assertEquals(!before, state.available)
        assertEquals(DriverTab.OFFERS, state.tab)
        assertEquals("", state.message)
        assertTrue(runBlocking { FreightApi(app).getAssignmentRequests(state.token!!) }.none { it.offerId == "off-104" && it.status == "pending" })
    }

    @Test fun assignedLoadsGetTheirTripDetails() {
        val vm = signedIn()
        // Only the two assigned loads are expected to get trip details. Each detail gathers
        // milestones, documents and payment from their own load endpoints.
        val trips = vm.await { it.tripDetails.size == 2 }.tripDetails
        assertEquals(setOf("load-104", "load-105"), trips.keys)
        val trip = trips.getValue("load-104")
        assertEquals(listOf("en_route_pickup", "loaded"), trip.milestones.map { it.stage })
        assertEquals(listOf("doc-1"), trip.documents.map { it.id })
        assertEquals("advance_paid", trip.payment?.status)
    }

    @Test fun pushTokenIsRegisteredAfterSignInAndUnregisteredOnSignOut() {
        val vm = signedIn()
        val installation = store.installationId()
        // Registration happens asynchronously after sign-in, so the test polls the server's
        // deviceTokens for this installation id.
        awaitThat { server.deviceTokens[installation] != null }
        // Changed before logout to check that signing out keeps the language both in state and in
        // storage.
        vm.changeLanguage(AppLanguage.EN)
        vm.logout()
        vm.await { it.token == null }
        // The server checks the session before it deletes a device, so unregistering must reach it
        // while the token is still valid.
        assertFalse(installation in server.deviceTokens)
        assertNull(store.loadToken())
        assertEquals(AppLanguage.EN, vm.state.value.language)
        assertEquals(AppLanguage.EN, store.loadLanguage())
    }
}
