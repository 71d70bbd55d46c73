/*
 * Starts a camera capture for this offer's load. It first stores the load id, upload kind, note
 * and a newly created image Uri in shared state, so the camera result callback can finish the
 * upload afterwards.
 */
package com.jalvirio.driver.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.jalvirio.driver.data.Offer
import com.jalvirio.driver.platform.NativeActions

/**
 * The pending fields are written before launch because the launcher's result is only a Boolean.
 * That result carries neither the Uri nor which load it belongs to.
 */
internal class OfferCameraUploadAction(private val offer: Offer, private val context: Context, private val cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>, private val pendingUploadLoadId: MutableState<String?>, private val pendingUploadKind: MutableState<String?>, private val pendingUploadNote: MutableState<String?>, private val pendingCameraUri: MutableState<Uri?>) : (String, String) -> Unit { override fun invoke(kind: String, note: String) { pendingUploadLoadId.value = offer.loadId; pendingUploadKind.value = kind; pendingUploadNote.value = note; val uri = NativeActions.createCameraImageUri(context); pendingCameraUri.value = uri; cameraLauncher.launch(uri) } }
