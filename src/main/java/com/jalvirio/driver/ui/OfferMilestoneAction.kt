/*
 * Forwards a milestone stage and note to the record callback, adding this offer's id and load id
 * as the first two arguments.
 */
package com.jalvirio.driver.ui

import com.jalvirio.driver.data.Offer

internal class OfferMilestoneAction(private val onRecordMilestone: (String, String, String, String) -> Unit, private val offer: Offer) : (String, String) -> Unit { override fun invoke(stage: String, note: String) { onRecordMilestone(offer.id, offer.loadId, stage, note) } }
