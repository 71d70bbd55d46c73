/*
 * Lists the three driver screen tabs that DriverUiState.tab switches between.
 */
package com.jalvirio.driver.ui

enum class DriverTab { OFFERS, PROFILE, REQUESTS }
