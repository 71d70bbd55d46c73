/*
 * Renders one freight offer as a bordered card. It works out the deadline, the direction arrow and
 * the international flag from the offer and the language, and it holds the card's editable state.
 * All of that, together with every action callback, is handed to offerCardContent. The countdown
 * depends on the nowMs the caller supplies, so it moves only when the caller recomposes the card
 * with a new time.
 */
package com.jalvirio.driver.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalvirio.driver.core.AppLanguage
import com.jalvirio.driver.core.ClockSync
import com.jalvirio.driver.data.AssignmentRequest
import com.jalvirio.driver.data.LoadDocument
import com.jalvirio.driver.data.Offer
import com.jalvirio.driver.data.Point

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
    val arrow = if (lang.isRtl()) "←" else "→"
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
            onNavigate = onNavigate,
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
