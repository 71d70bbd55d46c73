// Stand-in for the Firebase Cloud Messaging SDK's com.google.firebase.messaging.FirebaseMessaging:
// push servers can't be reached here, so the push token is made up locally (a random id kept for
// the process) and handed out as an already completed Task. Only the members FcmRegistrar calls.
package com.google.firebase.messaging

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val localToken = "local-" + UUID.randomUUID()

    val token: Task<String>
        get() = CompletedTask(localToken)

    private class CompletedTask<T>(override val result: T) : Task<T>() {
        override val isSuccessful: Boolean = true
        override fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
            listener.onComplete(this)
            return this
        }
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
