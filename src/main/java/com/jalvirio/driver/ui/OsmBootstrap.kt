/*
 * Configures the osmdroid library once per process: installs the TLS helper for
 * HttpsURLConnection, sets the user agent, and places the base path and tile cache under the app
 * cache directory.
 */
package com.jalvirio.driver.ui

import android.content.Context
import com.jalvirio.driver.data.TlsTrustHelper
import java.io.File
import org.osmdroid.config.Configuration

/** Single-shot Osmdroid configuration. */
object OsmBootstrap {

        @Volatile private var initialized = false

    fun ensureInitialized(context: Context) {
        if (initialized) return
        synchronized(this) {
            // The second check inside the lock stops two racing callers from both running the
            // setup.
            if (initialized) return
            val appContext = context.applicationContext
            TlsTrustHelper.installForHttpsUrlConnection(appContext)
            val cfg = Configuration.getInstance()
            cfg.userAgentValue = "JalviRioDriver/1.2.0 (Android)"
            // Tile cache lives in the app cache dir.
            val basePath = File(appContext.cacheDir, "osmdroid")
            basePath.mkdirs()
            cfg.osmdroidBasePath = basePath
            val tileDir = File(basePath, "tiles")
            tileDir.mkdirs()
            cfg.osmdroidTileCache = tileDir
            // This is set last, so callers that skip the lock only see true once setup has
            // finished.
            initialized = true
        }
    }
}
