/*
 * Copies the given text to the clipboard under the given label. It then shows a short toast whose
 * message is localized through Strings.t for the chosen language.
 */
package com.jalvirio.driver.ui

import android.content.Context
import android.widget.Toast
import com.jalvirio.driver.core.AppLanguage
import com.jalvirio.driver.core.Strings
import com.jalvirio.driver.platform.NativeActions

internal class OfferCopyTextAction(private val context: Context, private val lang: AppLanguage) : (String, String) -> Unit { override fun invoke(label: String, text: String) { NativeActions.copyToClipboard(context, label, text); Toast.makeText(context, Strings.t("نشانی کپی شد.", lang), Toast.LENGTH_SHORT).show() } }
