/*
 * Draws one load offer card for the driver from the offer, its LoadDetails and an optional
 * TripDetailState: the route heading and status, an optional map, the goods line and price, any
 * deadline countdown, a collapsible terms block and a row of actions that depends on the status.
 * The card changes no data itself. Every user action leaves through a callback lambda, and the
 * only writes it makes are to the four MutableState holders the caller passes in. For
 * company_approved offers it adds dial and navigate shortcuts, a trip-stage stepper, a document
 * list with upload controls and the freight payment state. The private helpers and label maps at
 * the end turn stored keys into display text and colours, falling back to the raw key when a map
 * has no entry.
 */
package com.jalvirio.driver.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalvirio.driver.core.AppLanguage
import com.jalvirio.driver.core.Formatters
import com.jalvirio.driver.core.Strings
import com.jalvirio.driver.data.AssignmentRequest
import com.jalvirio.driver.data.LoadDetails
import com.jalvirio.driver.data.LoadDocument
import com.jalvirio.driver.data.Offer
import com.jalvirio.driver.data.Point

/**
 * Reads the status as a plain string and branches on "offered", "accepted" and "company_approved".
 * A null remaining means no deadline; 0 means the deadline has passed, which turns the countdown
 * red and disables accept, reject and withdraw. busy disables every action button but leaves the
 * text fields editable. intl decides whether the border stage appears in the stepper. trip
 * defaults to null, and then the stepper, the document list and the payment section fall back to
 * empty or absent values.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
internal fun offerCardContent(
    offer: Offer,
    originPoint: Point?,
    destPoint: Point?,
    d: LoadDetails,
    lang: AppLanguage,
    remaining: Long?,
    pendingReq: AssignmentRequest?,
    stageNote: MutableState<String>,
    busy: Boolean,
    intl: Boolean,
    docNote: MutableState<String>,
    arrow: String,
    detailsExpanded: MutableState<Boolean>,
    selectedDocKind: MutableState<String>,
    onAccept: () -> Unit,
    onReject: () -> Unit,
    onWithdrawOffer: () -> Unit,
    onOpenRequests: () -> Unit,
    onWithdrawRequest: (AssignmentRequest) -> Unit,
    onRecordMilestone: (stage: String, note: String) -> Unit,
    trip: TripDetailState? = null,
    onOpenDocument: (LoadDocument) -> Unit,
    onPickDocument: (kind: String, note: String) -> Unit,
    onCapturePhoto: (kind: String, note: String) -> Unit,
    onCopyAddress: (label: String, address: String) -> Unit,
    onDial: (phone: String) -> Unit,
    onNavigate: (lang: AppLanguage, label: String, point: Point) -> Unit,
    onRequestClose: () -> Unit,
    onRequestCancel: () -> Unit,
) {
    // Delegating to the caller's MutableState objects means reads subscribe this composable to
    // them and writes go back to the caller. These values therefore survive this card's
    // recompositions, and the caller can reset them.
    var detailsExpanded by detailsExpanded
    var stageNote by stageNote
    var selectedDocKind by selectedDocKind
    var docNote by docNote

    Column(modifier = Modifier.padding(15.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The arrow separator comes from the caller, so the heading order follows whatever
            // glyph it passes.
            Text("${d.origin.city} $arrow ${d.destination.city}", fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleMedium, color = FreightColors.ink)
            // The pill text comes from STATUS_LABELS, or the raw status when it has no entry,
            // while the colours come from StatusPill's own table. For example, "driver_rejected"
            // has a label here but no case there, so it is drawn in the muted fallback colours.
            StatusPill(Strings.t(STATUS_LABELS[offer.status] ?: offer.status, lang), offer.status)
        }
        // Route map preview for ongoing loads with at least one known endpoint.
        if (offer.isOngoing() && (originPoint != null || destPoint != null)) {
            // For each end this passes the city, the resolved point given to this function and
            // whether LoadDetails itself carries a point for that end.
            RouteMapCard(
                d.origin.city, originPoint, d.origin.point != null,
                d.destination.city, destPoint, d.destination.point != null, lang,
            )
        }
        // The goods text always comes first, and the weight and vehicle parts are appended only
        // when present.
        Text(
            buildString {
                append(d.goods)
                // Weight is added only when it is positive, so a zero weight leaves just the goods
                // text. The formatter also receives weightMin.
                if (d.weight > 0) append("").append(Formatters.formatWeight(d.weight, d.weightMin, lang))
                if (d.vehicleType.isNotBlank()) append("").append(d.vehicleType)
            },
            color = FreightColors.muted, fontSize = 13.sp,
        )
        // The headline price uses the load's amount and currency, and the cost items below also
        // use this currency.
        Text(Formatters.formatMoney(d.amount, d.currency, lang), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.ExtraBold, color = FreightColors.emeraldDark)

        // An accepted offer is not a final assignment until the company confirms it.
        if (offer.status == "accepted") {
            // danger = false gives the banner the info colours and the info glyph.
            StatusBanner(
                Strings.t(
                    "پذیرش شما ثبت شده است؛ تا تأیید نهایی شرکت، تخصیص قطعی نیست.", lang,
                ),
                danger = false,
            )
        }

        // Response / review countdown; turns red once it has run out.
        if (remaining != null) {
            // Only the background and the text colour switch to danger when remaining is exactly
            // 0. The schedule icon keeps the warn tint in both states.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (remaining == 0L) FreightColors.dangerTint else FreightColors.warnTint)
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Default.Schedule, null, modifier = Modifier.size(16.dp), tint = FreightColors.warn)
                // A local copy of the already non-null value for the branches below.
                val rem = remaining
                Text(
                    text = if (rem == 0L) {
                        Strings.t("مهلت تمام شد", lang)
                    } else {
                        // An accepted offer is waiting on the company, so it shows the
                        // review-deadline label. Every other status shows the response-deadline
                        // label, followed by ": " and the formatted countdown.
                        Strings.t(if (offer.status == "accepted") "مهلت بررسی شرکت" else "مهلت پاسخ", lang) + ": " + Formatters.formatCountdown(rem)
                    },
                    color = if (rem == 0L) FreightColors.danger else FreightColors.warn,
                    fontSize = 13.sp, fontWeight = FontWeight.Bold,
                )
            }
        }

        // Collapsible block with loading time, payment terms, cost items, border
        // terms, copyable addresses and both contacts.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = FreightColors.soft,
            border = BorderStroke(1.dp, FreightColors.line),
        ) {
            Column(modifier = Modifier.padding(11.dp)) {
                // Tapping anywhere on the header row flips the caller-owned flag. The chevron
                // below reads the same flag, so icon and content always agree.
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { detailsExpanded = !detailsExpanded },
                    horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(Strings.t("شرایط و جزئیات بار", lang), fontWeight = FontWeight.Bold, fontSize = 13.sp, color = FreightColors.deepForest)
                    Icon(
                        if (detailsExpanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                        null, tint = FreightColors.emerald,
                    )
                }
                // AnimatedVisibility animates the body in and out and drops it from composition
                // once it has exited, so none of the rows below are built while the block is
                // collapsed.
                AnimatedVisibility(visible = detailsExpanded) {
                    Column(modifier = Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Loading time in the load's own timezone, or the origin
                        // country's when none is set.
                        if (d.loadingAt.isNotBlank()) {
                            val tz = d.loadingTimezone.ifBlank { Formatters.timezoneForCountry(d.origin.country) }
                            DetailRow(
                                Strings.t("زمان بارگیری:", lang),
                                Formatters.formatDateTime(d.loadingAt, lang, tz),
                            )
                        }
                        // Payment conditions — who pays, how, and when.
                        DetailRow(
                            Strings.t("شرایط پرداخت:", lang),
                            Strings.t(PARTY_LABELS[d.payment.payer] ?: d.payment.payer, lang) + "" +
                                Strings.t(
                                    if (d.payment.method == "bank") "واریز بانکی" else "", lang,
                                ) +
                                "" + (if (d.payment.stage == "days_after_unloading" && d.payment.days > 0)
                                "${d.payment.days} " + Strings.t("روز پس از تخلیه", lang)
                            else Strings.t(PAYMENT_STAGE_LABELS[d.payment.stage] ?: d.payment.stage, lang)),
                        )
                        // The row above reads payment.stage. With "days_after_unloading" and days
                        // > 0 it shows the number followed by its label, for example 7 gives "7 "
                        // plus that label. With days of 0 it falls back to the
                        // PAYMENT_STAGE_LABELS entry with no number. Free-text paymentTerms is
                        // then shown under it only when non-blank.
                        if (d.paymentTerms.isNotBlank()) {
                            Text(d.paymentTerms, color = FreightColors.muted, fontSize = 12.sp)
                        }
                        // Cost items: amount in the load's currency and who pays it.
                        for (c in d.costItems) {
                            // An unknown cost kind or payer is shown as its raw key rather than
                            // being dropped.
                            val kind = Strings.t(COST_KIND_LABELS[c.kind] ?: c.kind, lang)
                            val payer = Strings.t(PARTY_LABELS[c.payer] ?: c.payer, lang)
                            // Each item's amount is formatted with the load-level d.currency, not
                            // a currency of its own, and its description is appended only when
                            // non-blank.
                            DetailRow(
                                "$kind:",
                                Formatters.formatMoney(c.amount, d.currency, lang) + "" +
                                    Strings.t("", lang) + " " + payer +
                                    (if (c.description.isNotBlank()) "" + c.description else ""),
                            )
                        }
                        // Border terms get a row only when present, whether or not the load is
                        // international.
                        if (d.borderTerms.isNotBlank()) {
                            DetailRow(
                                Strings.t("شرایط مرزی:", lang),
                                d.borderTerms,
                            )
                        }
                        // Address rows appear only for non-blank addresses. The copy callback
                        // receives the city as its label and the full address as the text to copy.
                        if (d.origin.address.isNotBlank()) {
                            AddressCopyRow(
                                Strings.t("", lang) + " (${d.origin.city})",
                                d.origin.address,
                            ) { onCopyAddress(d.origin.city, d.origin.address) }
                        }
                        if (d.destination.address.isNotBlank()) {
                            AddressCopyRow(
                                Strings.t("", lang) + " (${d.destination.city})",
                                d.destination.address,
                            ) { onCopyAddress(d.destination.city, d.destination.address) }
                        }
                        // A contact row needs a phone. The name may be blank, and trim() then
                        // removes the leftover edge whitespace.
                        if (d.originContact.phone.isNotBlank()) {
                            DetailRow(Strings.t("تماس مبدأ:", lang),
                                (d.originContact.name + "" + d.originContact.phone).trim())
                        }
                        if (d.destinationContact.phone.isNotBlank()) {
                            DetailRow(Strings.t("تماس مقصد:", lang),
                                (d.destinationContact.name + "" + d.destinationContact.phone).trim())
                        }
                    }
                }
            }
        }
        // Assigned load: call/navigate shortcuts, trip stages, documents and payment.
        if (offer.status == "company_approved") {
            // Any request kind other than "cancel" gets the close-request wording.
            if (pendingReq != null) {
                StatusBanner(
                    Strings.t(
                        if (pendingReq.kind == "cancel") "درخواست لغو ثبت شده و منتظر بررسی شرکت است."
                        else "درخواست اتمام ثبت شده و منتظر بررسی شرکت است.", lang,
                    ), danger = false,
                )
            }
            // Origin shortcuts. Each button takes weight(1f), so a single button fills the whole
            // row, and the row is empty when there is neither a phone nor a point.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                if (d.originContact.phone.isNotBlank()) {
                    Button(
                        onClick = { onDial(d.originContact.phone) },
                        modifier = Modifier.weight(1f).height(46.dp),
                        shape = RoundedCornerShape(12.dp),
                    ) {
                        Icon(Icons.Default.Call, null, modifier = Modifier.size(17.dp))
                        Spacer(Modifier.width(5.dp))
                        Text(Strings.t("تماس با مبدأ", lang), fontSize = 12.sp)
                    }
                }
                // originPoint is a non-null function parameter here, so the lambda can pass it to
                // onNavigate without a check.
                if (originPoint != null) {
                    Button(
                        onClick = { onNavigate(lang, d.origin.city, originPoint) },
                        modifier = Modifier.weight(1f).height(46.dp),
                        shape = RoundedCornerShape(12.dp),
                    ) {
                        Icon(Icons.Default.Navigation, null, modifier = Modifier.size(17.dp))
                        Spacer(Modifier.width(5.dp))
                        Text(Strings.t("مسیر بارگیری", lang), fontSize = 12.sp)
                    }
                }
            }
            // Destination shortcuts use outlined buttons so they look secondary to the origin
            // pair, with the same weight and emptiness rules.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                if (d.destinationContact.phone.isNotBlank()) {
                    OutlinedButton(
                        onClick = { onDial(d.destinationContact.phone) },
                        modifier = Modifier.weight(1f).height(46.dp),
                        shape = RoundedCornerShape(12.dp),
                    ) {
                        Icon(Icons.Default.Call, null, modifier = Modifier.size(17.dp))
                        Spacer(Modifier.width(5.dp))
                        Text(Strings.t("تماس با مقصد", lang), fontSize = 12.sp)
                    }
                }
                if (destPoint != null) {
                    OutlinedButton(
                        onClick = { onNavigate(lang, d.destination.city, destPoint) },
                        modifier = Modifier.weight(1f).height(46.dp),
                        shape = RoundedCornerShape(12.dp),
                    ) {
                        Icon(Icons.Default.Navigation, null, modifier = Modifier.size(17.dp))
                        Spacer(Modifier.width(5.dp))
                        Text(Strings.t("مسیر تخلیه", lang), fontSize = 12.sp)
                    }
                }
            }
            HorizontalDivider(color = FreightColors.line)

            // Border-only stages are shown for international loads only.
            val stages = TRIP_STAGES.filter { !it.third || intl }
            // With no trip, or no milestones, the map is empty and every stage is pending.
            // associateBy keeps the last milestone for a repeated stage.
            val milestonesByStage = trip?.milestones?.associateBy { it.stage } ?: emptyMap()
            // The next stage is the first unrecorded one in stepper order, not the one after the
            // latest recorded stage. For a domestic load the stages are en_route_pickup, loaded,
            // arrived_destination and unloaded. With the first two recorded, next is
            // arrived_destination. With only loaded recorded, next is en_route_pickup. With all
            // recorded it is null and the recording controls are hidden.
            val nextStage = stages.firstOrNull { !milestonesByStage.containsKey(it.first) }
            Text(Strings.t("مراحل زنده\u0654 سفر", lang), fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Destructuring takes the stage id and label. The border flag has already been
                // applied by the filter.
                for ((stage, label) in stages) {
                    val milestone = milestonesByStage[stage]
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // A recorded stage gets an emerald check and an unrecorded one gets the
                        // line colour, so the stepper reads as done or not done at a glance.
                        Icon(
                            Icons.Default.CheckCircle, null,
                            modifier = Modifier.padding(top = 2.dp).size(18.dp),
                            tint = if (milestone != null) FreightColors.emerald else FreightColors.line,
                        )
                        Column {
                            // Recorded stages and the next stage are bold. Only pending stages
                            // after it are drawn in normal weight.
                            Text(
                                Strings.t(label, lang),
                                color = if (milestone != null) FreightColors.ink else FreightColors.muted,
                                fontSize = 13.sp,
                                fontWeight = if (milestone == null && nextStage?.first != stage) FontWeight.Normal else FontWeight.Bold,
                            )
                            // The time comes from the milestone's createdAt, formatted without a
                            // timezone argument, with the optional note appended.
                            if (milestone != null) {
                                Text(
                                    Formatters.formatDateTime(milestone.createdAt, lang) +
                                        (if (milestone.note.isNotBlank()) "" + milestone.note else ""),
                                    color = FreightColors.muted, fontSize = 11.sp,
                                )
                            }
                        }
                    }
                }
            }
            // The note field and the record button exist only while some stage is unrecorded.
            if (nextStage != null) {
                OutlinedTextField(
                    value = stageNote,
                    onValueChange = { stageNote = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(Strings.t("توضیح اختیاری", lang)) },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                )
                // The trimmed note goes out with the next stage id, and the field is cleared right
                // after the callback returns, whatever the callback does with it. The button stays
                // disabled while busy.
                Button(
                    onClick = {
                        onRecordMilestone(nextStage.first, stageNote.trim())
                        stageNote = ""
                    },
                    modifier = Modifier.fillMaxWidth().height(46.dp),
                    enabled = !busy,
                    shape = RoundedCornerShape(12.dp),
                ) {
                    Text(
                        Strings.t("ثبت مرحله:", lang) + " " + Strings.t(nextStage.second, lang),
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            HorizontalDivider(color = FreightColors.line)

            // The count reads 0 when there is no trip or no document list.
            Text(
                Strings.t("مدارک بار و رسید تخلیه", lang) + " (" + (trip?.documents?.size ?: 0) + ")",
                fontSize = 14.sp, fontWeight = FontWeight.Bold,
            )
            // Each document is a full-width button that hands the whole LoadDocument to
            // onOpenDocument.
            trip?.documents?.let { docs ->
                for (document in docs) {
                    OutlinedButton(
                        onClick = { onOpenDocument(document) },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                    ) {
                        Icon(Icons.Default.Description, null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                        // A blank note adds no suffix.
                        val noteSuffix = if (document.note.isNotBlank()) "" + document.note else ""
                        // Size is integer division by 1024 with a floor of 1. For example, 300
                        // bytes gives 0 and is shown as 1, 5000 bytes gives 4, and 1 MiB (1048576)
                        // gives 1024.
                        Text(
                            Strings.t(DOC_LABELS[document.kind] ?: document.kind, lang) +
                                noteSuffix + "" + maxOf(1, document.sizeBytes / 1024) + "",
                            fontSize = 12.sp,
                        )
                    }
                }
            }
            val docKinds = if (intl) listOf("", "", "") else listOf("waybill", "")
            // FlowRow wraps the chips onto new lines when they do not fit. The chip whose kind
            // equals the caller's selectedDocKind is shown selected.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (kind in docKinds) {
                    // Selecting a chip writes only the caller's state. The upload buttons below
                    // read that value when tapped.
                    FilterChip(
                        selected = selectedDocKind == kind,
                        onClick = { selectedDocKind = kind },
                        label = { Text(Strings.t(DOC_LABELS[kind] ?: kind, lang), fontSize = 12.sp) },
                    )
                }
            }
            // Unlike the stage note, this note is not cleared after an upload is started, so it
            // carries over to the next upload.
            OutlinedTextField(
                value = docNote,
                onValueChange = { docNote = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(Strings.t("توضیح مدرک (اختیاری)", lang)) },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
            )
            // Camera and file-picker both send the current selectedDocKind and the trimmed note,
            // and both are disabled while busy.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Button(
                    onClick = { onCapturePhoto(selectedDocKind, docNote.trim()) },
                    modifier = Modifier.weight(1f).height(46.dp),
                    enabled = !busy,
                    shape = RoundedCornerShape(12.dp),
                ) {
                    Icon(Icons.Default.CameraAlt, null, modifier = Modifier.size(17.dp))
                    Spacer(Modifier.width(5.dp))
                    Text(Strings.t("عکس با دوربین", lang), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                OutlinedButton(
                    onClick = { onPickDocument(selectedDocKind, docNote.trim()) },
                    modifier = Modifier.weight(1f).height(46.dp),
                    enabled = !busy,
                    shape = RoundedCornerShape(12.dp),
                ) {
                    Icon(Icons.Default.UploadFile, null, modifier = Modifier.size(17.dp))
                    Spacer(Modifier.width(5.dp))
                    Text(Strings.t("", lang), fontSize = 12.sp)
                }
            }

            // The payment block, with its divider, appears only when the trip has a payment.
            trip?.payment?.let { payment ->
                HorizontalDivider(color = FreightColors.line)
                // Any status other than "settled" or "advance_paid", including an unknown one,
                // gets the pending label.
                val paymentLabel = when (payment.status) {
                    "settled" -> "تسویه کامل شد"
                    "advance_paid" -> "پیش\u200cپرداخت ثبت شد"
                    else -> "در انتظار پرداخت"
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(Strings.t("وضعیت پرداخت کرایه", lang), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    // The pill reuses offer-status keys only to pick colours. "settled" maps to
                    // company_approved and "advance_paid" to accepted, both info colours in
                    // StatusPill. Anything else maps to closed, which is drawn in danger colours.
                    StatusPill(
                        Strings.t(paymentLabel, lang),
                        if (payment.status == "settled") "company_approved"
                        else if (payment.status == "advance_paid") "accepted" else "closed",
                    )
                }
                // The detail line is skipped only when paidAmount is the exact text "0" and both
                // reference and note are blank. A value such as "0.00" therefore counts as paid
                // and is formatted.
                if (!(payment.paidAmount == "0" && payment.reference.isBlank() && payment.note.isBlank())) {
                    Text(
                        buildString {
                            // Each part is added only when present, so the line may hold any mix
                            // of amount, reference and note.
                            if (payment.paidAmount != "0") {
                                append(Formatters.formatMoney(payment.paidAmount, payment.currency, lang))
                            }
                            if (payment.reference.isNotBlank()) {
                                if (isNotEmpty()) append("")
                                append(Strings.t("پیگیری:", lang) + " " + payment.reference)
                            }
                            if (payment.note.isNotBlank()) {
                                if (isNotEmpty()) append("")
                                append(payment.note)
                            }
                        },
                        color = FreightColors.emeraldDark, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }

        // The action row depends on isOngoing(), and the when below picks buttons by status.
        if (offer.isOngoing()) {
            HorizontalDivider(color = FreightColors.line)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Statuses with no branch draw an empty row under the divider.
                when (offer.status) {
                    "accepted" -> {
                        // Withdrawing an acceptance is allowed while not busy and the deadline is
                        // either absent or still above zero. This single button fills the row.
                        OutlinedButton(
                            onClick = onWithdrawOffer,
                            modifier = Modifier.fillMaxWidth().height(48.dp),
                            enabled = !busy && (remaining == null || remaining > 0L),
                            shape = RoundedCornerShape(12.dp),
                        ) {
                            Text(Strings.t("انصراف از پذیرش", lang))
                        }
                    }
                    "offered" -> {
                        // Accept and reject share the same enable rule. With remaining at 0 both
                        // are disabled, leaving the offer to expire.
                        Button(
                            onClick = onAccept,
                            modifier = Modifier.weight(1f).height(48.dp),
                            enabled = !busy && (remaining == null || remaining > 0L),
                            shape = RoundedCornerShape(12.dp),
                        ) {
                            Text(Strings.t("پذیرش شرایط بار", lang), fontWeight = FontWeight.Bold)
                        }
                        OutlinedButton(
                            onClick = onReject,
                            modifier = Modifier.weight(1f).height(48.dp),
                            enabled = !busy && (remaining == null || remaining > 0L),
                            shape = RoundedCornerShape(12.dp),
                        ) {
                            Text(Strings.t("رد پیشنهاد", lang))
                        }
                    }
                    "company_approved" -> {
                        // An open request replaces the close and cancel buttons, so only one
                        // request is acted on at a time. These buttons ignore remaining and depend
                        // only on busy.
                        if (pendingReq != null) {
                            OutlinedButton(
                                onClick = onOpenRequests,
                                modifier = Modifier.weight(1f).height(46.dp),
                                enabled = !busy,
                                shape = RoundedCornerShape(12.dp),
                            ) {
                                Text(Strings.t("مشاهده درخواست\u200cها", lang), fontSize = 12.sp)
                            }
                            OutlinedButton(
                                onClick = { onWithdrawRequest(pendingReq) },
                                modifier = Modifier.weight(1f).height(46.dp),
                                enabled = !busy,
                                shape = RoundedCornerShape(12.dp),
                            ) {
                                Text(Strings.t("انصراف از درخواست", lang), fontSize = 12.sp)
                            }
                        } else {
                            OutlinedButton(
                                onClick = onRequestClose,
                                modifier = Modifier.weight(1f).height(46.dp),
                                enabled = !busy,
                                shape = RoundedCornerShape(12.dp),
                            ) {
                                Text(Strings.t("درخواست اتمام", lang), fontSize = 12.sp)
                            }
                            OutlinedButton(
                                onClick = onRequestCancel,
                                modifier = Modifier.weight(1f).height(46.dp),
                                enabled = !busy,
                                shape = RoundedCornerShape(12.dp),
                            ) {
                                Text(Strings.t("درخواست لغو", lang), fontSize = 12.sp)
                            }
                        }
                    }
                    else -> {}
                }
            }
        }
    }
}

/** A compact label:value line for the collapsed load-details block. */
@Composable
private fun DetailRow(label: String, value: String) {
    // The label keeps its natural width and the value takes what is left of the row, top-aligned
    // so a wrapped value lines up with the label.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, color = FreightColors.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Text(value, color = FreightColors.ink, fontSize = 12.sp)
    }
}

