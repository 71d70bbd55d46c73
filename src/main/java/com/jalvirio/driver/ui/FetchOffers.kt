/*
 * Fetches offers for the given token through the view model's API.
 */
package com.jalvirio.driver.ui

import com.jalvirio.driver.data.Offer

/**
 * No fallback here, so a failed call throws to the caller.
 */
suspend fun DriverViewModel.fetchOffers(tok: String): List<Offer> = api.getOffers(tok)
