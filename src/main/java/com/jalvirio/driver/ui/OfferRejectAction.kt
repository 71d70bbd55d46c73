/*
 * Reports a "reject" action for this offer's id through the shared offer-action callback.
 */
package com.jalvirio.driver.ui

import com.jalvirio.driver.data.Offer

internal class OfferRejectAction(private val onActOffer: (String, String) -> Unit, private val offer: Offer) : () -> Unit { override fun invoke() { onActOffer(offer.id, "reject") } }
