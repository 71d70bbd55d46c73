/*
 * Submits the typed code with the stored challenge id through the callback; only a failure writes
 * state here, storing its message or a fallback.
 */
package com.jalvirio.driver.ui

import androidx.compose.runtime.MutableState

internal suspend fun verifyOtp(
    onVerifyOtp: suspend (challengeId: String, code: String) -> Result<Unit>,
    challengeIdState: MutableState<String>,
    codeState: MutableState<String>,
    errorState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    onVerifyOtp(challengeIdState.value, codeState.value).fold(
        onSuccess = { },
        onFailure = { errorState.value = it.message ?: "کد نامعتبر است" },
    )
    // Busy is cleared whether verification succeeded or failed.
    busyState.value = false
}
