package com.jalvirio.driver.ui

import org.robolectric.shadows.ShadowLooper

/** Runs the main looper (where the view model's coroutines resume) until [done] holds, or fails after [timeoutMs]. */
internal fun awaitThat(timeoutMs: Long = 10_000, describe: () -> Any? = { null }, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        ShadowLooper.idleMainLooper()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting; now: ${describe()}" }
        Thread.sleep(20)
    }
}

internal fun DriverViewModel.await(timeoutMs: Long = 10_000, done: (DriverUiState) -> Boolean): DriverUiState {
    awaitThat(timeoutMs, { state.value }) { done(state.value) }
    return state.value
}
