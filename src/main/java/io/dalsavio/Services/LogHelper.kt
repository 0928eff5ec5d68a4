/*
 * Sends app events and diagnostic messages to Firebase Analytics and Crashlytics through one
 * shared instance. getInstance builds that instance on its first call. After that, logEvent
 * records to Analytics and mirrors the event name into the crash log, while logMessage and
 * logException go to Crashlytics only.
 */
package io.dalsavio.Services

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics

public class LogHelper(
    analyticsService: FirebaseAnalytics,
    crashlyticsService: FirebaseCrashlytics
) {
    companion object {
        var _instance: LogHelper? = null

        /**
         * Creates the instance only on the first call. Later calls return the same instance and
         * ignore their context.
         */
        fun getInstance(context: Context): LogHelper {
            if (_instance == null) {
                val analytics = FirebaseAnalytics.getInstance(context)
                val crashlytics = FirebaseCrashlytics.getInstance()
                _instance = LogHelper(analytics, crashlytics)
            }
            return _instance!!
        }
    }

    private val firebaseAnalytics = analyticsService
    private val firebaseCrashlytics = crashlyticsService

    public fun logEvent(eventName: String) {
        firebaseAnalytics.logEvent(eventName, null)
        // The Event: prefix keeps events apart from plain messages in the crash log.
        firebaseCrashlytics.log("Event: $eventName")
    }

    public fun logEvent(eventName: String, bundle: Bundle) {
        firebaseAnalytics.logEvent(eventName, bundle)
        firebaseCrashlytics.log("Event: $eventName")
    }

    public fun logMessage(tag: String, message: String) {
        firebaseCrashlytics.log("$tag: $message")
    }

    public fun logMessage(message: String) {
        firebaseCrashlytics.log(message)
    }

    public fun logException(exception: Throwable) {
        firebaseCrashlytics.recordException(exception)
    }
}
