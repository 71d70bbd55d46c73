/*
 * Renders OffersScreen with live DriverViewModel state and drives it by text, content description
 * and list keys, checking both the UI and FreightStubServer's state. Before each test a fresh
 * server starts from the seed, and the view model signs in as the seeded driver. It then waits
 * until offers and both trip details are loaded. Content is set through a StateRestorationTester,
 * so one test can recreate the activity. Intents the screen fires are read from Robolectric
 * shadows, and each helper lets Compose go idle after acting.
 */
package com.jalvirio.driver.ui

import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.StateRestorationTester
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.jalvirio.driver.platform.NavigationUrls
import com.jalvirio.driver.stubs.FreightStubServer
import java.io.File
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** OffersScreen as DriverShell calls it: state from DriverViewModel, its methods as callbacks, against the stand-in API. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class OffersScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Shadow of the application, whose queue records the activities the screen starts: the dialer,
     * navigation apps and the document viewer.
     */
    private val started get() = shadowOf(app)
    private lateinit var server: FreightStubServer
    private lateinit var vm: DriverViewModel
    /**
     * Content must be set through this tester rather than compose.setContent, or
     * emulateSavedInstanceStateRestore cannot rebuild it later.
     */
    private val restoration = StateRestorationTester(compose)

    @Before fun showSignedInScreen() {
        // A new server per test, unlike DriverViewModelTest, so status changes made on it don't
        // leak into other tests.
        server = FreightStubServer(File("stubs/seed.json").readText()).apply { start() }
        vm = DriverViewModel(app)
        vm.await { it.booted }
        runBlocking { vm.requestOtp("09121234567").getOrThrow().let { (id, code) -> vm.verifyOtp(id, code!!).getOrThrow() } }
        // Both trip details must be loaded before the content is set, since the map, milestone and
        // document tests read them.
        vm.await { it.lastSyncedMs > 0 && it.tripDetails.size == 2 }
        restoration.setContent {
            val state by vm.state.collectAsState()
            // Arguments are positional, so their order must match OffersScreen's parameters. Only
            // refresh and the requests link are lambdas: one forces a refresh, the other just
            // switches to the REQUESTS tab.
            OffersScreen(
                state, { vm.refreshAll(true) }, vm::clearTargetOffer, vm::toggleAvailability, vm::actOnOffer,
                vm::submitAssignmentRequest, vm::withdrawAssignmentRequest, { vm.selectTab(DriverTab.REQUESTS) },
                vm::recordMilestone, vm::uploadDocument, vm::openDocument,
            )
        }
        // Drains the activities started during setup, so each test's nextStartedActivity returns
        // only what that test triggered.
        while (started.nextStartedActivity != null) Unit
    }

    @After fun stop() {
        // Nothing else cancels this view model's scope. Stopping the server frees the port for the
        // next test's server, which uses the same default port.
        vm.viewModelScope.cancel()
        server.stop()
    }

    /**
     * awaitThat runs the main looper, where view model updates land. waitForIdle then lets Compose
     * recompose, so the UI shows the state the condition saw.
     */
    private fun until(done: () -> Boolean) {
        awaitThat(done = done)
        compose.waitForIdle()
    }

    /** Brings the offer's card to the top of the list, so the first match of a text is in that card. */
    private fun card(offerId: String) {
        // Fails unless the list exposes scroll-to-key with offer ids as item keys.
        compose.onNode(hasScrollToKeyAction()).performScrollToKey(offerId)
        compose.waitForIdle()
    }

    private fun click(text: String) {
        // Takes the first match after scrolling it into view; call card first when the same text
        // appears in several cards.
        compose.onAllNodesWithText(text)[0].performScrollTo().performClick()
        compose.waitForIdle()
    }

    /** A button in the bottom sheet (nothing scrolls there). */
    private fun tap(text: String) {
        // onNodeWithText needs exactly one match, so the text must not also show in the list
        // behind the sheet.
        compose.onNodeWithText(text).performClick()
        compose.waitForIdle()
    }

    private fun field(label: String) = compose.onAllNodes(hasSetTextAction() and hasText(label))[0]

    /**
     * Depth-first search of the view tree for the osmdroid MapView hosted inside Compose; gives
     * null if there is none.
     */
    private fun View.mapView(): MapView? =
        this as? MapView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).mapView() } }

    @Test fun tabsStageChipsAndOfflineNotice() {
        // The counts in the tab labels (5 and 4) come from the seeded offers and must change if
        // the seed does.
        compose.onNodeWithText("جاری (5)").assertExists()
        compose.onNodeWithText("تهران ← تبریز").assertExists()
        // The stage chip filters the list: the route shown before disappears and another appears.
        click("بار قطعی")
        compose.onAllNodesWithText("تهران ← تبریز").assertCountEquals(0)
        compose.onNodeWithText("تهران ← مشهد").assertExists()
        click("سابقه (4)")
        compose.onNodeWithText("بندرعباس ← تهران").assertExists()
        compose.onAllNodesWithText("تهران ← مشهد").assertCountEquals(0)

        // The company withdraws both new offers and approves the accepted one: the chips go, and
        // the filter chosen before doesn't hide the loads that are left.
        click("جاری (5)")
        click("پیشنهاد تازه")
        // The changes are made directly on the server with no refresh requested, so they must
        // reach the view model through the event upsertOffer emits.
        listOf("off-101" to "cancelled", "off-102" to "cancelled", "off-103" to "company_approved").forEach { (id, status) ->
            server.upsertOffer(server.offers.getValue(id).copy(status = status))
        }
        until { vm.state.value.offers.none { it.status == "offered" } }
        compose.onAllNodesWithText("پیشنهاد تازه").assertCountEquals(0)
        card("off-104")
        compose.onNodeWithText("تهران ← مشهد").assertExists()
        compose.onNode(hasScrollToKeyAction()).performScrollToIndex(0)

        // With the server stopped, the refresh cannot connect, and the screen must switch to the
        // offline notice with the last sync time.
        server.stop()
        compose.onNodeWithContentDescription("تازه‌سازی").performClick()
        until { vm.state.value.offlineMode }
        compose.onNodeWithText("حالت آفلاین (نمایش آخرین اطلاعات ذخیره‌شده) · آخرین همگام‌سازی:", substring = true).assertExists()
    }

    @Test fun rejectWithdrawAndAcceptThroughTheConfirmSheet() {
        card("off-102")
        click("رد پیشنهاد")
        // Rejecting takes effect on one click, and the wait reads the server, so it covers the
        // HTTP round trip.
        until { server.offers.getValue("off-102").status == "driver_rejected" }
        card("off-103")
        click("انصراف از پذیرش")
        // The server allows withdraw only from accepted and only before reviewExpiresAt, so
        // off-103 must be seeded that way.
        until { server.offers.getValue("off-103").status == "driver_withdrawn" }
        card("off-101")
        click("پذیرش شرایط بار")
        // Nothing has reached the server yet, because accepting opens a confirm sheet first.
        assertEquals("offered", server.offers.getValue("off-101").status)
        tap("تأیید")
        until { server.offers.getValue("off-101").status == "accepted" }
    }

    @Test fun termsExpandAndAnAddressIsCopied() {
        card("off-104")
        // Terms start collapsed, so the pickup address is not in the tree yet.
        compose.onAllNodesWithText("بزرگراه آزادگان، پایانه بار").assertCountEquals(0)
        click("شرایط و جزئیات بار")
        compose.onAllNodesWithText("شرایط پرداخت:")[0].assertExists()
        compose.onAllNodesWithText("بزرگراه آزادگان، پایانه بار")[0].assertExists()
        // The first copy icon must copy the pickup address; the clipboard and the latest toast are
        // then checked.
        compose.onAllNodesWithContentDescription("کپی")[0].performScrollTo().performClick()
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("بزرگراه آزادگان، پایانه بار", clip.getItemAt(0).text)
        assertEquals("نشانی کپی شد.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun assignedTripMapMilestoneDialAndNavigationApps() {
        card("off-104")
        // MapView is an Android view inside Compose, so it is found through the window's view tree
        // rather than through semantics.
        val map = compose.activity.window.decorView.mapView()!!
        // off-104's map must show two markers and a route polyline.
        assertEquals(2, map.overlays.count { it is Marker })
        assertTrue(map.overlays.any { it is Polyline })

        // The note is typed before the stage button is pressed, and the test expects it stored
        // with the milestone.
        field("توضیح اختیاری").performTextInput("رسیدیم")
        click("ثبت مرحله: رسید به مقصد")
        until { vm.state.value.tripDetails["load-104"]!!.milestones.any { it.stage == "arrived_destination" && it.note == "رسیدیم" } }
        // Once arrived_destination is recorded, the button must offer the next stage.
        compose.onAllNodesWithText("ثبت مرحله: تخلیه شد")[0].assertExists()

        click("تماس با مبدأ")
        started.nextStartedActivity.let {
            assertEquals(Intent.ACTION_DIAL, it.action)
            assertEquals("tel:09123334455", it.dataString)
        }
        // NESHAN_PACKAGE and BALAD_PACKAGE must get the geo URI and GOOGLE_MAPS_PACKAGE the
        // directions URL. Each intent is pinned to its app's package.
        val geo = "geo:35.635,51.29?q=35.635,51.29"
        val directions = "https://www.google.com/maps/dir/?api=1&destination=35.635,51.29&travelmode=driving"
        for ((button, link) in listOf("مسیریاب نشان" to (NavigationUrls.NESHAN_PACKAGE to geo),
            "نقشه و مسیریاب بلد" to (NavigationUrls.BALAD_PACKAGE to geo), "گوگل مپ" to (NavigationUrls.GOOGLE_MAPS_PACKAGE to directions))) {
            // Each round reopens the chooser, because picking an app closes it.
            card("off-104")
            click("مسیر بارگیری")
            compose.onNodeWithText("انتخاب مسیریاب · تهران").assertExists()
            tap(button)
            val intent = started.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(link, intent.`package` to intent.dataString)
        }
        // With no app at all for the link, the chooser just closes.
        started.checkActivities(true)
        card("off-104")
        click("مسیر بارگیری")
        tap("مسیریاب نشان")
        compose.onAllNodesWithText("انتخاب مسیریاب · تهران").assertCountEquals(0)
    }

    @Test fun pickedFileIsUploadedWithKindAndNoteAndADocumentOpens() {
        card("off-104")
        // Picks the kind chip that the later check expects to store as waybill.
        click("بارنامه")
        field("توضیح مدرک (اختیاری)").performTextInput("بارنامه دوم")
        // The file button is labelled with an empty string; the kind chip "" comes before it.
        compose.onAllNodes(hasClickAction() and hasText("") and !hasSetTextAction())[1].performScrollTo().performClick()
        // Only this file's URI goes back in the result; the file must exist before the result is
        // delivered.
        val file = File(app.cacheDir, "picked.pdf").apply { writeText("%PDF-1.4 stand-in") }
        // The picker is launched for a result from the activity, so it is read from the activity's
        // shadow, not the application's.
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        // The activity is recreated while the picker is open; the upload still goes out.
        restoration.emulateSavedInstanceStateRestore()
        // The result goes to the recreated activity, so the upload depends on the launcher
        // surviving recreation.
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        until { vm.state.value.tripDetails["load-104"]!!.documents.any { it.kind == "waybill" && it.note == "بارنامه دوم" } }
        // Drains whatever was started during the upload, so the viewer intent below is the next
        // one.
        while (started.nextStartedActivity != null) Unit

        compose.onAllNodesWithText("بارنامه اصلی", substring = true)[0].performScrollTo().performClick()
        // Opening downloads the bytes from the server first, so the view intent comes later. peek
        // waits for it without taking it off the queue.
        until { started.peekNextStartedActivity() != null }
        started.nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            // The type comes from the seeded document's mime type, which the server returns with
            // its bytes.
            assertEquals("image/png", it.type)
        }
    }

    @Test fun closeRequestNeedsThreeCharactersAndWithdrawIsConfirmed() {
        card("off-104")
        click("درخواست اتمام")
        // Two characters must keep the confirm button disabled; the server also rejects a trimmed
        // reason shorter than three.
        field("علت درخواست").performTextInput("ab")
        compose.onNodeWithText("تأیید").assertIsNotEnabled()
        // performTextInput appends, so the field now holds abc, which the request must carry as
        // its reason.
        field("علت درخواست").performTextInput("c")
        compose.onNodeWithText("تأیید").assertIsEnabled().performClick()
        until { vm.state.value.requests.any { it.offerId == "off-104" && it.kind == "close" && it.reason == "abc" } }

        card("off-105")
        click("انصراف از درخواست")
        // req-1 stays pending until the sheet is confirmed.
        assertEquals("pending", vm.state.value.requests.first { it.id == "req-1" }.status)
        tap("تأیید")
        until { vm.state.value.requests.first { it.id == "req-1" }.status == "withdrawn" }
    }
}
