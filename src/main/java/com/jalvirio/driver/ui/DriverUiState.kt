/*
 * Holds the driver screen's whole state as one immutable data class: session, selected tab, sync
 * and connection flags, fetched offers, requests, notices and profile, plus string-keyed caches of
 * city points and trip details. Body properties derive counts and a pending-request map from the
 * lists on every read.
 */
package com.jalvirio.driver.ui

import com.jalvirio.driver.core.AppLanguage
import com.jalvirio.driver.data.Actor
import com.jalvirio.driver.data.AssignmentRequest
import com.jalvirio.driver.data.Location
import com.jalvirio.driver.data.Notice
import com.jalvirio.driver.data.Offer
import com.jalvirio.driver.data.Point
import com.jalvirio.driver.data.Profile
import com.jalvirio.driver.data.PublicConfig
import com.jalvirio.driver.platform.NavigationUrls

/**
 * Properties declared in the body are not constructor parameters, so equals and copy ignore them.
 */
data class DriverUiState(
    val booted: Boolean = false,
    val language: AppLanguage = AppLanguage.FA,
    val publicConfig: PublicConfig? = null,
    val token: String? = null,
    val actor: Actor? = null,
    val invitationToken: String = "",
    val targetOfferId: String = "",
    val tab: DriverTab = DriverTab.OFFERS,
    val sseConnected: Boolean = false,
    val offlineMode: Boolean = false,
    val lastSyncedMs: Long = 0L,
    val refreshing: Boolean = false,
    val busy: Boolean = false,
    val error: String = "",
    val message: String = "",
    val available: Boolean = false,
    val offers: List<Offer> = emptyList(),
    val requests: List<AssignmentRequest> = emptyList(),
    val notices: List<Notice> = emptyList(),
    val profile: Profile? = null,
    val cities: List<String> = emptyList(),
    val resolvedCityPoints: Map<String, Point> = emptyMap(),
    val tripDetails: Map<String, TripDetailState> = emptyMap(),
) {
    val ongoingOfferCount: Int get() = offers.count { it.isOngoing() }
    /**
     * Status must equal "pending" exactly; in the map below, pending requests sharing an offerId
     * keep only the last.
     */
    val pendingRequestCount: Int get() = requests.count { it.status == "pending" }
    /** O(1) lookup: offerId -> AssignmentRequest (pending only) */
    val pendingRequestByOffer: Map<String, AssignmentRequest>
        get() = requests.filter { it.status == "pending" }.associateBy { it.offerId }
    /**
     * Tries the location's own point, then the cache key "country:city" with the city trimmed ("
     * Tabriz " gives "IR:Tabriz"), then NavigationUrls.
     */
    fun resolveLocationPoint(location: Location): Point? = location.point
        ?: resolvedCityPoints["${location.country}:${location.city.trim()}"]
        ?: NavigationUrls.resolvePoint(location)
}
