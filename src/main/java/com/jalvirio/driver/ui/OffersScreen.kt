/*
 * Holds private, read-only lookups from stored ids to display text, all fixed when the file loads.
 * Reading a map with an id it lacks gives null rather than a label.
 */
package com.jalvirio.driver.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.net.toUri
import com.jalvirio.driver.core.AppLanguage
import com.jalvirio.driver.data.LoadDocument
import com.jalvirio.driver.data.Offer
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.ui.Alignment
import com.jalvirio.driver.core.Formatters
import com.jalvirio.driver.core.Strings
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.IconButton
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import com.jalvirio.driver.core.ClockSync
import com.jalvirio.driver.data.AssignmentRequest
import com.jalvirio.driver.data.Point
import androidx.compose.material.icons.filled.ContentCopy
import android.content.ActivityNotFoundException
import com.jalvirio.driver.platform.NavigationUrls

/**
 * Blank and "-" parts are dropped and case-insensitive duplicates collapse, so ("Flatbed",
 * "flatbed") gives "Flatbed", ("Van", "2t") gives "Van | 2t", and two blanks give the translated
 * "-".
 */
private fun formatVehicleText(language: AppLanguage, type: String, weight: String): String {
    val values = listOf(type, weight).filter { it.isNotBlank() && it != "-" }.distinctBy { it.lowercase() }
    return values.joinToString(" | ").ifBlank { Strings.t("-", language) }
}

private val OnTimePurple = Color(0xFF6F5BFF)

/*
 * Renders the driver's offers screen as a pull-to-refresh list with ongoing/past offer tabs, and
 * a bottom sheet with the confirmation, request or navigation-app choice for whichever
 * card action asked for one. Cards never launch pickers themselves: they hand a load id,
 * document kind and note back here, which are parked in remembered state before a file or camera
 * launcher starts, and the launcher result then forwards everything to onUploadDocument. A
 * one-second ticker feeds nowMs to every card so countdowns advance without new data. A
 * targetOfferId from state switches the tab, scrolls to that load and is then cleared.
 */
