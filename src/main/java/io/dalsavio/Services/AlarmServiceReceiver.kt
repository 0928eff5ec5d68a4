/*
 * Receives alarm broadcasts and turns them into background work. onReceive hands every intent to
 * the WorkManager controller. AlarmReceiverController.handleIntent filters on ACTION_ALARM and
 * dispatches on the AlarmType extra, sending a normal alarm to triggerAlarm and a secondary one to
 * requestRefreshMedication. The deprecated subclass implements these steps by starting
 * AppBackgroundService, while the other queues work through ServiceWorkerHelpers.
 */
package io.dalsavio.Services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.work.Data
import io.dalsavio.AppBackgroundService
import io.dalsavio.Helpers.AppLogger
import io.dalsavio.Helpers.MedicationTimingPayload
import io.dalsavio.ServiceWorkerHelpers

class AlarmServiceReceiver : BroadcastReceiver() {
    @Deprecated(message = "Use the WorkManager version")
    class AlarmReceiverControllerService : AlarmReceiverController() {
        override fun triggerAlarm(context: Context, intent: Intent) {
            // A missing id extra yields -1, which is logged and forwarded unchanged.
            val alarmId = intent.getIntExtra(AlarmService.AlarmIdKey, -1)
            log("Got alarm for id:$alarmId")
            val notificationTitle = intent.getStringExtra(AlarmService.AlarmNotificationTitle)
            val notificationBody = intent.getStringExtra(AlarmService.AlarmNotificationBody)
            val payload = intent.getStringExtra(AlarmService.AlarmPayload)
            val serviceIntent = Intent(context, AppBackgroundService::class.java)
            serviceIntent.action = "io.dalsavio.actions.alarm_triggered"
            serviceIntent.putExtra(AlarmService.AlarmIdKey, alarmId)
            serviceIntent.putExtra(AlarmService.AlarmNotificationTitle, notificationTitle)
            serviceIntent.putExtra(AlarmService.AlarmNotificationBody, notificationBody)
            serviceIntent.putExtra(AlarmService.AlarmPayload, payload)

            // From Android O on, apps in the background may not start services directly, so a
            // foreground start is used, and the service must then call startForeground promptly or
            // the system stops it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent)
            } else {
                context.startService(serviceIntent)
            }
        }

        override fun requestRefreshMedication(context: Context, intent: Intent) {
            val payloadString = intent.getStringExtra(AlarmService.AlarmPayload)
            val payload = MedicationTimingPayload.parse(payloadString)
            val id = payload!!.medicationId
            val serviceIntent = Intent(context, AppBackgroundService::class.java)
            serviceIntent.action = "io.dalsavio.actions.refresh_single_medication"
            serviceIntent.putExtra("io.dalsavio.extras.medicationId", id)
            // Alarm-driven refreshes always ask to ignore the previous state.
            serviceIntent.putExtra("io.dalsavio.extras.refreshOptions.ignore_previous", true)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent)
            } else {
                context.startService(serviceIntent)
            }
        }
    }

    class AlarmReceiverControllerWorkManager : AlarmReceiverController() {
        override fun triggerAlarm(context: Context, intent: Intent) {
            val alarmId = intent.getIntExtra(AlarmService.AlarmIdKey, -1)
            log("Got alarm for id:$alarmId")
            val notificationTitle = intent.getStringExtra(AlarmService.AlarmNotificationTitle)
            val notificationBody = intent.getStringExtra(AlarmService.AlarmNotificationBody)
            val payload = intent.getStringExtra(AlarmService.AlarmPayload)
            val inputData = Data.Builder()

            // ACTION_COMMAND selects the action for the queued work. The other entries copy the
            // intent extras under the same keys, and title and body stay null when the intent
            // lacks them.
            inputData.putString("ACTION_COMMAND", "io.dalsavio.actions.alarm_triggered")
            inputData.putInt(AlarmService.AlarmIdKey, alarmId)
            inputData.putString(AlarmService.AlarmNotificationTitle, notificationTitle)
            inputData.putString(AlarmService.AlarmNotificationBody, notificationBody)
            inputData.putString(AlarmService.AlarmPayload, payload)
            val workData = inputData.build()
            ServiceWorkerHelpers.queueWork(context, workData)
        }

        override fun requestRefreshMedication(context: Context, intent: Intent) {
            val payloadString = intent.getStringExtra(AlarmService.AlarmPayload)
            // A missing time extra yields 0. Both the parsed payload and its medicationId are
            // forced non-null, so a payload that fails to parse, or has no medicationId, throws
            // inside the receiver.
            val scheduledTime = intent.getLongExtra(AlarmService.AlarmTimeKey, 0)
            val payload = MedicationTimingPayload.parse(payloadString)
            val id = payload!!.medicationId
            // The true argument matches the ignore_previous flag the deprecated controller sends,
            // and the scheduled alarm time is passed along as well.
            ServiceWorkerHelpers.queueRefreshSingleMedications(context, id!!, true, scheduledTime)
        }

    }

    abstract class AlarmReceiverController {
        fun handleIntent(context: Context, intent: Intent) {
            log("received intent")
            if (intent.action == AlarmService.ACTION_ALARM) {
                val alarmType = intent.getStringExtra(AlarmService.AlarmType)
                log("alarm type: $alarmType")
                // Any other or missing AlarmType falls through the when with no action, as does
                // any intent whose action is not ACTION_ALARM.
                when (alarmType) {
                    AlarmService.AlarmTypeNormal -> triggerAlarm(context, intent)
                    AlarmService.AlarmTypeSecondary -> requestRefreshMedication(context, intent)
                }
            }
        }
        abstract fun triggerAlarm(context: Context, intent: Intent)
        abstract fun requestRefreshMedication(context: Context, intent: Intent)

        protected fun log(message: String) {
            Log.i(TAG, message)
            AppLogger.log2(TAG, message)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Every broadcast goes through a new WorkManager controller; the deprecated service
        // controller is not used here.
        AlarmReceiverControllerWorkManager().handleIntent(context, intent)
    }

    companion object {
        const val TAG: String = "AlarmServiceReceiver"
    }
}
