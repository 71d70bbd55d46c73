/*
 * Renders the driver's requests tab and profile tab as Compose screens driven by one shared
 * DriverUiState. The screens only read that state and report user actions through callbacks.
 * RequestsScreen switches locally between the request list and the notice list. It joins each
 * request to its offer by id to show origin, destination and load facts, and offers withdrawal
 * only on pending requests. ProfileScreen copies the current profile into local editable fields,
 * keyed on that profile, and on save builds a fresh Profile from the trimmed fields. Both screens
 * disable their actions while state.busy is true and show the state.message and state.error
 * banners above their content.
 */
package com.jalvirio.driver.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalvirio.driver.core.AppLanguage
import com.jalvirio.driver.core.Formatters
import com.jalvirio.driver.core.Strings
import com.jalvirio.driver.data.Notice
import com.jalvirio.driver.data.Offer
import com.jalvirio.driver.data.Profile

/**
 * Maps request status codes to display labels. RequestsScreen falls back to the raw code for any
 * status missing here, so an unknown status still shows as text instead of vanishing. Being
 * internal, the map can also be read by other files in the module.
 */
internal val REQUEST_STATUS = mapOf(
    "pending" to "منتظر بررسی",
    "approved" to "تأیید شده",
    "rejected" to "رد شده",
    "withdrawn" to "انصراف راننده",
    "superseded" to "بسته‌شده با پایان تخصیص",
)

/**
 * Fixed choices for the read-only vehicle dropdown. A saved vehicle type outside this list still
 * shows as the field value, because the field reads the local state rather than this list.
 */
private val VEHICLE_TYPES = listOf("وانت", "نیسان", "خاور", "کامیونت", "کامیون", "کشنده", "تریلی", "یخچالی", "کمپرسی", "تانکر")