/**
 * Stateless toward data: every change goes out through the callbacks, and only UI selection, the
 * clock and upload bookkeeping are kept locally.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OffersScreen(
    state: DriverUiState,
    onRefresh: () -> Unit,
    onClearTargetOffer: () -> Unit,
    onToggleAvailability: () -> Unit,
    onActOffer: (String, String) -> Unit,
    onCreateRequest: (String, String, String) -> Unit,
    onWithdrawRequest: (String) -> Unit,
    onOpenRequests: () -> Unit,
    onRecordMilestone: (String, String, String, String) -> Unit,
    onUploadDocument: (String, String, String, Uri) -> Unit,
    onOpenDocument: (LoadDocument) -> Unit
) {
    val language = state.language
    val context = LocalContext.current
    val listState = rememberLazyListState()
    // Past tab flag and stage filter; the filter is the raw status string, with "all" meaning no
    // filtering.
    var showPast by remember { mutableStateOf(false) }
    var stageFilter by remember { mutableStateOf("all") }
    // Non-null means the bottom sheet is shown; setting it back to null dismisses it.
    var sheet by remember { mutableStateOf<OfferSheet?>(null) }
    // Updated by the ticker below; reading it in composition recomposes the countdown cards each
    // second.
    var nowMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Upload context survives across the launcher round trip, because the result callbacks receive
    // only a uri or a saved flag.
    var pendingUploadLoadId by rememberSaveable { mutableStateOf<String?>(null) }
    var pendingUploadKind by rememberSaveable { mutableStateOf("pod") }
    var pendingUploadNote by rememberSaveable { mutableStateOf("") }
    var pendingCameraUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    // GetContent returns null when the user cancels, in which case nothing is uploaded but the
    // pending load id is still cleared.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val loadId = pendingUploadLoadId
        if (loadId != null && uri != null) {
            onUploadDocument(loadId, pendingUploadKind, pendingUploadNote, uri)
        }
        pendingUploadLoadId = null
    }
    // TakePicture writes into the uri passed to launch and returns only whether it saved, so the
    // uri is remembered in pendingCameraUri to know what to upload.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val loadId = pendingUploadLoadId
        val uri = pendingCameraUri
        if (loadId != null && uri != null && saved) {
            onUploadDocument(loadId, pendingUploadKind, pendingUploadNote, uri)
        }
        pendingUploadLoadId = null
        pendingCameraUri = null
    }

    // Keyed on Unit, the loop runs for as long as the screen stays in composition and is cancelled
    // when it leaves.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000L)
            nowMs = System.currentTimeMillis()
        }
    }

    // isOngoing splits every offer into exactly one of the two tabs; the stage filter applies only
    // to ongoing loads, so past loads are always shown in full.
    // Like its chips, the filter lapses while every ongoing load has the same status, so a filter
    // chosen earlier can't hide them all.
    val ongoing = state.offers.filter { it.isOngoing() }
    val past = state.offers.filter { !it.isOngoing() }
    val visible = if (showPast) past
        else ongoing.let { list -> if (stageFilter == "all" || list.map { it.status }.distinct().size <= 1) list else list.filter { it.status == stageFilter } }

    // Reruns when the target or the offers change; if the target is in neither list, it is left
    // uncleared so a later refresh containing it can still scroll there.
    LaunchedEffect(state.targetOfferId, state.offers) {
        val target = state.targetOfferId
        if (target.isBlank()) return@LaunchedEffect
        val activeIndex = ongoing.indexOfFirst { it.id == target }
        val pastIndex = past.indexOfFirst { it.id == target }
        when {
            // Ongoing matches are checked first; the filter is reset to "all" because activeIndex
            // was taken from the unfiltered list.
            activeIndex >= 0 -> {
                showPast = false
                stageFilter = "all"
                // The offset of 2 adds the header item and the tab-row item that sit at the top
                // of the column.
                listState.animateScrollToItem(activeIndex + 2)
                onClearTargetOffer()
            }
            pastIndex >= 0 -> {
                // The past tab keeps its index into the unfiltered past list, which is what it
                // shows.
                showPast = true
                listState.animateScrollToItem(pastIndex + 2)
                onClearTargetOffer()
            }
        }
    }

    PullToRefreshBox(
        isRefreshing = state.refreshing,
        onRefresh = onRefresh,
        modifier = Modifier
            .fillMaxSize()
            .background(FreightColors.background)
    ) {
        // The list's pieces take holders: each StateView reads and writes this screen's variable.
        // The sheet is only ever set from the list, and the time only read.
        offersScreenContent(
            listState = listState, state = state, visible = visible, onToggleAvailability = onToggleAvailability,
            lang = language, onRefresh = onRefresh, ongoing = ongoing, showPast = StateView({ showPast }, { showPast = it }),
            past = past, stageFilter = StateView({ stageFilter }, { stageFilter = it }), onActOffer = onActOffer,
            onOpenRequests = onOpenRequests, context = context, onRecordMilestone = onRecordMilestone,
            cameraLauncher = cameraLauncher, filePicker = filePicker, onOpenDocument = onOpenDocument,
            nowMs = mutableLongStateOf(nowMs), sheet = StateView({ sheet!! }, { sheet = it }),
            pendingUploadLoadId = StateView({ pendingUploadLoadId }, { pendingUploadLoadId = it }),
            pendingUploadKind = StateView({ pendingUploadKind }, { pendingUploadKind = it.orEmpty() }),
            pendingUploadNote = StateView({ pendingUploadNote }, { pendingUploadNote = it.orEmpty() }),
            pendingCameraUri = StateView({ pendingCameraUri }, { pendingCameraUri = it }),
        )
    }

    // The sheet shows the acceptance, request, withdraw or navigation-app content of the current
    // OfferSheet.
    sheet?.let { currentSheet ->
        ModalBottomSheet(
            onDismissRequest = { sheet = null },
            containerColor = FreightColors.surface
        ) {
            Column(
                modifier = Modifier
                    .navigationBarsPadding()
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                offersSheetContent(currentSheet, language, onActOffer, StateView({ sheet }, { sheet = it }), onCreateRequest, onWithdrawRequest, context)
            }
        }
    }
}

/** A MutableState that reads and writes through to a variable of OffersScreen's own. */
private class StateView<T>(private val read: () -> T, private val write: (T) -> Unit) : MutableState<T> {
    override var value: T
        get() = read()
        set(v) = write(v)
    override fun component1(): T = value
    override fun component2(): (T) -> Unit = write
}

/*
 * Declares named accessors over Compose state holders, two handlers for the results of the file
 * picker and the camera, and the composable that lays out the offers list. A document upload spans
 * two steps: the pending load id, kind and note (and the target Uri for the camera) must be stored
 * before a launcher starts, and the matching result handler then reads them. The result handler
 * calls onUploadDocument and clears the note. The composable builds the list container and hands
 * every state holder and launcher to offersScreenItems.
 */

// State accessors used by the offers screen, the document upload callbacks, and the
// composable body that lays out the offers list. The list items are built by
// offersScreenItems.
private var MutableState<Boolean>.showPast: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<String>.stageFilter: String
    get() = value
    set(v) { value = v }

private var MutableState<OfferSheet>.sheet: OfferSheet
    get() = value
    set(v) { value = v }

/**
 * Reads and writes longValue, so the time is kept as a primitive long rather than a boxed one.
 */
private var MutableLongState.nowMs: Long
    get() = longValue
    set(v) { longValue = v }

/**
 * A null id means no upload is pending, and both result handlers then do nothing.
 */
private var MutableState<String?>.pendingUploadLoadId: String?
    get() = value
    set(v) { value = v }

private var MutableState<String>.pendingUploadKind: String
    get() = value
    set(v) { value = v }

private var MutableState<String>.pendingUploadNote: String
    get() = value
    set(v) { value = v }

/**
 * The camera result carries only a Boolean, so the target Uri must be held here from launch until
 * the result arrives.
 */
private var MutableState<Uri?>.pendingCameraUri: Uri?
    get() = value
    set(v) { value = v }

