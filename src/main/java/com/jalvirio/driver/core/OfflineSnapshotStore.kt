/*
 * Keeps one OfflineSnapshot as JSON in the app's private files directory, doing save, load and
 * clear on the IO dispatcher against that single file.
 */
package com.jalvirio.driver.core

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class OfflineSnapshotStore(context: Context) {
    private val file = File(context.filesDir, "driver_offline_snapshot.json")
    /**
     * Ignoring unknown keys and parsing leniently lets load accept JSON with extra or loosely
     * formatted fields.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        isLenient = true
    }

    suspend fun save(snapshot: OfflineSnapshot): Result<Boolean> = withContext(Dispatchers.IO) {
        runCatching {
            val encoded = json.encodeToString(OfflineSnapshot.serializer(), snapshot)
            // Write to a temp file first, then rename it over the snapshot file
            val tmp = File(file.parentFile, "${file.name}.tmp")
            tmp.writeText(encoded, Charsets.UTF_8)
            // The Result carries renameTo's boolean, so a failed rename comes back as success
            // holding false.
            tmp.renameTo(file)
        }
    }

    suspend fun load(): OfflineSnapshot? = withContext(Dispatchers.IO) {
        runCatching {
            // A missing file yields null, the same value getOrNull gives for unreadable or
            // undecodable text.
            if (!file.exists()) return@runCatching null
            val text = file.readText(Charsets.UTF_8)
            json.decodeFromString(OfflineSnapshot.serializer(), text)
        }.getOrNull()
    }

    suspend fun clear(): Result<Boolean> = withContext(Dispatchers.IO) {
        // Holds delete's boolean, which is false when no snapshot file exists.
        runCatching { file.delete() }
    }
}
