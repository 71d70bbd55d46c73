/*
 * Declares named accessors over Compose state holders, two handlers for the results of the file
 * picker and the camera, and the composable that lays out the offers list. A document upload spans
 * two steps: the pending load id, kind and note (and the target Uri for the camera) must be stored
 * before a launcher starts, and the matching result handler then reads them. The result handler
 * calls onUploadDocument and clears the note. The composable builds the list container and hands
 * every state holder and launcher to offersScreenItems.
 */
package com.jalvirio.driver.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalvirio.driver.core.AppLanguage

// State accessors used by the offers screen, the document upload callbacks, and the
// composable body that lays out the offers list. The list items are built by
// offersScreenItems.
private var MutableState<Boolean>.showPast: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<String>.stageFilter: String
    get() = value
    set(v) { value = v }

private var MutableState<OfferSheet>.sheet: OfferSheet
    get() = value
    set(v) { value = v }

/**
 * Reads and writes longValue, so the time is kept as a primitive long rather than a boxed one.
 */
private var MutableLongState.nowMs: Long
    get() = longValue
    set(v) { longValue = v }

/**
 * A null id means no upload is pending, and both result handlers then do nothing.
 */
private var MutableState<String?>.pendingUploadLoadId: String?
    get() = value
    set(v) { value = v }

private var MutableState<String>.pendingUploadKind: String
    get() = value
    set(v) { value = v }

private var MutableState<String>.pendingUploadNote: String
    get() = value
    set(v) { value = v }

/**
 * The camera result carries only a Boolean, so the target Uri must be held here from launch until
 * the result arrives.
 */
private var MutableState<Uri?>.pendingCameraUri: Uri?
    get() = value
    set(v) { value = v }

// Result of the file picker: uploads the chosen file for the pending load and clears the note.
private fun onDocumentPicked(
    onUploadDocument: (String, String, String, Uri) -> Unit,
    pendingUploadLoadId: MutableState<String?>,
    pendingUploadKind: MutableState<String>,
    pendingUploadNote: MutableState<String>,
    uri: Uri?
) {
    // Copied into a local because a property with a custom getter cannot be smart-cast to
    // non-null.
    val loadId = pendingUploadLoadId.pendingUploadLoadId
    if (uri != null && loadId != null) {
        onUploadDocument(loadId, pendingUploadKind.pendingUploadKind, pendingUploadNote.pendingUploadNote, uri)
        // Only the note is reset. The load id and kind stay until they are overwritten, and a
        // cancelled pick (null uri) leaves the note in place.
        pendingUploadNote.pendingUploadNote = ""
    }
}

// Result of the camera: uploads the captured photo for the pending load and clears the note.
private fun onCameraResult(
    onUploadDocument: (String, String, String, Uri) -> Unit,
    pendingUploadLoadId: MutableState<String?>,
    pendingCameraUri: MutableState<Uri?>,
    pendingUploadKind: MutableState<String>,
    pendingUploadNote: MutableState<String>,
    captured: Boolean
) {
    val loadId = pendingUploadLoadId.pendingUploadLoadId
    val uri = pendingCameraUri.pendingCameraUri
    // All three must hold. For example, captured true with a null load id uploads nothing and
    // keeps the note; captured false after a cancel does the same.
    if (captured && uri != null && loadId != null) {
        onUploadDocument(loadId, pendingUploadKind.pendingUploadKind, pendingUploadNote.pendingUploadNote, uri)
        pendingUploadNote.pendingUploadNote = ""
    }
}

/**
 * The list fills the box with 12dp horizontal padding and 10dp between items. The list scroll
 * position comes from the caller's listState.
 */
@Composable
private fun BoxScope.offersScreenContent(listState: LazyListState, state: DriverUiState, visible: List<Any>, onToggleAvailability: () -> Unit, lang: AppLanguage, onRefresh: () -> Unit, ongoing: List<Any>, showPast: MutableState<Boolean>, past: List<Any>, stageFilter: MutableState<String>, onActOffer: (Any, Any) -> Unit, onOpenRequests: () -> Unit, context: Context, onRecordMilestone: (String, String, String, Uri) -> Unit, cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>, filePicker: ManagedActivityResultLauncher<String, Uri?>, onOpenDocument: (Uri) -> Unit, nowMs: MutableLongState, sheet: MutableState<OfferSheet>, pendingUploadLoadId: MutableState<String?>, pendingUploadKind: MutableState<String>, pendingUploadNote: MutableState<String>, pendingCameraUri: MutableState<Uri?>) { LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 12.dp),
        state = listState,
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The MutableState holders are passed as they are, not their current values, so the items
        // share the same state objects as this screen.
        offersScreenItems(
        state = state,
        visible = visible,
        onToggleAvailability = onToggleAvailability,
        lang = lang,
        onRefresh = onRefresh,
        ongoing = ongoing,
        showPast = showPast,
        past = past,
        stageFilter = stageFilter,
        onActOffer = onActOffer,
        onOpenRequests = onOpenRequests,
        context = context,
        onRecordMilestone = onRecordMilestone,
        cameraLauncher = cameraLauncher,
        filePicker = filePicker,
        onOpenDocument = onOpenDocument,
        nowMs = nowMs,
        sheet = sheet,
        pendingUploadLoadId = pendingUploadLoadId,
        pendingUploadKind = pendingUploadKind,
        pendingUploadNote = pendingUploadNote,
        pendingCameraUri = pendingCameraUri
    )
    } }
