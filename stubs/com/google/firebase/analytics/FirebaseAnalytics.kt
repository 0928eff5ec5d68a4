// Stand-in for Google Analytics for Firebase (com.google.firebase:firebase-analytics, which no
// registry here serves): each event is written to logcat under the tag FirebaseAnalytics.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    fun logEvent(name: String, params: Bundle?) {
        Log.i("FirebaseAnalytics", "event: $name " + (params?.keySet()?.sorted()?.joinToString { "$it=${params.get(it)}" } ?: ""))
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}
