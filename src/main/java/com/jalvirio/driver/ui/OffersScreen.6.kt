/*
 * Renders the driver-facing offers area and sends owners, and sessions with a pending language
 * choice, to other screens. OffersApp reads the session from CoreState and launches side effects
 * keyed on session fields: push-token registration, owner location upload, alert syncing and route
 * reminders through OfferNotificationLoop. It then either hands off to another composable and
 * returns, or draws status lines followed by OffersScreen. OffersScreen reads offers from the
 * repository, splits them by status into ongoing and past groups, and shows filter chips with
 * cards, or a single card when only one offer exists and none is ongoing.
 */
package com.jalvirio.driver.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalvirio.driver.core.AppLanguage
import com.jalvirio.driver.core.Strings
import com.jalvirio.driver.data.FreightRepository
import com.jalvirio.driver.data.Offer

@Composable
fun OffersApp(
    core: CoreState,
    repo: FreightRepository,
    api: FreightApi,
    offerLoop: OfferNotificationLoop,
    onPushToken: (com.jalvirio.driver.data.FreightRepository.PushTokenResult) -> Unit,
) {
    val context = LocalContext.current
    val state = core.state
    // A session is a precondition for this whole screen; the !! throws if CoreState has none.
    val session = state.session!!
    val authed = api.authed
    val networkManager = remember(context) { NetworkMonitorManager(context) }
    val online by networkManager.online.collectAsState()

    // Keyed on role and activated, so a change to either relaunches it. Only owners register here,
    // using the callback form that forwards the result to onPushToken.
    LaunchedEffect(session.role, session.activated) {
        if (session.role == "owner") {
            repo.registerPushToken(context) { result -> onPushToken(result) }
        }
    }
    // Keyed on session id and role. On success, the owner location result feeds
    // updateActiveLoadLocation; on failure, only a message is set. Either way, the token is
    // registered again afterwards with the returning form, and that result is also passed to
    // onPushToken.
    LaunchedEffect(session.id, session.role) {
        if (session.role == "owner") {
            api.ownerLocation()
                .onSuccess { updateActiveLoadLocation(core, repo, it) }
                .onFailure { core.msg = Strings.t("ارسال موقعیت انجام نشد.", state.lang) }
            onPushToken(repo.registerPushToken(context))
        }
    }

    // A pending language draft replaces everything else. The effects above were already launched
    // in this composition before the early return.
    if (state.languageDraft != null) {
        com.jalvirio.driver.core.LanguageSelector(core, repo)
        return
    }

    // Owners never reach the driver UI below. ownerScreen "pay" picks the subscription screen and
    // any other value picks the dashboard. Both require authed to be non-null.
    if (session.role == "owner") {
        if (state.ownerScreen == "pay") {
            com.jalvirio.driver.ui.owner.SubscriptionScreen(core, repo, api, authed!!)
        } else {
            com.jalvirio.driver.ui.owner.OwnerDashboard(core, repo, api, authed!!, offerLoop)
        }
        return
    }

    // Only drivers get here. These effects exist only while soundEnabled is true; if it turns
    // false they leave the composition and their coroutines are cancelled.
    if (core.soundEnabled) {
        // The notification channels are ensured on every launch. Token status, registration and
        // alert syncing happen only for activated sessions. Ids reported through onSeen replace
        // core.seenOfferAlerts.
        LaunchedEffect(session.activated) {
            OfferNotificationManager(context).ensureChannel()
            OfferNotificationManager(context).ensureRouteChannel()
            if (session.activated) {
                api.fcmTokenAttachmentStatus().onSuccess { core.driverFcmTokenAttached = it.hasToken }
                repo.registerPushToken(context) { result -> onPushToken(result) }
                offerLoop.syncAlerts(
                    lang = state.lang,
                    alertIds = state.seenOfferAlerts.toList(),
                    listener = offerLoop.Listener(
                        onSeen = { ids -> core.seenOfferAlerts = ids },
                        onVisibleAlert = { alert -> core.msg = Strings.t("پیشنهاد جدید برای حمل شما رسید.", state.lang) ?: alert.title },
                        onAlert = { alert ->
                            if (core.soundEnabled) {
                                // soundEnabled is read again when the alert arrives, so a later
                                // toggle suppresses the system notification.
                                OfferNotificationManager(context).notifyOffer(alert, state.lang)
                            }
                        },
                        onOnline = { _ -> },
                        onPushToken = { onPushToken(it) },
                        onRouteMonitor = { }
                    )
                )
            }
        }
        // Route reminders run only for activated drivers. A mutable copy of the seen set is passed
        // in, and only the onRouteMonitor callback does anything; the others are no-ops.
        LaunchedEffect(session.id, session.role) {
            if (session.activated && session.role == "driver") {
                activeDriverRouteOffer(
                    state = state,
                    newSeen = state.seenRouteReminders.toMutableSet(),
                    lang = state.lang,
                    listener = offerLoop.Listener(
                        onSeen = { _ -> },
                        onVisibleAlert = { _ -> },
                        onAlert = { _ -> },
                        onOnline = { _ -> },
                        onPushToken = { _ -> },
                        onRouteMonitor = { offer ->
                            core.seenRouteReminders = offerLoop.applyRouteMonitorAction(
                                context = context,
                                offer = offer,
                                seen = core.seenRouteReminders,
                                onSeen = { ids -> core.seenRouteReminders = ids },
                                notify = { core.msg = it }
                            )
                        }
                    )
                )
            }
        }
    }

    // Whenever the paused flag or the last update time changes, the token is registered again, but
    // only once lastUpdatedAt is non-null.
    LaunchedEffect(state.offerDataPaused, state.lastUpdatedAt) {
        if (state.lastUpdatedAt != null) {
            onPushToken(repo.registerPushToken(context))
        }
    }

    Text(session.name, style = Typography.bodyMedium)
    // This notice stays until the effect above reports an attached token through
    // driverFcmTokenAttached.
    if (!core.driverFcmTokenAttached) {
        Text(
            "اعلان صوتی بار فعال است. لطفاً برای ثبت وضعیت آماده به سفر، این برنامه را یک‌بار در نسخه جدید باز کن و بعد صفحه راهنما را باز نگه‌دار.",
            style = Typography.bodySmall,
            color = MaterialTheme.colorScheme.secondary,
        )
    }

    if (!online) { Text("بدون اینترنت. آخرین اطلاعات ذخیره شده نمایش داده می‌شود.", style = Typography.bodyMedium) }
    if (core.loading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    if (core.offerDataPaused) Text("اطلاعات پیشنهادها موقتاً قفل است.", style = Typography.bodyMedium)

    // The driver's data level and level status are passed on as dataLevel and levelStatus.
    OffersScreen(
        repo, online, context, core.driverDataLevel, core.driverLevel?.status,
    )
}

val ACTIVE_TRACKING_STATUSES = listOf("pickup_arrived", "loading_started", "in_transit", "unloading_started")

@Composable
fun OffersScreen(
    repo: FreightRepository,
    online: Boolean,
    context: android.content.Context,
    dataLevel: String?,
    levelStatus: String?,
) {
    // Text in this screen always uses PERSIAN, regardless of the session's language.
    val lang = AppLanguage.PERSIAN
    // Offers, session and authed come from the repository's state, not from CoreState. Both
    // session and authed must be non-null.
    val state = repo.currentState()
    val session = state.session!!
    val driverPlatform = Platform.Companion.current()
    val authed = state.authed!!
    val offers = state.offers

    // These hold local UI state across recompositions only; they are created with remember, not
    // rememberSaveable.
    var showCargoDialog: Offer? by remember { mutableStateOf(null) }
    var cargoTitle: String? by remember { mutableStateOf(null) }
    var kootazhPrompt: String? by remember { mutableStateOf(null) }
    var kootazhValue: String? by remember { mutableStateOf(null) }
    var mapPreview: String? by remember { mutableStateOf(null) }
    var stageFilter: String by remember { mutableStateOf("all") }
    var completedOffer: Offer? by remember { mutableStateOf(null) }
    var deliveryCode: String? by remember { mutableStateOf(null) }
    var deliveryNotes: String? by remember { mutableStateOf(null) }

    // A non-null kootazhPrompt holds an offer id and replaces the whole list with the quantity
    // dialog. Confirming clears both values and sends "accept" with the chosen quantity;
    // dismissing just clears them.
    kootazhPrompt?.let { offerId ->
        KootazhQuantityDialog(lang, kootazhValue, repo,
            onConfirm = { qty -> kootazhPrompt = null; kootazhValue = null; repo.respondOffer(offerId, "accept", qty) },
            onDismiss = { kootazhPrompt = null; kootazhValue = null })
        return
    }

    if (!online) Text("بدون اینترنت. پیشنهادها فقط خواندنی هستند تا نسخه قدیمی ثبت نشود.", style = Typography.bodySmall)
    val current = offers
    // With no offers at all, only a message is shown; its wording depends on whether the device is
    // online.
    if (current.isEmpty()) { Text(if (online) "فعلاً پیشنهاد تازه‌ای برای شما ثبت نشده است." else "بدون آخرین پاسخ سرور، پیشنهاد تازه‌ای نمایش داده نمی‌شود.", style = Typography.bodySmall); return }

    // The formatter is rebuilt only when lang changes.
    val fmt = remember(lang) { Strings.driverComma(lang) }
    // Statuses outside both groups, such as "offered", count toward current.size but appear in
    // neither list. Two "offered" offers give size 2 with ongoing empty, so the column shows only
    // the empty message.
    val ongoing = current.filter { it.status == "accepted" || it.status == "company_approved" || it.status == "started" || it.status == "completed" }
    val past = current.filter { it.status == "declined" || it.status == "rejected" }
    var showPast by remember { mutableStateOf(false) }
    // Past view ignores stageFilter. Otherwise "all" shows every ongoing offer and any other id
    // keeps exact status matches. For example, "accepted" keeps only accepted offers.
    val list = if (showPast) past else if (stageFilter == "all") ongoing else ongoing.filter { it.status == stageFilter }

    // The single-card branch is used only for exactly one offer that is not ongoing. For example,
    // one declined offer gives size 1 and ongoing empty.
    if (current.size > 1 || ongoing.isNotEmpty()) {
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(
                        selected = !showPast,
                        onClick = { showPast = false },
                        label = { Text("${Strings.t("جاری", lang)} (${ongoing.size})") }
                    )
                    FilterChip(
                        selected = showPast,
                        onClick = { showPast = true },
                        label = { Text("${Strings.t("سابقه", lang)} (${past.size})") }
                    )
                }
                // Stage filter chips appear only when ongoing offers span more than one status
                if (!showPast && ongoing.map { it.status }.distinct().size > 1) {
                    // Chip ids are compared directly with offer status strings in the list filter.
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        listOf(
                            "all" to "همه",
                            "offered" to "پیشنهاد تازه",
                            "accepted" to "منتظر تأیید",
                            "company_approved" to "بار قطعی",
                        ).forEach { (id, title) ->
                            FilterChip(
                                selected = stageFilter == id,
                                onClick = { stageFilter = id },
                                label = { Text(Strings.t(title, lang), fontSize = 12.sp) }
                            )
                        }
                    }
                }
            }

            val emptyMsg = if (showPast) "سابقه پیشنهادهایی که پاسخ داده نشده‌اند." else "فعلاً پیشنهاد فعالی وجود ندارد."
            // The empty message is added as its own item, so the header chips stay visible when a
            // filter matches nothing.
            if (list.isEmpty()) {
                item { Text(emptyMsg, style = Typography.bodySmall, modifier = Modifier.padding(start = 8.dp, end = 8.dp, top = 4.dp)) }
            }
            // Offer ids are the item keys, so they must be unique within list; LazyColumn rejects
            // duplicate keys.
            items(list, key = { it.id }) { offer ->
                GoogleStyleCargoCard(
                    offer = offer,
                    selected = true,
                    lang = lang,
                    authed = authed,
                    fmt = fmt,
                    active = ongoing,
                    kootazhPrompt = { kootazhPrompt = offer.id },
                    completedOffer = { completedOffer = offer },
                    onMapPreview = { prev -> mapPreview = prev },
                    liveLocation = { prev -> mapPreview = prev },
                    update = { o -> repo.update { s -> s.copy(selectedOfferId = o.id) } }
                )
            }
        }
    } else {
        // A lone offer is shown as a single card with selected set to false.
        GoogleStyleCargoCard(
            offer = offers.first(),
            selected = false,
            lang = lang,
            authed = authed,
            fmt = fmt,
            active = ongoing,
            kootazhPrompt = { kootazhPrompt = offers.first().id },
            completedOffer = { completedOffer = offers.first() },
            onMapPreview = { prev -> mapPreview = prev },
            liveLocation = { prev -> mapPreview = prev },
            update = { o -> repo.update { it.copy(selectedOfferId = o.id) } }
        )
    }
}
