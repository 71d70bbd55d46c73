package com.jalvirio.driver.ui

import com.jalvirio.driver.data.AssignmentRequest
import com.jalvirio.driver.data.Offer
import com.jalvirio.driver.data.Point

/** Sheets and dialogs that can be shown for an offer. */
sealed class OfferSheet {
    /**
     * Confirmation before accepting the offer. The class is sealed, so a `when` over OfferSheet
     * must handle every sheet type, and each one carries only the data its sheet needs.
     */
    data class AcceptConfirm(val offer: Offer) : OfferSheet()

    /** Request dialog for an offer; [kind] tells which request it is. */
    data class RequestDialog(val offer: Offer, val kind: String) : OfferSheet()

    /** Confirmation before withdrawing one of the driver's assignment requests. */
    data class WithdrawRequestConfirm(val req: AssignmentRequest) : OfferSheet()

    /** Navigation app picker for the given [point]. */
    data class NavChooser(
        val title: String,
        val subtitle: String,
        val point: Point
    ) : OfferSheet()
}
