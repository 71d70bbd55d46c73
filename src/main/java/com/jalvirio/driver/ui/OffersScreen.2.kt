/*
 * Renders the driver's loads screen as a pull-to-refresh list with a today summary on top, then
 * either upcoming pickups or ongoing/past load tabs, and a bottom sheet with details for whichever
 * card was tapped. Cards and the summary never launch pickers themselves: they hand a load id,
 * document kind and note back here, which are parked in remembered state before a file or camera
 * launcher starts, and the launcher result then forwards everything to onUploadDocument. A
 * one-second ticker feeds nowMs to every card so countdowns advance without new data. A
 * targetOfferId from state switches the tab, scrolls to that load and is then cleared.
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

/**
 * Selection for the bottom sheet; at most one of offer or upcoming is set by this screen, and with
 * both null the title falls back to the translated "Upcoming pickups".
 */
private data class OfferSheet(
    val offer: Offer? = null,
    val upcoming: UpcomingPickup? = null
)

/**
 * Each end falls back through two fields before a fixed text, so a blank pickupAddress and blank
 * source yields "Origin unavailable".
 */
private fun Offer.routeText(): String {
    val origin = pickupAddress.ifBlank { source }.ifBlank { "Origin unavailable" }
    val destination = dropoffAddress.ifBlank { destinationGoogle }.ifBlank { "Destination unavailable" }
    return "$origin -> $destination"
}

/**
 * The when order matters: an open request overrides any status, and the two Assigned branches
 * split on whether the pickup time parses and isPastAt() returns false, so an Assigned load with a
 * blank or past pickup date falls through to "Create request".
 */
private fun Offer.loadActionLabel(language: AppLanguage): String {
    val status = OfferStatus.from(status)
    return when {
        pendingRequest -> "Request sent"
        status == OfferStatus.Pending -> "Pending DP review"
        status == OfferStatus.Assigned && pickupDate.isNotBlank() &&
            !pickupDate.toRequestInstantOrNull().isPastAt() -> "View load"
        status == OfferStatus.Assigned -> "Create request"
        status == OfferStatus.Cancelled -> "Load cancelled"
        status == OfferStatus.Completed -> "Completed"
        status == OfferStatus.Available -> "Create request"
        status == OfferStatus.Rejected -> "View load"
        else -> status.title(language)
    }
}

/**
 * Blank and "-" parts are dropped and case-insensitive duplicates collapse, so ("Flatbed",
 * "flatbed") gives "Flatbed", ("Van", "2t") gives "Van | 2t", and two blanks give the translated
 * "-".
 */
private fun formatVehicleText(language: AppLanguage, type: String, weight: String): String {
    val values = listOf(type, weight).filter { it.isNotBlank() && it != "-" }.distinctBy { it.lowercase() }
    return values.joinToString(" | ").ifBlank { t(language, "-") }
}

/**
 * True only when the text parses through toRequestInstantOrNull.
 */
private fun hasRequestTime(value: String): Boolean = value.toRequestInstantOrNull() != null

/**
 * Same fallbacks as the sheet header: load number, else the offer id.
 */
private fun OfferSheet.title(language: AppLanguage): String = when {
    offer != null -> offer.loadNumber.ifBlank { offer.id }
    upcoming != null -> "Pickup at"
    else -> t(language, "Upcoming pickups")
}

/**
 * An unparseable start date falls back to today, and the first character of availableDays is
 * parsed as the day count, so a value starting with "3" gives start plus three days as an ISO date
 * string.
 */
private fun FuturePickupSpec.defaultEndDate(): String {
    val startDate = startDate.toLocalDateOrNull() ?: LocalDate.now()
    return startDate.plusDays(availableDays.take(1).toLong()).toString()
}

private val OnTimePurple = Color(0xFF6F5BFF)

/**
 * Several roles share one colour: CreateRequest and Dispatched both use accent, Waiting and
 * Cancelled both use warning.
 */
private object OfferPalette {
    val CreateRequest = FreightColors.accent
    val Dispatched = FreightColors.accent
    val Delivered = FreightColors.success
    val Rejected = FreightColors.danger
    val OnTime = OnTimePurple
    val Waiting = FreightColors.warning
    val Cancelled = FreightColors.warning
}

/**
 * Ready, Delivered and Closed return fixed English text rather than going through t, so they do
 * not change with language.
 */
