/*
 * Fills a LazyColumn with the driver's offers screen in a fixed order: header, offline notice,
 * ongoing section, status banners, an empty-state card, one card per visible offer, then the
 * footer. The data comes from DriverUiState and from offer lists the caller has already split.
 * Each card's actions are bound to its own offer and forwarded to the caller's callbacks. Before
 * the camera or file picker starts, the upload target (load id, kind, note) is written into
 * MutableState holders the caller owns, so it outlives this content and can be read once the
 * launch returns.
 */
package com.jalvirio.driver.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalvirio.driver.core.AppLanguage
import com.jalvirio.driver.core.Formatters
import com.jalvirio.driver.core.Strings
import com.jalvirio.driver.data.Offer

// LazyColumn content of the offers list: the header, offline notice, status banners,
// the empty state, the offer items and the footer.
private fun LazyListScope.offersListContent(
    state: DriverUiState,
    visible: List<Offer>,
    onToggleAvailability: () -> Unit,
    lang: AppLanguage,
    onRefresh: () -> Unit,
    ongoing: List<Offer>,
    showPast: MutableState<Boolean>,
    past: List<Offer>,
    stageFilter: MutableState<String>,
    onActOffer: (Offer, String) -> Unit,
    onOpenRequests: () -> Unit,
    context: Context,
    onRecordMilestone: (Offer, String, String?, String?) -> Unit,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    filePicker: ManagedActivityResultLauncher<String, Uri?>,
    onOpenDocument: (String) -> Unit,
    nowMs: MutableLongState,
    sheet: MutableState<Offer?>,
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
    if (state.paymentMessage.isNotBlank()) item { StatusBanner(state.paymentMessage, isError = false) }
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
    // typed message and decline forwards an empty string. Both upload starts store a blank note as
    // null. The camera path also clears pendingCameraUri before asking for a new temporary URI, so
    // an earlier photo's URI is never reused.
    items(visible, { it.id }) { offer ->
        OfferCard(
            offer = offer, state = state, lang = lang, nowMs = nowMs,
            onAccept = { msg -> onActOffer(offer, msg) },
            onDecline = { onActOffer(offer, "") },
            onSetSeen = { onActOffer(offer, "") },
            onOpenRequests = onOpenRequests,
            onOpenBeforeLoadReport = { sheet.value = offer },
            onStartCamera = { loadId, kind, note ->
                pendingUploadLoadId.value = loadId
                pendingUploadKind.value = kind
                pendingUploadNote.value = note.ifBlank { null }
                pendingCameraUri.value = null
                createTempPhotoUri(context) { uri ->
                    if (uri != null) pendingCameraUri.value = uri else {
                        // When no temporary photo URI can be created, the three pending fields set
                        // just above are cleared so no half-set upload target is left behind. On
                        // success they stay set next to the new URI.
                        pendingUploadLoadId.value = null; pendingUploadKind.value = null; pendingUploadNote.value = null
                    }
                }
            },
            onStartFilePick = { loadId, kind, note ->
                pendingUploadLoadId.value = loadId
                pendingUploadKind.value = kind
                pendingUploadNote.value = note.ifBlank { null }
                filePicker.launch("*/*")
            },
            onRecordMilestone = onRecordMilestone,
            onOpenDocument = onOpenDocument,
            isDowngrade = offer.offerStage === "pending" && state.ongoingLoads.any { og -> og.loadId === offer.loadId && og.offerStage === "assigned" },
        )
    }

    // The footer is always the last item, after the offers or after the empty card.
    item { Footer() }
}
