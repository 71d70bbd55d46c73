package com.jalvirio.driver

import android.Manifest
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.jalvirio.driver.core.SecureTokenStore
import com.jalvirio.driver.data.FreightApi
import com.jalvirio.driver.stubs.FreightStubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app as Android starts it (MainActivity), against the stand-in server, through its screens. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    companion object {
        private lateinit var server: FreightStubServer

        @BeforeClass @JvmStatic fun startServer() {
            server = FreightStubServer(File("stubs/seed.json").readText()).also { it.start() }
        }

        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }

    /** Starts MainActivity as the launcher or a link would, runs [block], then finishes it. */
    private fun launch(link: String? = null, block: (MainActivity) -> Unit = {}) {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        link?.let { intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it)) }
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        try { block(controller.get()) } finally { controller.pause().stop().destroy() }
    }

    private fun waitFor(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
        }
        return compose.onAllNodes(hasText(text, substring))[0]
    }

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    /** Mobile, code request, the development code typed back, sign-in. */
    private fun signIn(mobile: String = "09121234567") {
        waitFor("شماره موبایل")
        field("شماره موبایل").performTextInput(mobile)
        compose.onNodeWithText("دریافت کد ورود").performClick()
        val shown = waitFor("کد آزمایشی:", substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].joinToString()
        field("کد ورود").performTextInput(shown.substringAfter(": ").trim())
        compose.onNodeWithText("ورود به سامانه").performClick()
    }

    private fun left(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.left

    /**
     * One journey, because Robolectric keeps the first test's data folder for later tests'
     * activities: saved sessions would leak from one test into the next.
     */
    @Test fun startLanguageSignInShellLinksAndSignOut() {
        // J1 signed out → login; J2 English relabels and turns the layout left-to-right.
        launch { activity ->
            // A fresh start asks for the notification permission (Android 13 and later).
            val asked = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked?.requestedPermissions?.toList())
            waitFor("ورود راننده")
            assertTrue("RTL puts the first chip on the right", left("فارسی") > left("English"))
            compose.onNodeWithText("English").performClick()
            waitFor("Driver Sign In")
            assertTrue("LTR puts the first chip on the left", left("فارسی") < left("English"))
        }
        launch { activity ->
            // J2: the language is kept after a restart.
            waitFor("Driver Sign In")
            compose.onNodeWithText("فارسی").performClick()
            // J3: a short number is refused before any request; the development code signs in.
            waitFor("شماره موبایل")
            field("شماره موبایل").performTextInput("0912")
            compose.onNodeWithText("دریافت کد ورود").performClick()
            waitFor("شماره موبایل معتبر وارد کنید.")
            field("شماره موبایل").performTextClearance()
            signIn()
            // J17: five ongoing offers and one pending request in the seed.
            compose.waitUntil(15_000) {
                compose.onAllNodes(hasText("5"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
            }
            compose.onNode(hasText("1"), useUnmergedTree = true).assertExists()
            // J10: the server's requests and notices.
            compose.onNodeWithText("درخواست\u200cها").performClick()
            waitFor("منتظر بررسی")
            compose.onNodeWithText("اعلان‌ها", substring = true).performClick()
            waitFor("(3)", substring = true)
            // J11: a capacity of 0 disables saving; a good one saves.
            compose.onNodeWithText("پروفایل").performClick()
            field("ظرفیت (کیلوگرم)").performTextClearance()
            field("ظرفیت (کیلوگرم)").performTextInput("0")
            compose.onNodeWithText("ثبت برای بررسی شرکت").performScrollTo().assertIsNotEnabled()
            field("ظرفیت (کیلوگرم)").performTextInput("12")
            // Routes typed with the Persian comma, as the placeholder shows, are saved apart.
            field("مسیرهای ترجیحی (اختیاری)").performTextClearance()
            field("مسیرهای ترجیحی (اختیاری)").performTextInput("تهران - مشهد، مشهد - همدان")
            compose.onNodeWithText("ثبت برای بررسی شرکت").performScrollTo().performClick()
            waitFor("اطلاعات برای بررسی شرکت ثبت شد.")
            val saved = runBlocking { FreightApi().getProfile(SecureTokenStore(activity).loadToken()!!) }
            assertEquals(listOf("تهران - مشهد", "مشهد - همدان"), saved?.preferredCorridors)
        }
        // J1: the saved session resumes; J5: an offer link opens the offers tab on that offer.
        launch("jalvirio-driver://offer?id=off-105") {
            waitFor("پسته", substring = true).assertIsDisplayed()
            // J12: sign out returns to login.
            compose.onNodeWithContentDescription("خروج").performClick()
            waitFor("ورود راننده")
        }
        // J4: a company invite link signs a new driver in on the invitation and lands on Profile.
        launch("jalvirio-driver://invite?token=alborz-invite-7f3k") {
            waitFor("پذیرش دعوت شرکت")
            signIn("09351112233")
            waitFor("اطلاعات راننده و خودرو")
        }
    }
}
