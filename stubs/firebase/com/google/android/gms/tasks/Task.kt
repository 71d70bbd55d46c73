// Stand-in for Google Play services' com.google.android.gms.tasks.Task (Firebase SDK): push servers
// can't be reached here, so only the members FcmRegistrar calls exist, with the real names.
package com.google.android.gms.tasks

/** A finished or pending result, as the real Task; listeners run once it completes. */
abstract class Task<TResult> {
    abstract val isSuccessful: Boolean
    abstract val result: TResult
    abstract fun addOnCompleteListener(listener: OnCompleteListener<TResult>): Task<TResult>
}