/**
 * Shows the driver's requests or notices in a single pull-to-refresh list. The spinner follows
 * state.refreshing, so the caller must set it true while the onRefresh work runs and false when
 * that work ends.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RequestsScreen(
    state: DriverUiState,
    onRefresh: () -> Unit,
    onWithdrawRequest: (String) -> Unit,
) {
    val lang = state.language
    // The tab choice lives in remember, not in DriverUiState. It survives recomposition but
    // returns to the requests tab whenever the screen leaves composition.
    var showNotices by remember { mutableStateOf(false) }
    PullToRefreshBox(
        isRefreshing = state.refreshing,
        onRefresh = onRefresh,
        modifier = Modifier
            .fillMaxSize()
            .background(FreightColors.background),
    ) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Each chip reads its count straight from state, so the count on the hidden tab stays
            // current too.
            item {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    FilterChip(
                        selected = !showNotices,
                        onClick = { showNotices = false },
                        label = { Text(Strings.t("درخواست‌ها", lang) + " (${state.requests.size})") },
                    )
                    FilterChip(
                        selected = showNotices,
                        onClick = { showNotices = true },
                        label = { Text(Strings.t("اعلان‌ها", lang) + " (${state.notices.size})") },
                    )
                }
            }
            // The banners are list items above the content, so they scroll with it. The message
            // and the error can both show at the same time.
            if (state.message.isNotBlank()) item { StatusBanner(state.message, false) }
            if (state.error.isNotBlank()) item { StatusBanner(state.error, true) }
            if (showNotices) {
                if (state.notices.isEmpty()) item { EmptyCard(Strings.t("اعلانی ثبت نشده است", lang)) }
                // Rows are keyed by notice id so Compose can track each one across updates, which
                // means ids must be unique within the list. When the list is empty, the empty card
                // shows and this call adds no rows.
                items(state.notices, key = { it.id }) { notice -> NoticeListItem(notice, lang) }
            } else {
                if (state.requests.isEmpty()) item { EmptyCard(Strings.t("درخواستی ثبت نشده است", lang)) }
                // Each request is matched to its offer by offerId with a linear search over
                // state.offers. When no offer matches, trip is null, both cities show as a dash
                // and TripFacts draws nothing.
                items(state.requests, key = { it.id }) { request ->
                    val trip = state.offers.firstOrNull { it.id == request.offerId }
                    // A missing offer, details, origin or city each fall through to the dash. For
                    // example, an offer with a destination city but no origin gives a title with a
                    // dash in place of the origin.
                    val origin = trip?.details?.origin?.city ?: "—"
                    val destination = trip?.details?.destination?.city ?: "—"
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(containerColor = FreightColors.surface),
                        border = BorderStroke(1.dp, FreightColors.line),
                    ) {
                        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                            Text("$origin به $destination", fontWeight = FontWeight.Bold, fontSize = 15.sp)
                            TripFacts(trip)
                            // The status label, or the raw code when unmapped, is passed with lang
                            // to Strings.t. The colour comes from statusColor, which takes the raw
                            // code.
                            Text(Strings.t(REQUEST_STATUS[request.status] ?: request.status, lang), color = statusColor(request.status), fontWeight = FontWeight.Bold)
                            if (request.reason.isNotBlank()) Text(request.reason, color = FreightColors.muted)
                            // Withdrawal appears only on pending requests. It is disabled while
                            // busy, so a second tap cannot send the same id again as long as the
                            // caller keeps busy set during the call.
                            if (request.status == "pending") Button(
                                enabled = !state.busy,
                                colors = ButtonDefaults.buttonColors(containerColor = FreightColors.danger),
                                onClick = { onWithdrawRequest(request.id) },
                            ) { Text(Strings.t("انصراف راننده", lang)) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Edits the driver's profile and availability. The fields start from state.profile, or from a
 * default Profile when that is null.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun ProfileScreen(
    state: DriverUiState,
    onToggleAvailability: () -> Unit,
    onSaveProfile: (Profile) -> Unit,
) {
    val lang = state.language
    val base = state.profile ?: Profile()
    // remember(base) resets every field whenever a profile arrives that compares unequal to the
    // previous one, discarding unsaved edits. An equal profile keeps the edits.
    var fullName by remember(base) { mutableStateOf(base.fullName) }
    var city by remember(base) { mutableStateOf(base.city) }
    // A blank stored vehicle type opens on a default that is one of VEHICLE_TYPES. Since the field
    // can only change through the menu, the save never sends a blank vehicleType.
    var vehicle by remember(base) { mutableStateOf(base.vehicleType.ifBlank { "کامیون" }) }
    var plate by remember(base) { mutableStateOf(base.plate) }
    // Capacity is edited as text. A stored 0 shows as "0", which keeps the save button disabled
    // until a positive number is typed.
    var capacity by remember(base) { mutableStateOf(base.capacityKg.toString()) }
    // Corridors are edited as one comma-joined string and split back on save. The ASCII ',' or the Persian '،'
    // separates entries. Entries are trimmed and empty ones dropped, so "A - B, , C - D" saves as
    // ["A - B", "C - D"].
    var corridors by remember(base) { mutableStateOf(base.preferredCorridors.joinToString(", ")) }
    // The menu flag has no key on base, so it is not reset when a new profile arrives.
    var vehicleMenuOpen by remember { mutableStateOf(false) }
    // Suggestions are recomputed only when the typed city or the city list changes. An empty or
    // all-space query shows the first ten cities; otherwise a case-insensitive substring match,
    // also capped at ten, is used. With twelve matching cities, only the first ten in list order
    // appear.
    val citySuggestions = remember(city, state.cities) {
        val q = city.trim()
        if (q.isEmpty()) state.cities.take(10) else state.cities.filter { it.contains(q, ignoreCase = true) }.take(10)
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(FreightColors.background)
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (state.message.isNotBlank()) StatusBanner(state.message, false)
        if (state.error.isNotBlank()) StatusBanner(state.error, true)
        Card(
            Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = FreightColors.surface),
            border = BorderStroke(1.dp, FreightColors.line),
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(Strings.t("آماده دریافت بار", lang), fontWeight = FontWeight.Bold)
                    // The subtitle follows state.available: when off it shows the off text, and
                    // when on it repeats the heading text.
                    Text(
                        Strings.t(
                            if (!state.available) "دریافت پیشنهاد خاموش" else "آماده دریافت بار",
                            lang,
                        ),
                        color = FreightColors.muted,
                        fontSize = 12.sp,
                    )
                }
                // The new checked value is ignored and only onToggleAvailability is called. The
                // switch therefore moves only when the caller changes state.available, and it is
                // disabled while busy.
                Switch(checked = state.available, onCheckedChange = { onToggleAvailability() }, enabled = !state.busy)
            }
        }
        Card(
            Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = FreightColors.surface),
            border = BorderStroke(1.dp, FreightColors.line),
        ) {
            Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(Strings.t("اطلاعات راننده و خودرو", lang), fontWeight = FontWeight.Bold, fontSize = 16.sp)
                OutlinedTextField(
                    value = fullName,
                    onValueChange = { fullName = it },
                    label = { Text(Strings.t("نام و نام خانوادگی", lang)) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                )
                OutlinedTextField(
                    value = city,
                    onValueChange = { city = it },
                    label = { Text(Strings.t("شهر فعلی", lang)) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                )
                // Tapping a suggestion replaces the whole city text. That chip then shows as
                // selected, because selection is an exact match against the current text.
                if (citySuggestions.isNotEmpty()) FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    citySuggestions.forEach { item -> FilterChip(selected = city == item, onClick = { city = item }, label = { Text(item, fontSize = 12.sp) }) }
                }
                // onExpandedChange flips the flag instead of using the value passed in, so each
                // tap on the anchor toggles the menu.
                ExposedDropdownMenuBox(expanded = vehicleMenuOpen, onExpandedChange = { vehicleMenuOpen = !vehicleMenuOpen }) {
                    // The field is read-only and its onValueChange does nothing, so the value can
                    // change only through a pick from the menu.
                    OutlinedTextField(
                        value = vehicle,
                        onValueChange = {},
                        readOnly = true,
                        label = { Text(Strings.t("نوع خودرو", lang)) },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = vehicleMenuOpen) },
                        modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
                        shape = RoundedCornerShape(12.dp),
                    )
                    ExposedDropdownMenu(expanded = vehicleMenuOpen, onDismissRequest = { vehicleMenuOpen = false }) {
                        // Picking an option sets the vehicle and closes the menu in one step.
                        VEHICLE_TYPES.forEach { option -> DropdownMenuItem(text = { Text(option) }, onClick = { vehicle = option; vehicleMenuOpen = false }) }
                    }
                }
                OutlinedTextField(
                    value = plate,
                    onValueChange = { plate = it },
                    label = { Text(Strings.t("پلاک", lang)) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                )
                OutlinedTextField(
                    value = capacity,
                    // Keep only digits after converting Persian/Arabic numerals to Latin ones
                    onValueChange = { capacity = Formatters.latinDigits(it).filter { ch -> ch.isDigit() } },
                    label = { Text(Strings.t("ظرفیت (کیلوگرم)", lang)) },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                )
                OutlinedTextField(
                    value = corridors,
                    onValueChange = { corridors = it },
                    label = { Text(Strings.t("مسیرهای ترجیحی (اختیاری)", lang)) },
                    placeholder = { Text("با کاما جدا کنید. نمونه: تهران - مشهد، مشهد - همدان") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                )
                Text(
                    Strings.t("شرکت پس از تغییر این اطلاعات، پروفایل را دوباره بررسی می‌کند.", lang),
                    color = FreightColors.muted,
                    fontSize = 12.sp,
                )
                Spacer(Modifier.height(2.dp))
                // The Profile is built fresh from the local fields rather than copied from base,
                // so any Profile property not named here takes its constructor default. The button
                // is enabled only when not busy, the trimmed name has at least three characters,
                // city and plate are not blank, and capacity parses to a positive Int. A name of "
                // Al " trims to two characters and keeps the button off. A capacity too large for
                // Int, such as 99999999999, parses as null, becomes 0 and also keeps it off.
                Button(
                    onClick = {
                        onSaveProfile(
                            Profile(
                                fullName = fullName.trim(),
                                city = city.trim(),
                                vehicleType = vehicle,
                                plate = plate.trim(),
                                capacityKg = capacity.toIntOrNull() ?: 0,
                                preferredCorridors = corridors.split(',', '،').map { it.trim() }.filter { it.isNotEmpty() },
                            ),
                        )
                    },
                    enabled = !state.busy && fullName.trim().length >= 3 && city.isNotBlank() && plate.isNotBlank() && (capacity.toIntOrNull() ?: 0) > 0,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp),
                    shape = RoundedCornerShape(12.dp),
                ) {
                    Text(Strings.t("ثبت برای بررسی شرکت", lang), fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * A centred, muted placeholder card shown when the selected list has no entries.
 */
