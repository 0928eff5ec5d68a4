/*
 * Runs one queued command from its input data through CommandController and logs the start and the
 * result to logcat, LogHelper and AppLogger.
 */
package io.dalsavio

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import io.dalsavio.Helpers.AppLogger
import io.dalsavio.Services.LogHelper
import org.dmfs.rfc5545.DateTime

class ServiceWorker(private val mContext : Context, workerParams : WorkerParameters) :
    CoroutineWorker(mContext, workerParams) {
    final val TAG : String = "ServiceWorker"
    var mLogHelper : LogHelper? = null

    override suspend fun doWork(): Result {

        mLogHelper = LogHelper.getInstance(mContext)

        // The time is read once, so the whole command works from one reference time.
        val dateTime = DateTime.nowAndHere()

        log("starting work, id: " + this@ServiceWorker.id)

        val cmdController = CommandController(mContext)

        // The retry is rescheduled with the linear backoff set in
        // ServiceWorkerHelpers.getWorkRequest.
        val result = try {
            cmdController.parseCommand(inputData, dateTime)
        } catch (e : Exception) {
            Result.retry() // Retry the work on any failure
        }

        log("done with work! " + result)

        return result
    }

    private fun log(message: String) {
        Log.i(TAG, message)
        mLogHelper?.logMessage(TAG, message)
        AppLogger.log2(TAG,message)
    }

}
