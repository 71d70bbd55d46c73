/*
 * Opens a file picker for any MIME type. Before that, it records which load, upload kind and note
 * the chosen file belongs to.
 */
package com.jalvirio.driver.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.jalvirio.driver.data.Offer

/**
 * State is set before launch because the picker's result is only a nullable Uri. That Uri cannot
 * identify this offer's load, kind or note.
 */
internal class OfferFilePickerUploadAction(private val offer: Offer, private val filePicker: ManagedActivityResultLauncher<String, Uri?>, private val pendingUploadLoadId: MutableState<String?>, private val pendingUploadKind: MutableState<String?>, private val pendingUploadNote: MutableState<String?>) : (String, String) -> Unit { override fun invoke(kind: String, note: String) { pendingUploadLoadId.value = offer.loadId; pendingUploadKind.value = kind; pendingUploadNote.value = note; filePicker.launch("*/*") } }