private fun OfferStatus.title(language: AppLanguage): String = when (this) {
    OfferStatus.Available -> t(language, "Available")
    OfferStatus.Pending -> t(language, "Pending")
    OfferStatus.Assigned -> t(language, "Assigned")
    OfferStatus.Ready -> "Ready"
    OfferStatus.Rejected -> t(language, "Rejected")
    OfferStatus.AtPickup -> t(language, "At pickup")
    OfferStatus.PickedUp -> t(language, "Picked up")
    OfferStatus.EnRouteToDrop -> t(language, "En route to drop")
    OfferStatus.EnRoute, OfferStatus.IssueReported -> t(language, "Active load")
    OfferStatus.AtDelivery -> t(language, "At delivery")
    OfferStatus.Completed -> t(language, "Completed")
    OfferStatus.Cancelled -> t(language, "Cancelled")
    OfferStatus.Delivered -> "Delivered"
    OfferStatus.Closed -> "Closed"
}

/**
 * The key strips a "past-" prefix in any case from the id, so "PAST-42" becomes "42"; if nothing
 * is left, the trimmed status is used instead.
 */
private fun Offer.pastReason(language: AppLanguage): String? {
    val key = id.replace("past-", "", ignoreCase = true).trim().ifBlank { status.trim() }
    return driverPastLoadReason(language, key)
}

/**
 * Pickup zone wins, then dropoff zone; a blank or unknown zone id makes ZoneId.of throw and the
 * result becomes UTC.
 */
private fun Offer.displayTimezone(): ZoneId = runCatching {
    ZoneId.of(pickupTimezone.ifBlank { dropoffTimezone })
}.getOrElse { ZoneOffset.UTC }

/**
 * A null instant shows "-"; if formatting in the offer's zone throws, the same English pattern is
 * retried in UTC.
 */
