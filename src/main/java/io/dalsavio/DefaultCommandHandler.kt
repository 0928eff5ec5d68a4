/*
 * Implements the CommandHandler entry points by building new helper objects on each call and
 * delegating the work to them. Each command converts its DateTime reference to seconds via
 * RRuleHelpers and uses the shared DbHelper instance and its userId. Refreshes and alarms go
 * through a MedicationController wired to a MedicationActionHandler with its own AlarmService.
 * Reminder actions go through a ReminderActionHandler, whose nested callback clears notifications,
 * schedules alarm clocks and refreshes one medication.
 */
package io.dalsavio

import android.content.Context
import android.util.Log

import androidx.core.app.NotificationManagerCompat

import io.dalsavio.Helpers.AppLogger
import io.dalsavio.Helpers.DbHelper
import io.dalsavio.Helpers.MedicationActionHandler
import io.dalsavio.Helpers.MedicationController
import io.dalsavio.Helpers.MigrationHelper
import io.dalsavio.Helpers.MigrationService
import io.dalsavio.Helpers.RRuleHelpers
import io.dalsavio.Helpers.ReminderActionHandler
import io.dalsavio.Helpers.ReminderHelper
import io.dalsavio.Services.AlarmIdService
import io.dalsavio.Services.AlarmService
import io.dalsavio.Services.LogHelper

import org.dmfs.rfc5545.DateTime

class DefaultCommandHandler(context: Context) : CommandHandler {
    val TAG: String = "DefaultCommandHandler"
    private val mContext: Context = context
    /**
     * Fetched once per handler and reused by log, whereas the nested callback fetches its
     * LogHelper on every log call.
     */
    private val mLogHelper: LogHelper = LogHelper.getInstance(mContext)

    /**
     * Builds a new debug-enabled controller on each call. The action handler is set up and given
     * its AlarmService before being handed to controller.setup, so every command gets its own
     * alarm wiring over the shared DbHelper.
     */
    private fun getController(helper: DbHelper): MedicationController {
        val controller: MedicationController = MedicationController()
        controller.debug = true
        val actionHandler: MedicationActionHandler = MedicationActionHandler()
        actionHandler.setup(mContext)
        actionHandler.debug = true
        actionHandler.alarmService = AlarmService(mContext, AlarmIdService(mContext))
        controller.setup(mContext, helper, actionHandler)
        return controller
    }

    /*
     * Refreshes the medication provided
     * */
    suspend override fun handleRefreshSingleMedication(medicationId: String, referenceTime: DateTime, ignorePrevious: Boolean): Unit {
        // The controller works in seconds, while the log line prints the original DateTime.
        val referenceTimeSecs: Long = RRuleHelpers.getSeconds(referenceTime)
        val helper: DbHelper = DbHelper.getInstance()
        val controller: MedicationController = getController(helper)

        log(medicationId + " refreshing single medication, time: " + referenceTime)
        // A null userId throws NullPointerException here before any refresh starts.
        controller.refreshFetchedMedicationAndPetsKt(medicationId, referenceTimeSecs, helper.userId!!, ignorePrevious)
        log(medicationId + " done refreshing medication")
    }

    /*
     * Refreshes all medications
     * */
    suspend override fun handleRefreshMedications(referenceTime: DateTime): Unit {
        val referenceTimeSecs: Long = RRuleHelpers.getSeconds(referenceTime)
        val helper: DbHelper = DbHelper.getInstance()
        val controller: MedicationController = getController(helper)

        log("refreshing medications, with time: " + referenceTime)
        controller.refreshAllMedicationsKt(referenceTimeSecs, helper.userId!!)
        log("done refreshing all medications")
    }

    /*
     * Handles reminder actions
     * */
    suspend override fun handleReminderActions(action: String, requestId: Int, payload: String?, referenceTime: DateTime): Boolean {
        val referenceTimeSecs: Long = RRuleHelpers.getSeconds(referenceTime)
        val helper: DbHelper = DbHelper.getInstance()
        val handler: ReminderActionHandler = ReminderActionHandler()

        handler.setup(mContext, helper)
        handler.handlerCallback = DefaultReminderActionHandlerCallback(mContext, helper)
        // payload is nullable in the signature but asserted here, so a null payload throws before
        // any action is handled. The Boolean returned is the handler's own result.
        return handler.handleActionKt(action, payload!!, requestId, referenceTimeSecs)
    }

