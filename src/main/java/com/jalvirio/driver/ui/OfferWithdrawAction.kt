/*
 * Sends a "withdraw" action for this offer's id through the same callback the reject action uses.
 */
package com.jalvirio.driver.ui

import com.jalvirio.driver.data.Offer

internal class OfferWithdrawAction(private val onActOffer: (String, String) -> Unit, private val offer: Offer) : () -> Unit { override fun invoke() { onActOffer(offer.id, "withdraw") } }
