/*
 * Opens a confirmation sheet for withdrawing an assignment request. Unlike the other sheet
 * actions, it receives the request at call time rather than at construction.
 */
package com.jalvirio.driver.ui

import androidx.compose.runtime.MutableState
import com.jalvirio.driver.data.AssignmentRequest

internal class OfferWithdrawRequestConfirmAction(private val sheet: MutableState<OfferSheet>) : (AssignmentRequest) -> Unit { override fun invoke(req: AssignmentRequest) { sheet.value = OfferSheet.WithdrawRequestConfirm(req) } }
