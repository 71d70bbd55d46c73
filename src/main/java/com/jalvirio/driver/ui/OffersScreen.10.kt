/*
 * Draws a status text on a tinted rounded surface in two forms. StatusPill picks its colour pair
 * from a status string, and StatusBanner picks its pair from an error flag and spans the full
 * width.
 */
package com.jalvirio.driver.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The small status pill and the status banner composables, which draw a status
// text on a tinted surface.
@Composable
fun StatusPill(text: String, status: String) {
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
