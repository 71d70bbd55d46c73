/*
 * Opens the accept-confirmation sheet for this offer by replacing the shared sheet state when
 * invoked.
 */
package com.jalvirio.driver.ui

import androidx.compose.runtime.MutableState
import com.jalvirio.driver.data.Offer

internal class OfferAcceptConfirmAction(private val offer: Offer, private val sheet: MutableState<OfferSheet>) : () -> Unit { override fun invoke() { sheet.value = OfferSheet.AcceptConfirm(offer) } }
