/*
 * Requests a one-time code for the entered mobile through the callback; success stores the
 * challenge id and the pair's second value and clears the typed code, while failure stores a
 * message.
 */
package com.jalvirio.driver.ui

import androidx.compose.runtime.MutableState

internal suspend fun requestOtp(
    onRequestOtp: suspend (mobile: String) -> Result<Pair<String, String>>,
    mobileState: MutableState<String>,
    challengeIdState: MutableState<String>,
    devCodeState: MutableState<String>,
    codeState: MutableState<String>,
    errorState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    onRequestOtp(mobileState.value).fold(
        onSuccess = {
            challengeIdState.value = it.first
            devCodeState.value = it.second
            codeState.value = ""
        },
        onFailure = { errorState.value = it.message ?: "خطا در ارسال کد" },
    )
    // Busy is cleared on both outcomes.
    busyState.value = false
}