// Result of the file picker: uploads the chosen file for the pending load and clears the note.
private fun onDocumentPicked(
    onUploadDocument: (String, String, String, Uri) -> Unit,
    pendingUploadLoadId: MutableState<String?>,
    pendingUploadKind: MutableState<String>,
    pendingUploadNote: MutableState<String>,
    uri: Uri?
) {
    // Copied into a local because a property with a custom getter cannot be smart-cast to
    // non-null.
    val loadId = pendingUploadLoadId.pendingUploadLoadId
    if (uri != null && loadId != null) {
        onUploadDocument(loadId, pendingUploadKind.pendingUploadKind, pendingUploadNote.pendingUploadNote, uri)
        // Only the note is reset. The load id and kind stay until they are overwritten, and a
        // cancelled pick (null uri) leaves the note in place.
        pendingUploadNote.pendingUploadNote = ""
    }
}

// Result of the camera: uploads the captured photo for the pending load and clears the note.
private fun onCameraResult(
    onUploadDocument: (String, String, String, Uri) -> Unit,
    pendingUploadLoadId: MutableState<String?>,
    pendingCameraUri: MutableState<Uri?>,
    pendingUploadKind: MutableState<String>,
    pendingUploadNote: MutableState<String>,
    captured: Boolean
) {
    val loadId = pendingUploadLoadId.pendingUploadLoadId
    val uri = pendingCameraUri.pendingCameraUri
    // All three must hold. For example, captured true with a null load id uploads nothing and
    // keeps the note; captured false after a cancel does the same.
    if (captured && uri != null && loadId != null) {
        onUploadDocument(loadId, pendingUploadKind.pendingUploadKind, pendingUploadNote.pendingUploadNote, uri)
        pendingUploadNote.pendingUploadNote = ""
    }
}

/**
 * The list fills the box with 12dp horizontal padding and 10dp between items. The list scroll
 * position comes from the caller's listState.
 */
@Composable
private fun BoxScope.offersScreenContent(listState: LazyListState, state: DriverUiState, visible: List<Offer>, onToggleAvailability: () -> Unit, lang: AppLanguage, onRefresh: () -> Unit, ongoing: List<Offer>, showPast: MutableState<Boolean>, past: List<Offer>, stageFilter: MutableState<String>, onActOffer: (String, String) -> Unit, onOpenRequests: () -> Unit, context: Context, onRecordMilestone: (String, String, String, String) -> Unit, cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>, filePicker: ManagedActivityResultLauncher<String, Uri?>, onOpenDocument: (LoadDocument) -> Unit, nowMs: MutableLongState, sheet: MutableState<OfferSheet>, pendingUploadLoadId: MutableState<String?>, pendingUploadKind: MutableState<String?>, pendingUploadNote: MutableState<String?>, pendingCameraUri: MutableState<Uri?>) { LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 12.dp),
        state = listState,
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The MutableState holders are passed as they are, not their current values, so the items
        // share the same state objects as this screen.
        offersScreenItems(
        state = state,
        visible = visible,
        onToggleAvailability = onToggleAvailability,
        lang = lang,
        onRefresh = onRefresh,
        ongoing = ongoing,
        showPast = showPast,
        past = past,
        stageFilter = stageFilter,
        onActOffer = onActOffer,
        onOpenRequests = onOpenRequests,
        context = context,
        onRecordMilestone = onRecordMilestone,
        cameraLauncher = cameraLauncher,
        filePicker = filePicker,
        onOpenDocument = onOpenDocument,
        nowMs = nowMs,
        sheet = sheet,
        pendingUploadLoadId = pendingUploadLoadId,
        pendingUploadKind = pendingUploadKind,
        pendingUploadNote = pendingUploadNote,
        pendingCameraUri = pendingCameraUri
    )
    } }

/*
 * Fills a LazyColumn with the driver's offers screen in a fixed order: header, offline notice,
 * ongoing section, status banners, an empty-state card, one card per visible offer, then the
 * footer. The data comes from DriverUiState and from offer lists the caller has already split.
 * Each card's actions are bound to its own offer and forwarded to the caller's callbacks. Before
 * the camera or file picker starts, the upload target (load id, kind, note) is written into
 * MutableState holders the caller owns, so it outlives this content and can be read once the
 * launch returns.
 */
