/*
 * Draws the top of the driver's offers list inside a pull-to-refresh box. The top is a header row
 * with an availability toggle pill, a live-connection badge and a refresh button. All data is read
 * from DriverUiState and every action is passed out through callbacks, so the only local state is
 * the animated top offset. The pull gesture and the refresh icon both call onRefresh, and
 * state.truckLoading alone decides when the pull indicator shows.
 */
package com.jalvirio.driver.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalvirio.driver.core.AppLanguage
import com.jalvirio.driver.core.Strings

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun OffersScreen(
    state: DriverUiState,
    lang: AppLanguage,
    bottomBarInset: Dp,
    usesDrawerShell: Boolean,
    onRefresh: () -> Unit,
    onToggleAvailability: () -> Unit,
    onAccept: (String) -> Unit,
    onReject: (String) -> Unit,
) {
    // Extra bottom space is kept only when the drawer shell is in use. Otherwise it is 0.dp, so
    // the list's bottom padding is exactly 144.dp.
    val controlsInset = if (usesDrawerShell) bottomBarInset else 0.dp
    // The target is produced by dpIf from three inputs: the offline-or-job-location-only flag,
    // whether the cached data is older than STALE_DATA_WARNING_MS, and 29.dp. animateDpAsState
    // moves to each new target with the freightSpring spec, so the list slides instead of jumping
    // when these values change.
    val offersListOffset by animateDpAsState(
        targetValue = (state.offlineMode || state.isJobLocationOnly).dpIf(now() - state.offlineCachedAtMs > STALE_DATA_WARNING_MS, 29.dp),
        animationSpec = freightSpring(),
        label = "offlinePadding",
    )
    // The indicator stays visible for as long as state.truckLoading is true. This box never clears
    // it; the state must report that loading has ended.
    PullToRefreshBox(
        modifier = Modifier.fillMaxSize(),
        isRefreshing = state.truckLoading,
        onRefresh = onRefresh,
        state = androidx.compose.material3.pulltorefresh.rememberPullToRefreshState(),
    ) {
    androidx.compose.foundation.lazy.LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 14.dp + offersListOffset, bottom = 144.dp + controlsInset),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The whole header is one lazy item, so it scrolls away with the rest of the list.
        item {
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
    }
}

}
