package com.jalvirio.driver.platform

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import com.jalvirio.driver.core.SecureTokenStore
import com.jalvirio.driver.data.FreightApi
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** Registers this installation's push token with the server after sign-in. */
object FcmRegistrar {
    /**
     * Asks Firebase Messaging for the current push token and stores it on the server under this
     * installation's id. Any failure (no token, network, server) ends quietly; the next sign-in
     * tries again. Firebase Messaging finds the app by itself, so the context goes unused.
     */
    suspend fun syncCurrentToken(context: Context, api: FreightApi, store: SecureTokenStore, token: String) {
        runCatching {
            val pushToken = suspendCancellableCoroutine<String?> { cont ->
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    cont.resume(if (task.isSuccessful) task.result else null)
                }
            } ?: return
            api.registerDeviceToken(token, store.installationId(), pushToken)
        }
    }
}