// LazyColumn content of the offers list: the header, offline notice, status banners,
// the empty state, the offer items and the footer.
private fun LazyListScope.offersScreenItems(
    state: DriverUiState,
    visible: List<Offer>,
    onToggleAvailability: () -> Unit,
    lang: AppLanguage,
    onRefresh: () -> Unit,
    ongoing: List<Offer>,
    showPast: MutableState<Boolean>,
    past: List<Offer>,
    stageFilter: MutableState<String>,
    onActOffer: (String, String) -> Unit,
    onOpenRequests: () -> Unit,
    context: Context,
    onRecordMilestone: (String, String, String, String) -> Unit,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    filePicker: ManagedActivityResultLauncher<String, Uri?>,
    onOpenDocument: (LoadDocument) -> Unit,
    nowMs: MutableLongState,
    sheet: MutableState<OfferSheet>,
    pendingUploadLoadId: MutableState<String?>,
    pendingUploadKind: MutableState<String?>,
    pendingUploadNote: MutableState<String?>,
    pendingCameraUri: MutableState<Uri?>
) {
    // The header always comes first and gets the availability toggle and refresh callbacks,
    // whatever else is shown.
    item { offersHeaderItem(onToggleAvailability, state, lang, onRefresh) }

    // شاخص حالت آفلاین
    if (state.offlineMode) item {
        // Shown only while state.offlineMode is true; the border reuses the warn colour at 35%
        // alpha so it stays lighter than the icon and text.
        Surface(
            modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
            color = FreightColors.warnTint, border = BorderStroke(1.dp, FreightColors.warn.copy(alpha = 0.35f)),
        ) {
            Row(Modifier.padding(horizontal = 12.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(Icons.Default.WifiOff, null, Modifier.size(18.dp), tint = FreightColors.warn)
                // A suffix with the last sync time is added only when lastSyncedMs is positive, so
                // with 0 the notice reads alone, and with a real epoch value it becomes the
                // notice, " · ", the label and the formatted time.
                val stamp = if (state.lastSyncedMs > 0)
                    " · " + Strings.t("آخرین همگام‌سازی:", lang) + " " + Formatters.formatEpochMillis(state.lastSyncedMs, lang) else ""
                Text(Strings.t("حالت آفلاین (نمایش آخرین اطلاعات ذخیره‌شده)", lang) + stamp,
                    color = FreightColors.warn, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }

    // Always rendered, even with no visible offers; showPast and stageFilter are passed as
    // MutableState, so changes made inside the section write straight into the caller's state.
    item {
        offersOngoingSection(
            ongoing = ongoing, showPast = showPast, lang = lang, past = past, stageFilter = stageFilter,
        )
    }

    // Notice and error each get their own banner and blank strings add no item, so both can show
    // at once, with the notice above the error.
    if (state.message.isNotBlank()) item { StatusBanner(state.message, isError = false) }
    if (state.error.isNotBlank()) item { StatusBanner(state.error, isError = true) }

    // The empty card stands in for the offer items only; the header, ongoing section and footer
    // still render around it.
    if (visible.isEmpty()) {
        item {
            Card(
                Modifier.fillMaxWidth().padding(vertical = 12.dp),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = FreightColors.surface),
            ) {
                Column(
                    Modifier.padding(24.dp).fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(Strings.t("پیشنهاد جاری وجود ندارد", lang), fontWeight = FontWeight.Bold, fontSize = 16.sp)
                    Spacer(Modifier.height(6.dp))
                    Text(Strings.t("پیشنهادهای جدید به محض ارسال به‌صورت آنی نمایش داده می‌شوند.", lang),
                        color = FreightColors.muted, fontSize = 13.sp)
                }
            }
        }
    }

    // Items are keyed by offer id so each card keeps its state when the list reorders, which means
    // ids in visible must be unique because LazyColumn rejects duplicate keys. Accept forwards the
    // offer to the confirm sheet, as do the close and cancel requests, a request's withdrawal and
    // navigation; reject and withdraw act at once. Uploads park their target first, and the camera
    // gets a new file URI each time, so
    // an earlier photo's URI is never reused.
    items(visible, { it.id }) { offer ->
        OfferCard(
            offer = offer,
            originPoint = state.resolveLocationPoint(offer.details.origin),
            destPoint = state.resolveLocationPoint(offer.details.destination),
            lang = lang, nowMs = nowMs.longValue, busy = state.busy,
            pendingReq = state.pendingRequestByOffer[offer.id],
            trip = state.tripDetails[offer.loadId],
            onAccept = OfferAcceptConfirmAction(offer, sheet),
            onReject = OfferRejectAction(onActOffer, offer),
            onWithdrawOffer = OfferWithdrawAction(onActOffer, offer),
            onRequestClose = OfferRequestCloseAction(offer, sheet),
            onRequestCancel = OfferRequestCancelAction(offer, sheet),
            onOpenRequests = onOpenRequests,
            onWithdrawRequest = OfferWithdrawRequestConfirmAction(sheet),
            onNavigate = { title, subtitle, point -> OfferNavChooserAction(sheet)(title, subtitle.orEmpty(), point) },
            onDial = { phone -> phone?.let(OfferDialPhoneAction(context)) },
            onCopyAddress = { label, address -> OfferCopyTextAction(context, lang)(label.orEmpty(), address.orEmpty()) },
            onRecordMilestone = OfferMilestoneAction(onRecordMilestone, offer),
            onCapturePhoto = OfferCameraUploadAction(offer, context, cameraLauncher, pendingUploadLoadId, pendingUploadKind, pendingUploadNote, pendingCameraUri),
            onPickDocument = OfferFilePickerUploadAction(offer, filePicker, pendingUploadLoadId, pendingUploadKind, pendingUploadNote),
            onOpenDocument = onOpenDocument,
        )
    }

    // The footer is always the last item, after the offers or after the empty card.
    item { Footer() }
}

/*
 * Draws the top of the driver's offers list inside a pull-to-refresh box. The top is a header row
 * with an availability toggle pill, a live-connection badge and a refresh button. All data is read
 * from DriverUiState and every action is passed out through callbacks, so the only local state is
 * in the caller: this row keeps none. The refresh icon calls the same onRefresh as the pull gesture.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun offersHeaderItem(
    onToggleAvailability: () -> Unit,
    state: DriverUiState,
    lang: AppLanguage,
    onRefresh: () -> Unit,
) {
    // The whole header is one lazy item, so it scrolls away with the rest of the list.
    Spacer(Modifier.height(6.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Taps call onToggleAvailability, but the pill is disabled while state.busy is
        // true, so taps during that time do nothing.
        Surface(
            onClick = onToggleAvailability,
            enabled = !state.busy,
            shape = RoundedCornerShape(999.dp),
            color = if (state.available) FreightColors.emeraldTint else FreightColors.surface,
            border = BorderStroke(1.dp, if (state.available) FreightColors.emerald else FreightColors.line),
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The dot colour, the pill fill, its border and the label colour all
                // branch on state.available, so every part shows the same availability
                // state.
                Box(
                    modifier = Modifier
                        .size(9.dp)
                        .clip(CircleShape)
                        .background(Color(if (state.available) 0xFF12A150 else 0xFF9AAEA5)),
                )
                // One of two keys is picked by state.available and translated through
                // Strings.t for the current lang.
                Text(
                    Strings.t(if (state.available) "آماده دریافت بار" else "دریافت پیشنهاد خاموش", lang),
                    color = if (state.available) FreightColors.emeraldDark else FreightColors.ink,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The badge needs both an SSE connection and no offline mode. An open stream
            // while in offline mode shows no badge.
            if (state.sseConnected && !state.offlineMode) {
                Surface(
                    shape = RoundedCornerShape(999.dp),
                    color = FreightColors.emeraldTint,
                ) {
                    Text(
                        text = "● " + Strings.t("اتصال زنده", lang),
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        color = FreightColors.emeraldDark,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            // This calls the same onRefresh as the pull gesture and is not disabled by
            // state.busy.
            IconButton(onClick = onRefresh) { Icon(Icons.Default.Refresh, Strings.t("تازه‌سازی", lang), tint = FreightColors.emerald) }
        }
    }
}

/*
 * The ongoing/past tab chips and, on the ongoing tab, the stage filter chips of the offers list.
 * Both selections are the caller's state holders, so a tap changes what the caller lists.
 */
@Composable
private fun offersOngoingSection(
    ongoing: List<Offer>,
    showPast: MutableState<Boolean>,
    lang: AppLanguage,
    past: List<Offer>,
    stageFilter: MutableState<String>,
) {
    var showPast by showPast
    var stageFilter by stageFilter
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

/*
 * Renders the body of the offers bottom sheet by switching on the current OfferSheet variant: an
 * acceptance confirmation, a free-text close or cancel request, a withdraw confirmation, or a
 * chooser of three navigation apps. Every action button hands its work to a top-level helper,
 * together with sheetState (the hoisted MutableState<OfferSheet?>) and either one of the caller's
 * callbacks or the Android Context. Every dismiss button calls setSheet with null. The only state
 * the composable keeps itself is the request reason typed into the text field.
 */
// Content of the offers bottom sheet, one branch per sheet state.
@Composable
fun ColumnScope.offersSheetContent(
    current: OfferSheet,
    lang: AppLanguage,
    onActOffer: (String, String) -> Unit,
    sheetState: MutableState<OfferSheet?>,
    onCreateRequest: (String, String, String) -> Unit,
    onWithdrawRequest: (String) -> Unit,
    context: Context
) {
    // Each branch reads fields of its own variant through Kotlin's smart cast of current, such as
    // kind in RequestDialog or title and subtitle in NavChooser.
    when (current) {
            is OfferSheet.AcceptConfirm -> Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The confirm button passes onActOffer, this AcceptConfirm and sheetState to
                // actOffer instead of calling onActOffer directly here.
                Text(Strings.t("پذیرش شرایط بار", lang), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(8.dp))
                Text(Strings.t("شرایط بار را می\u200cپذیرید؟ تخصیص پس از تأیید شرکت قطعی می\u200cشود.", lang), color = FreightColors.muted)
                Spacer(Modifier.height(16.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Weight 1f on both buttons splits the row width equally after the 10 dp
                    // spacing. Dismissing passes null as the new sheet value.
                    OutlinedButton(onClick = { setSheet(sheetState, null) }, modifier = Modifier.weight(1f).height(48.dp)) {
                        Text(Strings.t("انصراف", lang))
                    }
                    Button(onClick = { actOffer(onActOffer, current, sheetState) }, modifier = Modifier.weight(1f).height(48.dp)) {
                        Text(Strings.t("تأیید", lang), fontWeight = FontWeight.Bold)
                    }
                }
                Spacer(Modifier.height(20.dp))
            }
            is OfferSheet.RequestDialog -> {
                // The typed reason is held in remembered state inside this branch, so it survives
                // recomposition while the dialog stays open and starts empty when the branch
                // enters composition again.
                val reason = remember { mutableStateOf("") }

                Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // Only kind "close" picks the finish-request title; any other kind, including
                    // "cancel", gets the cancel-request title.
                    val title = if (current.kind == "close") "درخواست اتمام" else "درخواست لغو"
                    Text(Strings.t(title, lang), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                    Spacer(Modifier.height(10.dp))
                    OutlinedTextField(
                        value = reason.value,
                        onValueChange = { reason.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(Strings.t("علت درخواست", lang)) },
                        minLines = 3,
                        shape = RoundedCornerShape(12.dp)
                    )
                    Spacer(Modifier.height(16.dp))
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        OutlinedButton(onClick = { setSheet(sheetState, null) }, modifier = Modifier.weight(1f).height(48.dp)) {
                            Text(Strings.t("انصراف", lang))
                        }
                        // The confirm button stays disabled until the trimmed reason has at least
                        // three characters. For example, "  ab " trims to "ab" (2 characters) and
                        // stays disabled, while "abc" enables it.
                        val enabled = reason.value.trim().length >= 3
                        // A cancel request is drawn in the danger color; every other kind uses the
                        // theme's default button colors.
                        val colors = if (current.kind == "cancel") ButtonDefaults.buttonColors(containerColor = FreightColors.danger) else ButtonDefaults.buttonColors()
                        // createRequest is given the reason state object itself, not a snapshot of
                        // its string, along with the callback, this RequestDialog and sheetState.
                        Button(
                            onClick = { createRequest(onCreateRequest, current, sheetState, reason) },
                            modifier = Modifier.weight(1f).height(48.dp),
                            enabled = enabled,
                            colors = colors
                        ) { Text(Strings.t("تأیید", lang), fontWeight = FontWeight.Bold) }
                    }
                    Spacer(Modifier.height(20.dp))
                }
            }
            is OfferSheet.WithdrawRequestConfirm -> Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // On the withdraw confirmation, the confirm button is drawn in the danger color
                // and passes onWithdrawRequest, this variant and sheetState to withdrawRequest.
                Text(Strings.t("انصراف از درخواست", lang), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(8.dp))
                Text(Strings.t("آیا از این درخواست انصراف می\u200cدهید؟", lang), color = FreightColors.muted)
                Spacer(Modifier.height(16.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    OutlinedButton(onClick = { setSheet(sheetState, null) }, modifier = Modifier.weight(1f).height(48.dp)) {
                        Text(Strings.t("انصراف", lang))
                    }
                    Button(
                        onClick = { withdrawRequest(onWithdrawRequest, current, sheetState) },
                        modifier = Modifier.weight(1f).height(48.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = FreightColors.danger)
                    ) {
                        Text(Strings.t("تأیید", lang), fontWeight = FontWeight.Bold)
                    }
                }
                Spacer(Modifier.height(20.dp))
            }
            is OfferSheet.NavChooser -> Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                // The heading joins the translated label and current.title with a middle dot. The
                // title and the subtitle below it are shown as given, without going through
                // Strings.t.
                Text(Strings.t("انتخاب مسیریاب", lang) + " · " + current.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                Text(current.subtitle, color = FreightColors.muted, fontSize = 13.sp)
                // Each of the three full-width buttons calls its own helper with the Android
                // Context, this NavChooser and sheetState. The buttons differ only in color, label
                // and helper.
                Button(
                    onClick = { openNeshan(context, current, sheetState) },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = FreightColors.neshanBlue)
                ) {
                    // The icon has no content description because the text label beside it already
                    // names the button.
                    Icon(Icons.Default.Navigation, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text(Strings.t("مسیریاب نشان", lang), fontWeight = FontWeight.Bold)
                }
                Button(
                    onClick = { openBalad(context, current, sheetState) },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = FreightColors.baladTeal)
                ) {
                    Icon(Icons.Default.Navigation, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text(Strings.t("نقشه و مسیریاب بلد", lang), fontWeight = FontWeight.Bold)
                }
                Button(
                    onClick = { openGoogleMaps(context, current, sheetState) },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = FreightColors.googleSlate)
                ) {
                    Icon(Icons.Default.Navigation, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text(Strings.t("گوگل مپ", lang), fontWeight = FontWeight.Bold)
                }
                // The outlined close button passes null as the new sheet value, like the dismiss
                // buttons in the other branches.
                OutlinedButton(
                    onClick = { setSheet(sheetState, null) },
                    modifier = Modifier.fillMaxWidth().height(46.dp)
                ) { Text(Strings.t("بستن", lang)) }
                // Because this Column uses spacedBy(10.dp), that gap is added before this spacer,
                // leaving 26 dp under the close button.
                Spacer(Modifier.height(16.dp))
            }
        }
}

// Sheet helpers: each hands its work to the caller's callback or to another app, then closes the
// sheet.
// Its JVM name keeps clear of the setter of the sheet accessor above.
@JvmName("setSheetState")
private fun setSheet(sheetState: MutableState<OfferSheet?>, sheet: OfferSheet?) {
    sheetState.value = sheet
}

private fun actOffer(onActOffer: (String, String) -> Unit, current: OfferSheet.AcceptConfirm, sheetState: MutableState<OfferSheet?>) {
    onActOffer(current.offer.id, "accept")
    setSheet(sheetState, null)
}

private fun createRequest(onCreateRequest: (String, String, String) -> Unit, current: OfferSheet.RequestDialog, sheetState: MutableState<OfferSheet?>, reason: MutableState<String>) {
    onCreateRequest(current.offer.id, current.kind, reason.value.trim())
    setSheet(sheetState, null)
}

private fun withdrawRequest(onWithdrawRequest: (String) -> Unit, current: OfferSheet.WithdrawRequestConfirm, sheetState: MutableState<OfferSheet?>) {
    onWithdrawRequest(current.req.id)
    setSheet(sheetState, null)
}

// Opens the link in the given navigation app; without that app, in whichever app takes the link.
private fun openNavLink(context: Context, link: String, appPackage: String, sheetState: MutableState<OfferSheet?>) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
    try {
        context.startActivity(Intent(intent).setPackage(appPackage))
    } catch (_: ActivityNotFoundException) {
        // With no app at all for the link, the chooser just closes.
        runCatching { context.startActivity(intent) }
    }
    setSheet(sheetState, null)
}

private fun openNeshan(context: Context, current: OfferSheet.NavChooser, sheetState: MutableState<OfferSheet?>) =
    openNavLink(context, NavigationUrls.geoUri(current.point), NavigationUrls.NESHAN_PACKAGE, sheetState)

private fun openBalad(context: Context, current: OfferSheet.NavChooser, sheetState: MutableState<OfferSheet?>) =
    openNavLink(context, NavigationUrls.geoUri(current.point), NavigationUrls.BALAD_PACKAGE, sheetState)

private fun openGoogleMaps(context: Context, current: OfferSheet.NavChooser, sheetState: MutableState<OfferSheet?>) =
    openNavLink(context, NavigationUrls.googleMapsDirections(current.point), NavigationUrls.GOOGLE_MAPS_PACKAGE, sheetState)

/*
 * Renders one freight offer as a bordered card. It works out the deadline, the direction arrow and
 * the international flag from the offer and the language, and it holds the card's editable state.
 * All of that, together with every action callback, is handed to offerCardContent. The countdown
 * depends on the nowMs the caller supplies, so it moves only when the caller recomposes the card
 * with a new time.
 */
/** One offer card: the full load description + accept/reject and the request flows. */
@Composable
private fun OfferCard(
    offer: Offer,
    originPoint: Point?,
    destPoint: Point?,
    lang: AppLanguage,
    nowMs: Long,
    busy: Boolean,
    pendingReq: AssignmentRequest?,
    trip: TripDetailState?,
    onAccept: () -> Unit,
    onReject: () -> Unit,
    onWithdrawOffer: () -> Unit,
    onRequestClose: () -> Unit,
    onRequestCancel: () -> Unit,
    onOpenRequests: () -> Unit,
    onWithdrawRequest: (AssignmentRequest) -> Unit,
    onNavigate: (String, String?, Point) -> Unit,
    onDial: (String?) -> Unit,
    onCopyAddress: (String?, String?) -> Unit,
    onRecordMilestone: (String, String) -> Unit,
    onCapturePhoto: (String, String) -> Unit,
    onPickDocument: (String, String) -> Unit,
    onOpenDocument: (LoadDocument) -> Unit,
) {
    val d = offer.details
    // An "offered" load counts down to expiresAt, while an "accepted" one counts down to
    // reviewExpiresAt. Any other status gives null, so the card has no deadline.
    val expiry = when (offer.status) {
        "offered" -> offer.expiresAt
        "accepted" -> offer.reviewExpiresAt
        else -> null
    }
    val remaining = ClockSync.remainingSeconds(expiry, nowMs)
    // The arrow follows reading direction, so the route reads origin-to-destination in
    // right-to-left languages too.
    val arrow = if (lang.isRtl) "←" else "→"
    // A trip is international unless both ends have country "IR". For example, IR to IR gives
    // false and IR to TR gives true.
    val intl = !(d.origin.country == "IR" && d.destination.country == "IR")
    // Card state is reset whenever a different offer is shown; details start open for fresh offers.
    val id = offer.id
    // Status is read only when the state is created for this id, so a status change on the same
    // offer leaves the details open or closed as they were.
    val detailsExpanded = remember(id) {
        mutableStateOf(offer.status == "offered")
    }
    val stageNote = remember(id) { mutableStateOf("") }
    // Each new offer starts with "pod" as the chosen document kind.
    val selectedDocKind = remember(id) { mutableStateOf("pod") }
    val docNote = remember(id) { mutableStateOf("") }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = FreightColors.surface),
        border = BorderStroke(1.dp, FreightColors.line),
    ) {
        // The MutableState holders are passed by reference, so edits made inside the content
        // survive this card's recomposition.
        offerCardContent(
            offer = offer,
            originPoint = originPoint,
            destPoint = destPoint,
            d = d,
            lang = lang,
            remaining = remaining,
            pendingReq = pendingReq,
            stageNote = stageNote,
            busy = busy,
            onRecordMilestone = onRecordMilestone,
            trip = trip,
            intl = intl,
            docNote = docNote,
            arrow = arrow,
            detailsExpanded = detailsExpanded,
            onCopyAddress = onCopyAddress,
            onDial = onDial,
            onNavigate = { _, label, point -> onNavigate(label, null, point) },
            onOpenDocument = onOpenDocument,
            selectedDocKind = selectedDocKind,
            onCapturePhoto = onCapturePhoto,
            onPickDocument = onPickDocument,
            onAccept = onAccept,
            onReject = onReject,
            onWithdrawOffer = onWithdrawOffer,
            onOpenRequests = onOpenRequests,
            onWithdrawRequest = onWithdrawRequest,
            onRequestClose = onRequestClose,
            onRequestCancel = onRequestCancel,
        )
    }
}

