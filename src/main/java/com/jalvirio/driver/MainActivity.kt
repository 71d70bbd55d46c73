/*
 * Runs the driver app's single activity, whose Compose UI is driven entirely by one
 * DriverViewModel state flow. Until the state reports booted it shows a spinner; with no token it
 * shows the login screen; otherwise it shows the driver shell. Launch intents and later intents
 * both go through handleLink, which pulls out an invite token or an offer id and passes them to
 * the view model. The shell reads the same state for its top bar, its badged bottom navigation and
 * the body of the selected tab. It sends every user action back as a view-model method reference,
 * and layout direction follows the chosen language's isRtl flag.
 */
package com.jalvirio.driver

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Badge
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvirio.driver.core.AppLanguage
import com.jalvirio.driver.core.Strings
import com.jalvirio.driver.platform.NativeActions
import com.jalvirio.driver.ui.DriverTab
import com.jalvirio.driver.ui.DriverViewModel
import com.jalvirio.driver.ui.FreightColors
import com.jalvirio.driver.ui.LoginScreen
import com.jalvirio.driver.ui.OffersScreen
import com.jalvirio.driver.ui.ProfileScreen
import com.jalvirio.driver.ui.RequestsScreen

/** The start: login or the driver shell, in the chosen language's direction; deep links go to the view model. */
class MainActivity : ComponentActivity() {
    /**
     * The viewModels() delegate scopes the instance to this activity, so it outlives configuration
     * changes such as rotation, and onCreate, onNewIntent and every composable below talk to the
     * same object.
     */
    private val viewModel: DriverViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // From Android 13 notifications need the driver's consent; the app works the same without it.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // Request code 0 is not checked anywhere, and no result callback is overridden here,
            // so the driver's answer changes nothing in this class.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        // Runs before setContent, so a cold-start link or notification reaches the view model
        // before the first composition. It is called even for a plain launcher start, where both
        // arguments come out null.
        handleLink(intent)
        setContent {
            // collectAsState recomposes this block on every emission, so a language change
            // re-evaluates the direction below at once.
            val state by viewModel.state.collectAsState()
            // A language whose isRtl is true yields Rtl, which mirrors every Row, Arrangement and
            // auto-mirrored icon beneath the provider.
            val direction = if (state.language.isRtl) LayoutDirection.Rtl else LayoutDirection.Ltr
            CompositionLocalProvider(LocalLayoutDirection provides direction) {
                // Branch order matters: booted is checked first, so until it is true neither login
                // nor the shell appears, whatever token currently holds.
                when {
                    !state.booted -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = FreightColors.emerald)
                    }
                    // A null token means no session; the login screen gets the whole state plus
                    // the language, OTP-request and OTP-verify callbacks.
                    state.token == null -> LoginScreen(state, viewModel::changeLanguage, viewModel::requestOtp, viewModel::verifyOtp)
                    else -> DriverShell(viewModel)
                }
            }
        }
    }

    /**
     * Delivered when an intent reaches the already running activity instead of creating a new one.
     * The new intent is handed straight to handleLink because getIntent() would still return the
     * old one unless setIntent is called.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleLink(intent)
    }

    /** jalvirio-driver://invite?token=… and jalvirio-driver://offer?id=…, or a notification's offer extra. */
    private fun handleLink(intent: Intent?) {
        // A notification launch may carry only the extra, in which case data is null and both URI
        // lookups short-circuit to null.
        val data = intent?.data
        viewModel.handleDeepLink(
            invite = data?.takeIf { it.host == "invite" }?.getQueryParameter("token"),
            offerId = intent?.getStringExtra(NativeActions.EXTRA_OFFER_ID)
                ?: data?.takeIf { it.host == "offer" }?.getQueryParameter("id"),
        )
    }
}

/**
 * Builds the signed-in scaffold: a branded top bar with a language menu and logout, a three-tab
 * navigation bar with count badges, and the selected tab's screen. It collects the view-model
 * state itself, so it recomposes independently of the activity.
 */
