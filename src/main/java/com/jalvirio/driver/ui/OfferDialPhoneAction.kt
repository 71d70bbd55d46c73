/*
 * Passes the phone number straight to the platform dial helper when invoked, with no formatting or
 * checks here.
 */
package com.jalvirio.driver.ui

import android.content.Context
import com.jalvirio.driver.platform.NativeActions

internal class OfferDialPhoneAction(private val context: Context) : (String) -> Unit { override fun invoke(phone: String) { NativeActions.dialPhone(context, phone) } }