private fun Instant?.formatPickupLocal(offer: Offer): String {
    if (this == null) return "-"
    return runCatching {
        DateTimeFormatter
            .ofPattern("EEE, dd MMM, hh:mm a zzz", Locale.ENGLISH)
            .withZone(offer.displayTimezone())
            .format(this)
    }.getOrElse {
        DateTimeFormatter
            .ofPattern("EEE, dd MMM, hh:mm a zzz", Locale.ENGLISH)
            .withZone(ZoneOffset.UTC)
            .format(this)
    }
}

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
    var pendingUploadLoadId by remember { mutableStateOf<String?>(null) }
    var pendingUploadKind by remember { mutableStateOf("pod") }
    var pendingUploadNote by remember { mutableStateOf("") }
    var pendingCameraUri by remember { mutableStateOf<Uri?>(null) }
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
    val ongoing = state.offers.filter { it.isOngoing }
    val past = state.offers.filter { !it.isOngoing }
    val visible = if (showPast) past
        else ongoing.let { list -> if (stageFilter == "all") list else list.filter { it.status == stageFilter } }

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
                // The offset of 2 adds the summary item and the tab-row item that sit at the top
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
        val upcoming = state.upcomingPickups
        // Upcoming mode needs both the mode flag and at least one pickup; with an empty list the
        // screen falls back to the load tabs.
        val isUpcomingMode = state.listMode == DriverListMode.UpcomingPickups && upcoming.isNotEmpty()
        // Only this offer's deadline can open the sheet from the summary through onClearDeadline.
        val activeMilestoneOffer = ongoing.nextMilestoneActiveOffer()
        val activeDeadlineText = activeMilestoneOffer?.let { activeNextMilestoneStatus(language, nowMs, it) }
        // Takes the last three ids newest-first, so [a, b, c, d] becomes [d, c, b]; ids with no
        // matching offer are dropped by mapNotNull.
        val recentTodayOfferIds = state.todayOfferIds.takeLast(3).reversed()
        val recentTodayOffers = recentTodayOfferIds.mapNotNull { id -> state.offers.firstOrNull { it.id == id } }
        // Totals cover every today id, not only the three shown, and keep the order of
        // state.offers.
        val todayOffers = state.offers.filter { state.todayOfferIds.contains(it.id) }
        val todayTotals = calculateTodayTotals(todayOffers)
        val loadTabTitle = "On Going Loads (${ongoing.size})"
        val pastTabTitle = "Past Loads (${past.size})"

        LazyColumn(
            state = listState,
            contentPadding = PaddingValues(start = 18.dp, top = 18.dp, end = 18.dp, bottom = 118.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The summary routes uploads through the same pending-state handoff as the load cards,
            // with a file picker accepting any MIME type.
            item {
                TodayLoadsSummary(
                    language = language,
                    recentOffers = recentTodayOffers,
                    totals = todayTotals,
                    onActOffer = onActOffer,
                    onOpenRequests = onOpenRequests,
                    context = context,
                    onRecordMilestone = onRecordMilestone,
                    onUploadDocument = { loadId, kind, note ->
                        pendingUploadLoadId = loadId
                        pendingUploadKind = kind
                        pendingUploadNote = note
                        pendingCameraUri = null
                        filePicker.launch("*/*")
                    },
                    onCaptureDocument = { loadId, kind, note, uri ->
                        pendingUploadLoadId = loadId
                        pendingUploadKind = kind
                        pendingUploadNote = note
                        pendingCameraUri = uri
                        cameraLauncher.launch(uri)
                    },
                    onOpenDocument = onOpenDocument,
                    nowMs = nowMs,
                    onClearDeadline = { offerId ->
                        if (activeMilestoneOffer?.id == offerId && activeDeadlineText != null) {
                            sheet = OfferSheet(activeMilestoneOffer)
                        }
                    }
                )
            }

            item {
                if (isUpcomingMode) {
                    UpcomingSubHeader(
                        language = language,
                        upcoming = upcoming,
                        pickupsText = "${language.tr("Upcoming pickups")} (${upcoming.size})",
                        onOpenUpcomingPickup = { pickup ->
                            sheet = OfferSheet(upcoming = pickup)
                        }
                    )
                } else {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(FreightColors.soft, RoundedCornerShape(26.dp))
                            .padding(5.dp),
                        horizontalArrangement = Arrangement.spacedBy(5.dp)
                    ) {
                        // Returning to ongoing always resets the stage filter; switching to past
                        // leaves it, but it has no effect there.
                        LoadsTabButton(loadTabTitle, !showPast) { showPast = false; stageFilter = "all" }
                        LoadsTabButton(pastTabTitle, showPast) { showPast = true }
                    }
                }
            }

            if (isUpcomingMode) {
                // Lazy list keys must be unique, so duplicate pickup or offer ids would fail here
                // and in the lists below.
                items(upcoming, key = { it.id }) { pickup ->
                    UpcomingPickupCard(language = language, item = pickup, context = context) {
                        sheet = OfferSheet(upcoming = pickup)
                    }
                }
            } else if (!showPast) {
                item {
                    // The strip receives the unfiltered ongoing list so every stage stays
                    // selectable while one is active.
                    LoadStageFilterStrip(ongoing = ongoing, selected = stageFilter) { stageFilter = it }
                }
                // An empty list can come from no ongoing loads or from a filter that matches none;
                // both show the same message.
                if (visible.isEmpty()) {
                    item { EmptyState(language, "No ongoing loads") }
                } else {
                    items(visible, key = { it.id }) { offer ->
                        LoadCard(
                            language = language,
                            offer = offer,
                            context = context,
                            nowMs = nowMs,
                            onTap = { sheet = OfferSheet(offer) },
                            onRecordMilestone = onRecordMilestone,
                            onUploadDocument = { loadId, kind, note ->
                                pendingUploadLoadId = loadId
                                pendingUploadKind = kind
                                pendingUploadNote = note
                                pendingCameraUri = null
                                filePicker.launch("*/*")
                            },
                            onCaptureDocument = { loadId, kind, note, uri ->
                                pendingUploadLoadId = loadId
                                pendingUploadKind = kind
                                pendingUploadNote = note
                                pendingCameraUri = uri
                                cameraLauncher.launch(uri)
                            },
                            onOpenDocument = onOpenDocument
                        )
                    }
                }
            } else {
                // Past cards get the same milestone and upload callbacks as ongoing ones, so
                // behaviour for finished loads depends on LoadCard.
                if (visible.isEmpty()) {
                    item { EmptyState(language, "No completed or closed loads yet") }
                } else {
                    items(visible, key = { it.id }) { offer ->
                        LoadCard(
                            language = language,
                            offer = offer,
                            context = context,
                            nowMs = nowMs,
                            onTap = { sheet = OfferSheet(offer) },
                            onRecordMilestone = onRecordMilestone,
                            onUploadDocument = { loadId, kind, note ->
                                pendingUploadLoadId = loadId
                                pendingUploadKind = kind
                                pendingUploadNote = note
                                pendingCameraUri = null
                                filePicker.launch("*/*")
                            },
                            onCaptureDocument = { loadId, kind, note, uri ->
                                pendingUploadLoadId = loadId
                                pendingUploadKind = kind
                                pendingUploadNote = note
                                pendingCameraUri = uri
                                cameraLauncher.launch(uri)
                            },
                            onOpenDocument = onOpenDocument
                        )
                    }
                }
            }
        }
    }

    // The sheet shows offer fields when an offer is selected and pickup fields when an upcoming
    // pickup is selected.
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
                Text(
                    text = when {
                        currentSheet.offer != null -> currentSheet.offer.loadNumber.ifBlank { currentSheet.offer.id }
                        currentSheet.upcoming != null -> "Pickup at"
                        else -> language.tr("Upcoming pickups")
                    },
                    color = FreightColors.text,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Black
                )
                // Offer route is preferred; with neither set, the line is empty.
                Text(
                    text = currentSheet.offer?.routeText() ?: currentSheet.upcoming?.routeText().orEmpty(),
                    color = FreightColors.muted,
                    fontSize = 14.sp
                )
                // With no offer selected, the status reads the translated "Pending".
                Text("${language.tr("Status")}: ${currentSheet.offer?.status?.let { OfferStatus.from(it).title(language) } ?: language.tr("Pending")}", fontWeight = FontWeight.Bold)
                // Upcoming pickups carry no load type here, so they always show "-".
                Text("${language.tr("Load type")}: ${currentSheet.offer?.loadType?.ifBlank { "-" } ?: "-"}")
                Text("${language.tr("Vehicle")}: ${currentSheet.offer?.let { formatVehicleText(language, it.dispatchTruckType, it.dispatchTruckWeight) } ?: currentSheet.upcoming?.let { formatVehicleText(language, it.dispatchTruckType, it.dispatchTruckWeight) } ?: "-"}")
                val upcoming = currentSheet.upcoming
                if (upcoming != null) {
                    Text("${language.tr("Vehicle")}: ${formatVehicleText(language, upcoming.dispatchTruckType, upcoming.dispatchTruckWeight)}")
                    Text("${language.tr("Access")}: ${upcoming.accessSummary(language)}")
                    Text("${language.tr("Pickup")}: ${upcoming.pickup.ifBlank { upcoming.origin }}")
                    Text("${language.tr("Destination")}: ${upcoming.destination.ifBlank { upcoming.dropoffAddress }.ifBlank { "-" }}")
                }
                // The terms block appears only when driverPastLoadReason returns text for this
                // offer's key.
                val offer = currentSheet.offer
                if (offer != null) {
                    if (offer.pastReason(language) != null) {
                        Surface(color = Color.White, shape = RoundedCornerShape(22.dp)) {
                            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                                Text(
                                    text = language.tr(pastLoadTermsTitle(offer.status)),
                                    color = FreightColors.text,
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.Black
                                )
                                offer.pastReason(language)?.let { text(it, FreightColors.muted, 14) }
                            }
                        }
                    }
                }
                // The raw status string must equal the enum name exactly, and an open request
                // hides the button so a second request cannot be created from here.
                if (offer?.status == OfferStatus.Available.name && !offer.pendingRequest) {
                    Button(onClick = {
                        val currentOffer = currentSheet.offer
                        if (currentOffer != null) {
                            // The request is sent with a fixed message and "-" as its third
                            // argument, and the sheet closes whether or not the offer is still
                            // set.
                            onCreateRequest(currentOffer.id, "Pickup is available for me", "-")
                        }
                        sheet = null
                    }) { Text(language.tr("Create request")) }
                }
                if (offer?.pendingRequest == true) {
                    // requestId is passed only when present; the sheet closes either way.
                    OutlinedButton(onClick = { currentSheet.offer?.requestId?.let(onWithdrawRequest); sheet = null }) { Text(language.tr("Withdraw request")) }
                }
                // Upcoming pickups use an "origin to destination" text as the destination query;
                // offers use source, then destinationGoogle, then a fixed fallback, and the intent
                // is pinned to the maps app package with a traffic layer parameter.
                TextButton(onClick = { val target = when {
                    currentSheet.upcoming != null -> "${currentSheet.upcoming.origin.ifBlank { currentSheet.upcoming.pickup }} to ${currentSheet.upcoming.destination.ifBlank { currentSheet.upcoming.dropoffAddress }}"
                    else -> currentSheet.offer?.source?.ifBlank { currentSheet.offer.destinationGoogle.ifBlank { "depot,example" } } ?: "depot,example"
                }
                    val uri = "https://www.google.com/maps/dir/".toUri().buildUpon()
                        .appendQueryParameter("layer", "traffic")
                        .appendQueryParameter("destination", target).build()
                    context.startActivity(Intent(Intent.ACTION_VIEW, uri).setPackage("com.google.android.apps.maps")) }) { Text(language.tr("Open Google Maps current location")) }
            }
        }
    }
}
