/*
 * Opens the request dialog for this offer in "close" mode, writing the same shared sheet state as
 * the cancel request.
 */
package com.jalvirio.driver.ui

import androidx.compose.runtime.MutableState
import com.jalvirio.driver.data.Offer

internal class OfferRequestCloseAction(private val offer: Offer, private val sheet: MutableState<OfferSheet>) : () -> Unit { override fun invoke() { sheet.value = OfferSheet.RequestDialog(offer, "close") } }
