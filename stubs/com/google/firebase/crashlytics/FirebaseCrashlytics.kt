// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics, which no registry
// here serves): breadcrumbs and non-fatal reports are written to logcat under the tag
// FirebaseCrashlytics.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    fun log(message: String) {
        Log.i("FirebaseCrashlytics", message)
    }

    fun recordException(throwable: Throwable) {
        Log.e("FirebaseCrashlytics", "non-fatal", throwable)
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance() = instance
    }
}
