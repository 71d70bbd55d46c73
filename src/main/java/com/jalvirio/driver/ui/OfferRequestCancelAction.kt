/*
 * Opens the request dialog for this offer in "cancel" mode. The close variant differs only in the
 * string passed.
 */
package com.jalvirio.driver.ui

import androidx.compose.runtime.MutableState
import com.jalvirio.driver.data.Offer

internal class OfferRequestCancelAction(private val offer: Offer, private val sheet: MutableState<OfferSheet>) : () -> Unit { override fun invoke() { sheet.value = OfferSheet.RequestDialog(offer, "cancel") } }
