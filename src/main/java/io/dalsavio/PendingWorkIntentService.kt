/*
 * Turns a notification action intent into WorkManager input for ServiceWorker. The action becomes
 * ACTION_COMMAND and the payload and request id are copied over, then the work is queued under the
 * intent's action id extra as a unique name. Any other action queues nothing.
 */
package io.dalsavio

import android.app.IntentService
import android.content.Intent
import android.util.Log
import androidx.work.Data

class PendingWorkIntentService : IntentService("PendingIntentToServiceWorker") {

    override fun onHandleIntent(intent: Intent?) {
        val actionId = intent!!.action

        var dataBuilder = Data.Builder()

        dataBuilder.putString("ACTION_COMMAND", actionId)

        when (actionId) {
            "io.dalsavio.actions.skip_medication_timing",
            "io.dalsavio.actions.delay_medication_timing",
            "io.dalsavio.actions.notification_closed",
            "io.dalsavio.actions.give_medication_timing" -> {

                val uniqueId = intent.getStringExtra("io.dalsavio.extras.actionId")!!
                // Defaults to -1 when the extra is absent.
                val requestId = intent.getIntExtra("io.dalsavio.extras.requestId", -1)

                dataBuilder.putString("AlarmService.Payload", intent.getStringExtra("io.dalsavio.extras.payload"))
                dataBuilder.putInt("AlarmService.Id", requestId)

                ServiceWorkerHelpers.queueUniqueWork(getApplicationContext(), dataBuilder.build(), uniqueId)
            }
        }

    }
    private fun log(value: String) {
        Log.i("ReactNative", value)
    }
}
