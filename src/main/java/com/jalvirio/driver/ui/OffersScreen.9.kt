/*
 * Holds the lookup tables and small row composables for a driver's offers screen. CHIP_LABELS
 * pairs display labels with field keys, and STAGE_OPTIONS pairs stage codes with labels.
 * NEXT_STAGE chains each stage to the following stage code, a status string and a label, ending at
 * DOCS_SUBMITTED. navUri turns a Point into a coordinate-only geo: URI. DetailRow and
 * AddressCopyRow lay out label/value text using FreightColors.
 */
package com.jalvirio.driver.ui

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

import com.jalvirio.driver.data.Point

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

@Composable
private fun AddressCopyRow(label: String, address: String, onCopy: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the text all width left over, keeping the 34dp button at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(label, color = FreightColors.ink, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Text(address, color = FreightColors.muted, fontSize = 12.sp)
        }
        // onCopy is passed straight through, so the caller decides what copying does.
        IconButton(onClick = onCopy, modifier = Modifier.size(34.dp)) {
            Icon(Icons.Filled.ContentCopy, contentDescription = "کپی", tint = FreightColors.primary, modifier = Modifier.size(18.dp))
        }
    }
}
