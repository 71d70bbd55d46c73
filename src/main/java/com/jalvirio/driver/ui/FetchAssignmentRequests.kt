package com.jalvirio.driver.ui

import com.jalvirio.driver.data.AssignmentRequest

// A failed requests call degrades to an empty list.
suspend fun DriverViewModel.fetchAssignmentRequests(tok: String): List<AssignmentRequest> =
    runCatching { api.getAssignmentRequests(tok) }.getOrDefault(emptyList())