@Composable
private fun EmptyCard(title: String) {
    Card(
        Modifier.fillMaxWidth().padding(vertical = 12.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = FreightColors.surface),
    ) {
        Column(
            Modifier.padding(24.dp).fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(title, color = FreightColors.muted, fontWeight = FontWeight.Bold)
        }
    }
}

/** Colour of a request's status line: pending waits, approved is done, rejected is an error. */
private fun statusColor(status: String): Color = when (status) {
    "pending" -> FreightColors.warn
    "approved" -> FreightColors.emeraldDark
    "rejected" -> FreightColors.danger
    else -> FreightColors.muted
}

/** What the request's load carries and on what vehicle; nothing when its offer is not listed. */
@Composable
private fun TripFacts(trip: Offer?) {
    // The function returns before drawing anything when either the offer or its details are null.
    val d = trip?.details ?: return
    // Blank parts are dropped before joining. Goods alone shows with no separator, and when both
    // parts are blank an empty text line is still drawn.
    Text(listOf(d.goods, d.vehicleType).filter { it.isNotBlank() }.joinToString(" · "), color = FreightColors.muted, fontSize = 13.sp)
}

/** One notice: its message and when it was sent. */
@Composable
private fun NoticeListItem(notice: Notice, lang: AppLanguage) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = FreightColors.surface),
        border = BorderStroke(1.dp, FreightColors.line),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(notice.message, fontSize = 14.sp)
            // A blank createdAt is passed as null rather than as an empty string, so
            // formatDateTime decides how a missing time is shown.
            Text(Formatters.formatDateTime(notice.createdAt.ifBlank { null }, lang), color = FreightColors.muted, fontSize = 12.sp)
        }
    }
}