/**
 * Colours are chosen by status, separately from the label text, so callers can pass any label with
 * an offer-status key, as the payment pill does. "accepted" and "company_approved" share the info
 * colours. Unknown statuses fall back to muted text on a faint terrain tint.
 */
@Composable
private fun StatusPill(label: String, status: String) {
    val (bg, fg) = when (status) {
        "offered" -> FreightColors.emeraldTint to FreightColors.emeraldDark
        "accepted", "company_approved" -> FreightColors.infoTint to FreightColors.infoDark
        "closed", "cancelled", "assignment_rejected", "rejected" -> FreightColors.dangerTint to FreightColors.danger
        else -> FreightColors.mapTerrain.copy(alpha = 0.06f) to FreightColors.muted
    }
    Surface(shape = CircleShape, color = bg) {
        Row(
            modifier = Modifier.padding(horizontal = 11.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 7dp dot drawn in the text colour marks the status before the label.
            androidx.compose.foundation.Canvas(modifier = Modifier.size(7.dp)) { drawCircle(fg) }
            Spacer(Modifier.width(6.dp))
            Text(label, color = fg, fontWeight = FontWeight.Bold, fontSize = 12.sp)
        }
    }
}

/**
 * danger switches both the colour pair and the leading glyph. Both calls in this file pass false.
 */
@Composable
private fun ColumnScope.StatusBanner(text: String, danger: Boolean) {
    val (bg, fg) = if (danger) FreightColors.dangerTint to FreightColors.dangerDark else FreightColors.infoTint to FreightColors.infoDark
    Surface(shape = RoundedCornerShape(12.dp), color = bg) {
        Row(modifier = Modifier.padding(11.dp)) {
            Text(if (danger) "⚠️" else "ℹ️", color = fg, modifier = Modifier.padding(end = 8.dp))
            Text(text, color = fg, fontWeight = FontWeight.Medium, fontSize = 13.sp)
        }
    }
}

// Constant label tables used to display trip stages, statuses, document kinds, parties,
// payment stages and cost kinds.
// Stepper: (stage id, label, border-crossing stage)
private val TRIP_STAGES: List<Triple<String, String, Boolean>> = buildList {
    // Insertion order is the order the stepper shows, from heading to pickup through to unloading.
    add(Triple("en_route_pickup", "در مسیر بارگیری", false))
    // loaded is only recorded after en_route_pickup in stepper order, but the stepper does not
    // enforce that the earlier stage is recorded first.
    add(Triple("loaded", "بارگیری شد", false))
    // Only this stage has the border-crossing flag set to true.
    add(Triple("border_crossed", "عبور از مرز", true))
    // For a domestic load the border stage is filtered out, so this stage follows loaded directly.
    add(Triple("arrived_destination", "رسید به مقصد", false))
    // Once this last stage has a milestone, nextStage becomes null and recording stops.
    add(Triple("unloaded", "تخلیه شد", false))
}

/** Offer status labels. */
private val STATUS_LABELS = mapOf(
    "offered" to "منتظر پاسخ راننده",
    "accepted" to "منتظر تأیید شرکت",
    "company_approved" to "تخصیص قطعی",
    "closed" to "بسته‌شده",
    "cancelled" to "لغوشده",
    "driver_rejected" to "رد راننده",
    "driver_withdrawn" to "انصراف راننده",
)

/**
 * Keyed by document kind.
 */
private val DOC_LABELS = mapOf(
    "waybill" to "بارنامه",
    "cmr" to "مدرک CMR / گمرکی",
    "pod" to "رسید تخلیه (POD)",
    "payment_receipt" to "رسید واریز کرایه",
)

/**
 * Keyed by party role.
 */
private val PARTY_LABELS = mapOf(
    "company" to "شرکت حمل‌ونقل",
    "sender" to "فرستنده",
    "receiver" to "گیرنده",
    "driver" to "راننده",
)

/**
 * Keyed by payment stage.
 */
private val PAYMENT_STAGE_LABELS = mapOf(
    "before_loading" to "پیش از بارگیری",
    "after_loading" to "پس از بارگیری",
    "after_unloading" to "پس از تخلیه",
    "days_after_unloading" to "روز پس از تخلیه",
)

/**
 * Keyed by cost kind, with "other" as its own label.
 */
private val COST_KIND_LABELS = mapOf(
    "loading" to "بارگیری",
    "unloading" to "تخلیه",
    "toll" to "عوارض",
    "customs" to "گمرک",
    "detention" to "توقف",
    "other" to "سایر",
)

/**
 * Shows a bold label over a muted address, with a 34dp copy icon button at the end of the row.
 */
@Composable
private fun AddressCopyRow(label: String, address: String, onCopy: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the text all width left over, keeping the 34dp button at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            // The label is built by the caller and already includes the city in parentheses.
            Text(label, color = FreightColors.ink, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Text(address, color = FreightColors.muted, fontSize = 12.sp)
        }
        // onCopy is passed straight through, so the caller decides what copying does.
        IconButton(onClick = onCopy, modifier = Modifier.size(34.dp)) {
            Icon(Icons.Filled.ContentCopy, contentDescription = "کپی", tint = FreightColors.primary, modifier = Modifier.size(18.dp))
        }
    }
}
