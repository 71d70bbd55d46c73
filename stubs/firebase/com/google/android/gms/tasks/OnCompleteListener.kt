// Stand-in for Google Play services' com.google.android.gms.tasks.OnCompleteListener (Firebase SDK):
// push servers can't be reached here, so only the member FcmRegistrar calls exists.
package com.google.android.gms.tasks

fun interface OnCompleteListener<TResult> {
    fun onComplete(task: Task<TResult>)
}