    /*
     * Handles operations after an alarm is triggered, ex. creating a notification and creating
     * a pending consumption
     * */
    suspend override fun handleAlarmTriggered(notificationId: Int, payload: String, referenceTime: DateTime): Unit {
        val helper: ReminderHelper = ReminderHelper()
        helper.setup(mContext)
        helper.alarmService = AlarmService(mContext, AlarmIdService(mContext))
        // Triggers notification
        helper.showNotification(notificationId, payload, referenceTime)
        val controller: MedicationController
        val referenceTimeSecs: Long = RRuleHelpers.getSeconds(referenceTime)
        val dbHelper: DbHelper = DbHelper.getInstance()
        // Creates pending consumption
        controller = getController(dbHelper)
        val status: Boolean = controller.createPendingConsumptionKt(payload, dbHelper.userId!!, referenceTimeSecs)
        // The status is only logged, because this command returns Unit.
        log("status of creating pending consumption: " + status)
    }

    /*
     * Migrates data during app update flows
     * */
    suspend override fun handleUpdateApp(): Boolean {
        log("starting app migration")
        val helper: DbHelper = DbHelper.getInstance()
        val service: MigrationService = MigrationService()
        // The migration service works directly on the shared helper's db. execute then runs for
        // the current userId, and its result is returned to the caller.
        service.setup(helper.db)
        val migrationHelper: MigrationHelper = MigrationHelper(service, mContext)
        return migrationHelper.execute(helper.userId!!)
    }

    /**
     * Writes each message to three sinks in turn: Logcat, LogHelper and AppLogger.
     */
    protected fun log(value: String): Unit {
        Log.i(TAG, value)
        mLogHelper.logMessage(TAG, value)
        AppLogger.log2(TAG, value)
    }

    /**
     * Receives callbacks from ReminderActionHandler using the context and DbHelper passed in by
     * handleReminderActions. Its log calls use this class's own TAG rather than the outer one.
     */
    class DefaultReminderActionHandlerCallback(context: Context, helper: DbHelper) : ReminderActionHandler.HandlerCallback {
        val TAG: String = "ReactNative"
        var context: Context
        var helper: DbHelper

        init {
            this.context = context
            this.helper = helper
        }

        override fun onClearNotification(notificationId: Int): Unit {
            val notificationManager: NotificationManagerCompat = NotificationManagerCompat.from(context)
            notificationManager.cancel(notificationId)
            log("Cancelling notification")
        }

        override fun onAddAlarmClock(alarmNextTimeMs: Long, medicationId: String, payload: String?): Unit {
            val alarmService: AlarmService = AlarmService(context, AlarmIdService(context))
            // A null payload throws here, because it is asserted before being passed to
            // addAlarmClock.
            alarmService.addAlarmClock(alarmNextTimeMs, medicationId, payload!!)
        }

        /**
         * Builds its own controller instead of using the outer getController, and calls the
         * refresh without an ignorePrevious argument. A null medicationId or userId throws
         * NullPointerException.
         */
        override suspend fun onRefreshNextMedication(medicationId: String?, referenceTimeSecs: Long): Unit {
            val handler: MedicationActionHandler = MedicationActionHandler()
            handler.debug = true
            handler.alarmService = AlarmService(context, AlarmIdService(context))
            val controller: MedicationController = MedicationController()
            controller.setup(context, helper, handler)
            controller.refreshFetchedMedicationAndPetsKt(medicationId!!, referenceTimeSecs, helper.userId!!)
        }

        protected fun log(message: String): Unit {
            Log.i(TAG, message)
            val logHelper: LogHelper = LogHelper.getInstance(context)
            logHelper.logMessage(TAG, message)
            AppLogger.log2(TAG, message)
        }
    }
}
