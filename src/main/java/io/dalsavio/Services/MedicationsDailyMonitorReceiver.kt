/*
 * Runs a daily background refresh of all medications through AlarmManager. setup schedules an
 * inexact repeating wake-up alarm that first fires the next day at 02:mm local time, with a random
 * minute. Each delivery reaches onReceive, which queues the refresh and logs the event. setup and
 * clear build the same intent and request code, so clear finds the PendingIntent that setup
 * registered.
 */
package io.dalsavio.Services

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import io.dalsavio.Helpers.AppLogger
import io.dalsavio.ServiceWorkerHelpers
import kotlin.random.Random
import org.dmfs.rfc5545.DateTime
import org.dmfs.rfc5545.Duration

class MedicationsDailyMonitorReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        ServiceWorkerHelpers.queueRefreshAllMedications(context)
        LogHelper.getInstance(context).logEvent("DAILY_MONITOR_REFRESH_MEDICATIONS")
        log("alarm received, refreshing all medications")
    }

    companion object {
        private const val IntentRequestCode = 900
        private const val TAG = "MedicationsDailyMonitorReceiver"

        private const val scheduledHour = 2
        fun setup(context: Context) {
            val intent = Intent(context, MedicationsDailyMonitorReceiver::class.java)
            val flags = PendingIntent.FLAG_UPDATE_CURRENT
            // FLAG_UPDATE_CURRENT reuses the matching PendingIntent. AlarmManager replaces an
            // alarm set with an equal PendingIntent, so calling setup again reschedules it rather
            // than adding a second alarm.
            val pendingIntent = PendingIntent.getBroadcast(context, this.IntentRequestCode, intent, flags)

            val dateTime = DateTime.nowAndHere().addDuration(Duration(1, 1, 0)) // first sync on the next day
            val timeZone = dateTime.timeZone
            // Random.nextInt(0, 59) excludes 59, giving minutes 0–58: setup run at 15:30 gives a
            // first alarm between 02:00 and 02:58 the following day.
            val newTime = DateTime(timeZone, dateTime.year, dateTime.month, dateTime.dayOfMonth, scheduledHour, Random.nextInt(0, 59), 0).timestamp
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Inexact repeating lets the system shift deliveries, so the refresh runs around the
            // chosen time, not exactly at it.
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, newTime, AlarmManager.INTERVAL_DAY, pendingIntent)

            log("daily monitor setup done")
        }

        fun clear(context: Context) {
            val intent = Intent(context, MedicationsDailyMonitorReceiver::class.java)
            val flags = PendingIntent.FLAG_NO_CREATE
            // FLAG_NO_CREATE returns null when no matching alarm was registered, so clear then
            // only logs.
            val pendingIntent: PendingIntent? = PendingIntent.getBroadcast(context, this.IntentRequestCode, intent, flags)
            if (pendingIntent != null) {
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                alarmManager.cancel(pendingIntent)
                pendingIntent.cancel()
            }

            log("cleared monitor")
        }

        fun log(message: String) {
            Log.i(TAG, message)
            AppLogger.log2(TAG, message)
        }
    }
}
