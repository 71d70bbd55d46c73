package com.jalvirio.driver.ui

import com.jalvirio.driver.data.Notice

// A failed notifications call degrades to an empty list.
suspend fun DriverViewModel.fetchNotices(tok: String): List<Notice> =
    runCatching { api.getNotifications(tok) }.getOrDefault(emptyList())