val ACTIVE_TRACKING_STATUSES = listOf("pickup_arrived", "loading_started", "in_transit", "unloading_started")

/*
 * Holds the lookup tables and small row composables for a driver's offers screen. CHIP_LABELS
 * pairs display labels with field keys, and STAGE_OPTIONS pairs stage codes with labels.
 * NEXT_STAGE chains each stage to the following stage code, a status string and a label, ending at
 * DOCS_SUBMITTED. navUri turns a Point into a coordinate-only geo: URI. DetailRow and
 * AddressCopyRow lay out label/value text using FreightColors.
 */

/**
 * A list of pairs rather than a map, so entries keep this exact order and the same key could
 * appear twice.
 */
private val CHIP_LABELS = listOf(
    "الحمل" to "sn",
    "فرستنده" to "shipper",
    "گیرنده" to "receiver",
    "مبدأ" to "from",
    "مقصد" to "to",
    "تماس فرستنده" to "shipperPhone",
    "تماس دریافت کننده" to "receiverPhone",
    "شرکت برای دیسباچ" to "forDispatch",
    "مبلغ" to "amount",
    "وضعیت" to "status",
    "پی ای دی فعلی" to "pedProvince",
)

/**
 * Stage codes are matched exactly, so "in_transit" stays lowercase to match the keys of NEXT_STAGE
 * and CONFIRMED_STAGES.
 */
