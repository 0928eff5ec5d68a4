/*
 * Builds WorkManager input data from an ACTION_COMMAND string plus extras, wraps it in a one-time
 * request for ServiceWorker, and enqueues it either plainly or under a unique name. Refreshes are
 * unique, so repeats collapse while earlier work is unfinished; toasts are queued plainly, so each
 * one runs.
 */
package io.dalsavio

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import io.dalsavio.Helpers.AppLogger
import io.dalsavio.Services.LogHelper
import java.util.concurrent.TimeUnit

object ServiceWorkerHelpers {

    val TAG = "ServiceWorkersHelpers"

    /**
     * Sends each message to logcat, LogHelper and AppLogger.
     */
    private fun log(context : Context, message : String) {
        Log.i(TAG, message)
        LogHelper.getInstance(context).logMessage(TAG, message)
        AppLogger.log2(TAG, message)
    }

    fun queueRefreshAllMedications(context : Context) {
        val dataBuilder = Data.Builder()

        dataBuilder.putString("ACTION_COMMAND", "io.dalsavio.actions.refresh_all_medications")

        log(context, "queueRefreshAllMedications")

        queueUniqueWork(context, dataBuilder.build(), "REFRESH_ALL_MEDICATIONS")
    }

    /**
     * The medication id is also the unique work name, so a second refresh for the same id is
     * dropped while the first is pending or running; PendingWorkIntentService's action ids share
     * this same name space.
     */
    fun queueRefreshSingleMedications(context: Context,
                                      medicationId: String,
                                      ignorePreviousTiming : Boolean,
                                      referenceTimeMs : Long = 0) {
        val dataBuilder = Data.Builder()
        dataBuilder.putString("ACTION_COMMAND", "io.dalsavio.actions.refresh_single_medication")
        dataBuilder.putString("io.dalsavio.extras.medicationId", medicationId)
        dataBuilder.putBoolean("io.dalsavio.extras.refreshOptions.ignore_previous", ignorePreviousTiming)

        // The reference time is stored only when it is positive, so the default 0 leaves the key
        // out.
        if (referenceTimeMs > 0) {
            dataBuilder.putLong("io.dalsavio.extras.refreshOptions.reference_time_ms", referenceTimeMs)
        }

        log(context, "queueRefreshSingleMedications")
        log(context, "with reference time: " + referenceTimeMs)

        queueUniqueWork(context, dataBuilder.build(), medicationId)
    }

    fun queueShowToast(context: Context, message : String?) {
        val dataBuilder = Data.Builder()
        dataBuilder.putString("io.dalsavio.extras._toastMessage", message)
        dataBuilder.putString("ACTION_COMMAND", "io.dalsavio.actions.helpers._show_toast")

        log(context, "queueRefreshSingleMedications")

        queueWork(context, dataBuilder.build())
    }

    /**
     * With linear backoff and a 10,000 ms base, the nth retry waits about n times 10 seconds.
     */
    private fun getWorkRequest(inputData : Data) : OneTimeWorkRequest {
        return OneTimeWorkRequest.Builder(ServiceWorker::class.java)
            .setInputData(inputData)
            .setBackoffCriteria(BackoffPolicy.LINEAR, 10_000, TimeUnit.MILLISECONDS)
            .build()
    }

    fun queueWork(context : Context, inputData: Data) {
        val oneTimeRequest = getWorkRequest(inputData)

        log(context, "queued work, action: " + inputData.getString("ACTION_COMMAND"))

        WorkManager.getInstance(context).enqueue(oneTimeRequest)
    }

    /**
     * KEEP ignores the new request when unfinished work with the same name exists, so its input
     * data is discarded, not merged.
     */
    fun queueUniqueWork(context: Context, inputData: Data, uniqueWorkString: String) {
        val oneTimeRequest = getWorkRequest(inputData)

        log(context, "queued unique work, action: " + inputData.getString("ACTION_COMMAND"))

        WorkManager.getInstance(context).enqueueUniqueWork(uniqueWorkString, ExistingWorkPolicy.KEEP, oneTimeRequest)
    }

}