@Composable
private fun DriverShell(viewModel: DriverViewModel) {
    val state by viewModel.state.collectAsState()
    val lang = state.language
    // Open/closed flag for the language menu. remember keeps it across recompositions but not
    // across configuration changes, so a rotation closes the menu.
    var langMenu by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            Surface(color = FreightColors.deepForest, shadowElevation = 4.dp) {
                // SpaceBetween pushes the branding to the start edge and the actions to the end
                // edge, swapping sides under Rtl. statusBarsPadding keeps the content clear of the
                // status bar while the Surface colour extends behind it.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .statusBarsPadding()
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A fixed 34dp rounded tile with a single centered glyph acts as the app
                        // mark.
                        Box(
                            modifier = Modifier
                                .size(34.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(FreightColors.emeraldTint),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                "ب",
                                color = FreightColors.deepForest,
                                fontWeight = FontWeight.Black,
                                fontSize = 16.sp,
                            )
                        }
                        Spacer(Modifier.width(10.dp))
                        Column {
                            Text(
                                Strings.t("سامانه حمل بار", lang),
                                color = Color.White,
                                fontWeight = FontWeight.Bold,
                                fontSize = 14.sp,
                            )
                            // The subtitle falls back to the translated label when actor is null,
                            // its name is null or the name is blank; a name of "  " counts as
                            // blank and also gets the fallback.
                            Text(
                                text = state.actor?.name
                                    ?.takeIf { it.isNotBlank() }
                                    ?: Strings.t("پنل راننده", lang),
                                color = Color(0xFFB9D2C8),
                                fontSize = 11.sp,
                            )
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                        // Wrapping the button and the menu in one Box anchors the DropdownMenu to
                        // the icon's position.
                        Box(contentAlignment = Alignment.TopStart) {
                            IconButton(onClick = { langMenu = true }) {
                                Icon(Icons.Default.Language, contentDescription = null, tint = Color(0xFFE6FFFA))
                            }
                            DropdownMenu(
                                expanded = langMenu,
                                onDismissRequest = { langMenu = false },
                            ) {
                                // Lists one item per AppLanguage entry in declaration order. The
                                // menu is closed before changeLanguage runs, and the resulting
                                // state emission then re-translates every label and may flip the
                                // layout direction.
                                AppLanguage.entries.forEach { option ->
                                    DropdownMenuItem(
                                        text = { Text(option.nativeLabel) },
                                        onClick = {
                                            langMenu = false
                                            viewModel.changeLanguage(option)
                                        },
                                    )
                                }
                            }
                        }
                        // The reference is passed directly. Once the resulting state has a null
                        // token, the activity's when swaps this shell for LoginScreen.
                        IconButton(onClick = viewModel::logout) {
                            Icon(
                                Icons.AutoMirrored.Filled.Logout,
                                contentDescription = Strings.t("خروج", lang),
                                tint = Color(0xFFE7F3EE),
                            )
                        }
                    }
                }
            }
        },
        bottomBar = {
            NavigationBar(containerColor = FreightColors.surface) {
                // The badge is drawn only for counts above zero: 0 shows a bare icon, and 3 shows
                // "3". The count is not capped here, so a large number renders in full.
                NavigationBarItem(
                    selected = state.tab == DriverTab.OFFERS,
                    onClick = { viewModel.selectTab(DriverTab.OFFERS) },
                    icon = {
                        BadgedBox(
                            badge = {
                                if (state.ongoingOfferCount > 0) {
                                    Badge(containerColor = FreightColors.danger) {
                                        Text("${state.ongoingOfferCount}", color = Color.White)
                                    }
                                }
                            },
                        ) {
                            Icon(Icons.Default.Description, contentDescription = null)
                        }
                    },
                    label = { Text(Strings.t("پیشنهادها", lang), fontSize = 12.sp) },
                )
                NavigationBarItem(
                    selected = state.tab == DriverTab.PROFILE,
                    onClick = { viewModel.selectTab(DriverTab.PROFILE) },
                    icon = { Icon(Icons.Default.Person, contentDescription = null) },
                    label = { Text(Strings.t("پروفایل", lang), fontSize = 12.sp) },
                )
                // Mirrors the offers badge, using pendingRequestCount: the badge appears only when
                // it is positive.
                NavigationBarItem(
                    selected = state.tab == DriverTab.REQUESTS,
                    onClick = { viewModel.selectTab(DriverTab.REQUESTS) },
                    icon = {
                        BadgedBox(
                            badge = {
                                if (state.pendingRequestCount > 0) {
                                    Badge(containerColor = FreightColors.danger) {
                                        Text("${state.pendingRequestCount}", color = Color.White)
                                    }
                                }
                            },
                        ) {
                            Icon(Icons.Default.Inbox, contentDescription = null)
                        }
                    },
                    label = { Text(Strings.t("درخواست\u200cها", lang), fontSize = 12.sp) },
                )
            }
        },
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopStart) {
            // The when is exhaustive over DriverTab. Each screen receives the full state but only
            // the callbacks it needs, so adding a tab requires a branch here and a navigation item
            // above.
            when (state.tab) {
                // Pull-to-refresh style actions call refreshAll(true). onOpenRequests only
                // switches the tab, and withdrawAssignmentRequest is shared with the requests
                // screen, so both screens withdraw through the same view-model path.
                DriverTab.OFFERS -> OffersScreen(
                    state = state,
                    onRefresh = { viewModel.refreshAll(true) },
                    onClearTargetOffer = viewModel::clearTargetOffer,
                    onToggleAvailability = viewModel::toggleAvailability,
                    onActOffer = viewModel::actOnOffer,
                    onCreateRequest = viewModel::submitAssignmentRequest,
                    onWithdrawRequest = viewModel::withdrawAssignmentRequest,
                    onOpenRequests = { viewModel.selectTab(DriverTab.REQUESTS) },
                    onRecordMilestone = viewModel::recordMilestone,
                    onUploadDocument = viewModel::uploadDocument,
                    onOpenDocument = viewModel::openDocument,
                )
                // Profile edits and the availability toggle reuse the same view-model methods as
                // the offers screen, so availability stays consistent across both tabs.
                DriverTab.PROFILE ->
                    ProfileScreen(
                        state = state,
                        onToggleAvailability = viewModel::toggleAvailability,
                        onSaveProfile = viewModel::saveProfile,
                    )
                DriverTab.REQUESTS ->
                    RequestsScreen(
                        state = state,
                        onRefresh = { viewModel.refreshAll(true) },
                        onWithdrawRequest = viewModel::withdrawAssignmentRequest,
                    )
            }
        }
    }
}
