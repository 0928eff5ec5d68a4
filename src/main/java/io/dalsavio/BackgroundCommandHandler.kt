/*
 * Routes a background work request to a command handler, based on the command string in its input
 * Data, and turns the outcome into a WorkManager result. handleCommand first requires a user id
 * from DbHelper. It then reads the extras each command needs and forwards them, with the reference
 * time, to mCommandHandler.
 */
package io.dalsavio

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

import androidx.work.Data
import androidx.work.ListenableWorker

import io.dalsavio.Helpers.DbHelper

import org.dmfs.rfc5545.DateTime

class BackgroundCommandHandler
(
    private val mContext: Context
)
{
    // The property is public and mutable, so it can be replaced before handleCommand runs; every
    // command branch delegates to it.
    var mCommandHandler: CommandHandler = DefaultCommandHandler(mContext)

    suspend fun handleCommand(inputData: Data, referenceTime: DateTime): ListenableWorker.Result
    {
        val userId = DbHelper.getInstance().userId
        // This check comes before the command is read, so without a user id no command runs and
        // the worker reports failure.
        if (userId == null)
        {
            log("no valid user id, not handling commands")
            return ListenableWorker.Result.failure()
        }

        val command = inputData.getString(ACTION_COMMAND)
        log("doing work, command: $command")
        if(command == null)
            // A request that carries no command counts as completed work.
            return ListenableWorker.Result.success()

        when(command)
        {
            "io.dalsavio.actions.refresh_all_medications" ->
            {
                mCommandHandler.handleRefreshMedications(referenceTime)
            }
            "io.dalsavio.actions.refresh_single_medication" ->
            {
                // The !! throws if this extra is missing, rather than returning a Result;
                // ignore_previous defaults to false.
                val medicationId = inputData.getString("io.dalsavio.extras.medicationId")!!
                val ignorePrevious = inputData.getBoolean("io.dalsavio.extras.refreshOptions.ignore_previous", false)
                log("$medicationId refresh single medication: $ignorePrevious")
                mCommandHandler.handleRefreshSingleMedication(medicationId, referenceTime, ignorePrevious)
            }
            "io.dalsavio.actions.helpers._show_toast" ->
            {
                log("not showing toast, toast message: ${inputData.getString("io.dalsavio.extras._toastMessage")}")
            }
            "io.dalsavio.actions.alarm_triggered" ->
            {
                // The id falls back to -1 when absent, but a missing payload throws.
                val id = inputData.getInt("AlarmService.Id", -1)
                val payload = inputData.getString("AlarmService.Payload")!!
                mCommandHandler.handleAlarmTriggered(id, payload, referenceTime)
            }
            "io.dalsavio.actions.give_medication_timing", "io.dalsavio.actions.skip_medication_timing",
            "io.dalsavio.actions.delay_medication_timing", "io.dalsavio.actions.notification_closed" ->
            {
                // Here the payload may be null, and the command string tells the handler which of
                // the four actions occurred.
                val id = inputData.getInt("AlarmService.Id", -1)
                val payload = inputData.getString("AlarmService.Payload")
                mCommandHandler.handleReminderActions(command, id, payload, referenceTime)
            }
            "io.dalsavio.actions.update_app" ->
            {
                val result = mCommandHandler.handleUpdateApp()
                // This is the only branch whose outcome chooses between success and failure.
                if(result)
                    return ListenableWorker.Result.success()
                else
                    return ListenableWorker.Result.failure()
            }
            else ->
            {}
        }

        return ListenableWorker.Result.success()
    }

    private fun showToast(toastMessage: String)
    {
        // Posting to the main looper runs the Toast on the UI thread, 1000 ms later.
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            log("Showing toast, message: $toastMessage")
            Toast.makeText(mContext, toastMessage, Toast.LENGTH_LONG).show()
        }, 1000)
    }

    private fun log(message: String)
    {
        Log.i("ReactNative", message)
    }

    companion object{
        const val ACTION_COMMAND = "ACTION_COMMAND"
    }
}