private val STAGE_OPTIONS = listOf(
    "PICKED_UP" to "بارگیری",
    "in_transit" to "حرکت",
    "DELIVERED" to "تخلیه",
    "POD_SUBMITTED" to "ارسال POD",
    "BOL_SUBMITTED" to "ارسال BOL",
    "DOCS_SUBMITTED" to "ارسال مدارک",
)

/**
 * The first three codes of STAGE_OPTIONS.
 */
private val CONFIRMED_STAGES = setOf("PICKED_UP", "in_transit", "DELIVERED")

/** Sequential pipeline `stage → status`; each submitted document maps to `submitted_unverified`. */
private val NEXT_STAGE = mapOf(
    "PICKED_UP" to Triple("in_transit", "In_Transit", "تأیید حرکت بار"),
    "in_transit" to Triple("DELIVERED", "Delivered", "تأیید تخلیه و تحویل بار"),
    "DELIVERED" to Triple("POD_SUBMITTED", "submitted_unverified", "گزارش ثبت مدارک تحویل"),
    "POD_SUBMITTED" to Triple("BOL_SUBMITTED", "submitted_unverified", "گزارش ثبت قبض باراندازی"),
    "BOL_SUBMITTED" to Triple("DOCS_SUBMITTED", "submitted_unverified", "گزارش ثبت سایر مدارک"),
)

