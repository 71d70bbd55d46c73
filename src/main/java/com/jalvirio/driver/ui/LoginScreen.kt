/*
 * Renders a two-step mobile login card: the user enters a mobile number to request a one-time
 * code, then enters that code to verify it. The remembered challengeId picks the step: blank shows
 * the number step, non-blank shows the code step. Both suspend callbacks run in a coroutine scope
 * tied to this composable, and their Result outcomes write back into remembered state, which
 * recomposes the card. A busy flag disables the buttons while a call is running, and any failure
 * text appears in a tinted box under the active step.
 */
package com.jalvirio.driver.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalvirio.driver.core.AppLanguage
import com.jalvirio.driver.core.Strings

import kotlinx.coroutines.launch

/**
 * The caller owns language, configuration and the actual authentication, while this composable
 * keeps only form state. onRequestOtp yields a challenge id plus an optional second value that is
 * shown as a visible code when present.
 */
@Composable
fun LoginScreen(
    state: DriverUiState,
    onLanguageChange: (AppLanguage) -> Unit,
    onRequestOtp: suspend (mobile: String) -> Result<Pair<String, String?>>,
    onVerifyOtp: suspend (challengeId: String, code: String) -> Result<Unit>,
) {
    val lang = state.language
    // Coroutines launched here are cancelled when LoginScreen leaves composition, so a callback
    // still running at that point does not finish writing state.
    val scope = rememberCoroutineScope()
    // All form state is held with remember, not saved state, so it is reset to the number step
    // whenever LoginScreen leaves and re-enters composition.
    var mobile by remember { mutableStateOf("") }
    var challengeId by remember { mutableStateOf("") }
    var devCode by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // This is true only when publicConfig is non-null and its loginMode equals "fixed". It changes
    // only the button label and the code prompt, not the flow.
    val fixed = state.publicConfig?.loginMode == "fixed"

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(FreightColors.background)
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // There is one chip per AppLanguage entry. The selected chip follows state.language, so a
        // click changes the highlight only once the caller updates that state through
        // onLanguageChange.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            AppLanguage.entries.forEach { l ->
                FilterChip(
                    selected = l == lang,
                    onClick = { onLanguageChange(l) },
                    label = { Text(l.nativeLabel, fontSize = 13.sp) },
                )
            }
        }

        Spacer(Modifier.height(16.dp))

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(22.dp),
            colors = CardDefaults.cardColors(containerColor = FreightColors.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 3.dp),
        ) {
            Column(
                modifier = Modifier.padding(22.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    Modifier
                        .size(64.dp)
                        .clip(RoundedCornerShape(18.dp))
                        .background(FreightColors.emeraldTint),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Default.LocalShipping,
                        contentDescription = null,
                        modifier = Modifier.size(34.dp),
                        tint = FreightColors.emerald,
                    )
                }
                Spacer(Modifier.height(14.dp))
                // The title switches to the invitation heading whenever state.invitationToken is
                // non-blank, and otherwise shows the driver login heading.
                Text(
                    Strings.t(
                        when {
                            state.invitationToken.isNotBlank() -> "پذیرش دعوت شرکت"
                            else -> "ورود راننده"
                        },
                        lang,
                    ),
                    color = FreightColors.ink,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall,
                )
                Spacer(Modifier.height(16.dp))

                // A blank challengeId means no code has been requested yet. Clearing challengeId
                // elsewhere returns the card to this branch.
                if (challengeId.isBlank()) {
                    // Left-to-right layout is forced so the phone digits keep their order when the
                    // surrounding UI is right-to-left.
                    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                        OutlinedTextField(
                            value = mobile,
                            onValueChange = { mobile = it; error = "" },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(Strings.t("شماره موبایل", lang)) },
                            placeholder = { Text("09xxxxxxxxx") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                            singleLine = true,
                            shape = RoundedCornerShape(12.dp),
                        )
                    }
                    Spacer(Modifier.height(14.dp))
                    // The check uses the trimmed length. For example, "0912345678" has 10
                    // characters and passes, while anything shorter sets the error and returns
                    // before busy is set, so no request starts.
                    Button(
                        onClick = {
                            if (mobile.trim().length < 10) {
                                error = "شماره موبایل معتبر وارد کنید."
                                return@Button
                            }
                            busy = true
                            error = ""
                            scope.launch {
                                // Success stores the challenge id, which switches the card to the
                                // code step. It also stores the optional second value as devCode,
                                // with null becoming empty, and clears any earlier code. A failure
                                // shows the exception message, or a fixed fallback when the
                                // message is null.
                                onRequestOtp(mobile)
                                    .onSuccess { (cid, dev) ->
                                        challengeId = cid
                                        devCode = dev ?: ""
                                        code = ""
                                    }
                                    .onFailure { error = it.message ?: "ارسال کد ناموفق بود." }
                                // onSuccess and onFailure run synchronously on the returned
                                // Result, so busy is cleared only after either branch has updated
                                // state.
                                busy = false
                            }
                        },
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        enabled = !busy,
                        shape = RoundedCornerShape(12.dp),
                    ) {
                        // The label depends on fixed, but the click handler is the same in both
                        // modes.
                        Text(
                            Strings.t(if (fixed) "ادامه ورود" else "دریافت کد ورود", lang),
                            fontWeight = FontWeight.Bold,
                        )
                    }
                } else {
                    // A non-blank devCode replaces the prompt and shows the code directly.
                    // Otherwise the prompt text depends on fixed.
                    Text(
                        text = when {
                            devCode.isNotBlank() -> "کد آزمایشی: $devCode"
                            else -> Strings.t(
                                if (fixed) "کد توافق‌شدهٔ پایلوت را وارد کنید." else "کد فرستاده‌شده به موبایل را وارد کنید.",
                                lang,
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                        color = FreightColors.muted,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(12.dp))
                    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                        OutlinedTextField(
                            value = code,
                            onValueChange = { if (it.length <= 6) code = it; error = "" },
                            modifier = Modifier.fillMaxWidth(),
                            textStyle = MaterialTheme.typography.headlineSmall.copy(
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 6.sp,
                                textAlign = TextAlign.Center,
                            ),
                            label = { Text(Strings.t("کد ورود", lang)) },
                            placeholder = { Text("------") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true,
                            shape = RoundedCornerShape(12.dp),
                        )
                    }
                    Spacer(Modifier.height(14.dp))
                    // The button is enabled only when nothing is running and the trimmed code has
                    // at least 4 characters. For example, "123" leaves it disabled and "1234"
                    // enables it. Success changes no local state here, and only a failure writes
                    // an error.
                    Button(
                        onClick = {
                            busy = true
                            error = ""
                            scope.launch {
                                onVerifyOtp(challengeId, code)
                                    .onFailure { error = it.message ?: "کد نادرست یا منقضی است." }
                                // busy is reset after the Result is handled, whether verification
                                // succeeded or failed.
                                busy = false
                            }
                        },
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        enabled = !busy && code.trim().length >= 4,
                        shape = RoundedCornerShape(12.dp),
                    ) {
                        Text(Strings.t("ورود به سامانه", lang), fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.height(6.dp))
                    // Clearing challengeId, code and error returns to the number step with the
                    // typed mobile kept for editing. devCode is not cleared here, but the next
                    // successful request overwrites it. The button is disabled while busy, so the
                    // step cannot change under a running call.
                    TextButton(
                        onClick = {
                            challengeId = ""
                            code = ""
                            error = ""
                        },
                        enabled = !busy,
                    ) { Text(Strings.t("ویرایش شماره موبایل", lang)) }
                }

                // The error box sits outside the step branch, so it appears under whichever step
                // is active. Each text field clears it on change.
                if (error.isNotBlank()) {
                    Spacer(Modifier.height(12.dp))
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(FreightColors.dangerTint)
                            .padding(12.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Text(
                            error,
                            color = FreightColors.danger,
                            fontSize = 13.sp,
                        )
                    }
                }
            }
        }
    }
}
