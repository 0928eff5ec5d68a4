/*
 * Turns WorkManager input Data into a call on a CommandHandler: parseCommand reads the action
 * under ACTION_COMMAND, pulls the extras that action needs and passes them with a reference time
 * to the handler. Any exception along the way, including one from a missing required extra,
 * becomes a failure result. A missing user id or a false update result also fails, while every
 * other path, unknown commands included, ends in success.
 */
package io.dalsavio

import android.content.Context
import android.util.Log

import androidx.work.Data
import androidx.work.ListenableWorker

import io.dalsavio.Helpers.AppLogger
import io.dalsavio.Helpers.DbHelper

import org.dmfs.rfc5545.DateTime

/**
 * Handles commands when we schedule them via a WorkManager
 */

class CommandController(private val mContext: Context) {
  companion object {
    const val ACTION_COMMAND: String = "ACTION_COMMAND"
    const val TAG = "BackgroundCommandHandler"
  }

  /**
   * A public var, so another CommandHandler can replace the default after construction.
   */
  var mCommandHandler: CommandHandler = DefaultCommandHandler(mContext)

  suspend fun parseCommand(inputData: Data, referenceTime: DateTime): ListenableWorker.Result {
    val dbHelper = DbHelper.getInstance()
    // Without a user id nothing is dispatched, and the worker reports failure straight away.
    if (dbHelper.userId == null) {
      log("no valid user id, not handling commands")
      return ListenableWorker.Result.failure()
    }
    val command: String? = inputData.getString(ACTION_COMMAND)
    log("doing work, command: $command")
    var processedReferenceTime = referenceTime
    try {
      when (command) {
        Actions.REFRESH_SINGLE_MEDICATION -> {
          // The !! throws when the id extra is missing, and the catch below turns that into
          // failure.
          val medicationId: String = inputData.getString("io.dalsavio.extras.medicationId")!!
          val ignorePrevious: Boolean =
            inputData.getBoolean("io.dalsavio.extras.refreshOptions.ignore_previous", false)
          val referenceTimeMS: Long =
            inputData.getLong("io.dalsavio.extras.refreshOptions.reference_time_ms", 0L)
          // Only a positive stored time replaces the given reference time. 0, the default when the
          // extra is absent, keeps referenceTime, while 5000 becomes DateTime(5000).
          val hasReferenceTime = referenceTimeMS > 0
          if (hasReferenceTime) {
            processedReferenceTime = DateTime(referenceTimeMS)
          }
          log("$medicationId refresh single medication: $ignorePrevious, reference time: $processedReferenceTime ($hasReferenceTime)")
          mCommandHandler.handleRefreshSingleMedication(
            medicationId,
            processedReferenceTime,
            ignorePrevious
          )
        }

        Actions.REFRESH_ALL_MEDICATIONS -> {
          mCommandHandler.handleRefreshMedications(processedReferenceTime)
        }

        // These four actions share one path; the request id falls back to -1 and the payload may
        // be null.
        Actions.SKIP_MEDICATION_TIMING, Actions.DELAY_MEDICATION_TIMING, Actions.NOTIFICATION_CLOSED, Actions.GIVE_MEDICATION_TIMING -> {
          val requestId = inputData.getInt("AlarmService.Id", -1)
          val payload = inputData.getString("AlarmService.Payload")
          mCommandHandler.handleReminderActions(
            command,
            requestId,
            payload,
            processedReferenceTime
          )

        }

        Actions.UPDATE_APP -> {
          val success = mCommandHandler.handleUpdateApp()
          // A false result from the handler is the only way a recognized command fails without an
          // exception.
          if (!success) {
            return ListenableWorker.Result.failure()
          }
        }

        Actions.ALARM_TRIGGERED -> {
          val notificationId =
            inputData.getInt("AlarmService.Id", -1)
          // Unlike the reminder actions, a missing payload here throws, which yields failure.
          val jsonString = inputData.getString("AlarmService.Payload")!!
          mCommandHandler.handleAlarmTriggered(
            notificationId,
            jsonString,
            processedReferenceTime
          )
        }

        // The toast message is only logged; nothing is shown.
        Actions.Helpers._SHOW_TOAST -> {
          log("not showing toast, toast message: ${inputData.getString("io.dalsavio.extras._toastMessage")}")
        }
        else -> {

        }
      }
    } catch (e: Exception) {
      // Only the exception message is logged, not the stack trace.
      log("exception: ${e.message}")
      return ListenableWorker.Result.failure()
    }

    return ListenableWorker.Result.success()
  }


  private fun log(s: String) {
    Log.i(TAG, s)
    // Each message goes to Logcat and to AppLogger under the same tag.
    AppLogger.log2(TAG, s)
  }

}
