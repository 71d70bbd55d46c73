package com.jalvirio.driver.ui

import com.jalvirio.driver.data.Profile

// A failed profile call yields null.
suspend fun DriverViewModel.fetchProfile(tok: String): Profile? =
    runCatching { api.getProfile(tok) }.getOrNull()