/**
 * DELIVERED and every stage after it in NEXT_STAGE.
 */
private val PACKET_UPLOADED_STAGES = setOf("DELIVERED", "POD_SUBMITTED", "BOL_SUBMITTED", "DOCS_SUBMITTED")

private val DOC_KINDS = listOf("POD", "BOL", "OTHER")

/**
 * Locale.US keeps a dot as the decimal separator on any device locale; six places turn 35.7 into
 * "35.700000".
 */
private fun Double.fmtCoord(): String = String.format(Locale.US, "%.6f", this)

/**
 * Builds a geo: URI with an actual point (never an address string).
 */
private fun navUri(point: Point): Uri =
    Uri.parse("geo:0,0?q=${point.lat.fmtCoord()},${point.lng.fmtCoord()}")

@Composable
private fun DetailRow(label: String, value: String) {
    // Top alignment keeps the label beside the first line when a long value wraps.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        Text(label, color = FreightColors.ink, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Text(value, color = FreightColors.muted, fontSize = 12.sp)
    }
}

/*
 * Draws a status text on a tinted rounded surface in two forms. StatusPill picks its colour pair
 * from a status string, and StatusBanner picks its pair from an error flag and spans the full
 * width.
 */

// The small status pill and the status banner composables, which draw a status
// text on a tinted surface.
@Composable
private fun StatusPill(text: String, status: String) {
    // Maps the status to a background and text colour pair; an unrecognised or empty status falls
    // to the fixed pair in the else branch. For example, "accepted" gives the warn tint with warn
    // text.
    val (bg, fg) = when (status) {
        "company_approved" -> FreightColors.emeraldTint to FreightColors.emeraldDark
        "offered" -> FreightColors.emeraldTint to FreightColors.emeraldDark
        "driver_rejected", "cancelled" -> FreightColors.dangerTint to FreightColors.danger
        "accepted" -> FreightColors.warnTint to FreightColors.warn
        else -> Color(0xFFEDF0EC) to Color(0xFF43524B)
    }
    // A 999.dp radius is larger than half the pill's height, so both ends become fully round.
    Surface(shape = RoundedCornerShape(999.dp), color = bg) {
        // Shows the caller's text, not the status key; the status only chooses colours.
        Text(
            text,
            Modifier.padding(horizontal = 9.dp, vertical = 4.dp),
            color = fg, fontSize = 11.sp, fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
fun StatusBanner(text: String, isError: Boolean) {
    // The same isError flag picks both the surface and the text colour, so they never mismatch.
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = if (isError) FreightColors.dangerTint else FreightColors.emeraldTint,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(
            text,
            Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            color = if (isError) FreightColors.danger else FreightColors.emeraldDark,
            fontSize = 13.sp, fontWeight = FontWeight.Medium,
        )
    }
}

/** Space under the last item, so the end of the list can scroll clear of the bottom edge. */
@Composable
private fun Footer() {
    Spacer(Modifier.height(24.dp))
}
