/*
 * Exposes a React Native bridge module whose methods pass alarm and refresh requests from
 * JavaScript to native background code. Refresh and app-update requests are only queued through
 * ServiceWorkerHelpers. The alarm methods build a fresh AlarmIdService, AlarmService and
 * MedicationAlarmMonitor on each call, wire the service into the monitor, and run synchronously on
 * the calling thread. No state is kept between calls; the persisted alarm-id map behind
 * AlarmIdService is all the alarm methods share.
 */
package io.dalsavio.ReactServices

import android.util.Log
import androidx.work.Data
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import io.dalsavio.MedicationAlarmMonitor
import io.dalsavio.ServiceWorkerHelpers
import io.dalsavio.Services.AlarmIdService
import io.dalsavio.Services.AlarmService
import io.dalsavio.Services.MedicationsDailyMonitorReceiver

class RequestBackgroundService(reactContext: ReactApplicationContext?) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        // JavaScript finds this module under exactly this string, so renaming it breaks every
        // caller on the JS side.
        return "RequestBackgroundService"
    }

    @ReactMethod
    fun refreshAllMedications() {
        ServiceWorkerHelpers.queueRefreshAllMedications(reactApplicationContext.applicationContext)
    }

    @ReactMethod
    fun refreshSingleMedication(medicationId: String, ignorePrevious: Boolean?) {
        // ignorePrevious is nullable for the bridge but is forced non-null here, so a JS call
        // passing null or undefined throws instead of queueing work.
        ServiceWorkerHelpers.queueRefreshSingleMedications(reactApplicationContext.applicationContext, medicationId, ignorePrevious!!)
    }

    @ReactMethod
    fun syncBackgroundAlarms(medicationIds: ReadableArray) {
        log("sync background alarms")
        val medications = ArrayList<String>()
        for (i in 0 until medicationIds.size()) {
            medications.add(medicationIds.getString(i))
        }
        val context = reactApplicationContext
        val alarmIdService = AlarmIdService(context)
        val alarmService = AlarmService(context, alarmIdService)
        val medicationAlarmMonitor = MedicationAlarmMonitor(context)
        // alarmService is assigned before the three calls below, so cleanup, watching and checking
        // all act through the same AlarmService and its id map.
        medicationAlarmMonitor.alarmService = alarmService
        medicationAlarmMonitor.cleanupInactiveIds(medications)
        medicationAlarmMonitor.watchIds(medications)
        medicationAlarmMonitor.checkAlarmsSet()
    }

    @ReactMethod
    fun checkBackgroundAlarmsState(medicationIds: ReadableArray, promise: Promise) {
        val output: WritableMap = Arguments.createMap()
        val medications = ArrayList<String>()
        for (i in 0 until medicationIds.size()) {
            val medicationId = medicationIds.getString(i)
            // Null entries are skipped, so they are neither queried nor put in the result, but the
            // log line below still prints them. Every non-null id starts as false, so each one
            // appears in the result.
            medicationId?.let {
                medications.add(it)
                output.putBoolean(it, false)
            }
            log("checking: " + medicationIds.getString(i))
        }
        val context = reactApplicationContext
        val alarmIdService = AlarmIdService(context)
        val alarmService = AlarmService(context, alarmIdService)
        val medicationAlarmMonitor = MedicationAlarmMonitor(context)
        medicationAlarmMonitor.alarmService = alarmService
        val hasAlarm = medicationAlarmMonitor.getAlarmsNotSetForMedications(medications)
        // hasAlarm is read by the same index as medications, so entry i answers for the i-th
        // non-null id and overwrites its false default. For example, ids [a, b] with results
        // [true, false] resolve to {a: true, b: false}.
        for (i in medications.indices) {
            output.putBoolean(medications[i], hasAlarm[i]!!)
        }
        promise.resolve(output)
    }

    @ReactMethod
    fun clearAlarmsAndNotifications() {
        val context = reactApplicationContext
        val alarmIdService = AlarmIdService(context)
        val alarmService = AlarmService(context, alarmIdService)
        val medicationAlarmMonitor = MedicationAlarmMonitor(context)
        medicationAlarmMonitor.alarmService = alarmService
        medicationAlarmMonitor.clearAllAlarmsAndNotifications()
        MedicationsDailyMonitorReceiver.clear(context)
    }

    @ReactMethod
    fun forceCrash() {
        // Throws unconditionally; nothing here catches it, so the exception propagates out of the
        // bridge call.
        throw RuntimeException("Test Crash")
    }

    @ReactMethod
    fun requestUpdateAppAction() {
        // ACTION_COMMAND is the same key AlarmServiceReceiver uses when it queues alarm_triggered
        // work through ServiceWorkerHelpers.queueWork; here it carries the update_app command.
        val workData = Data.Builder()
            .apply { putString("ACTION_COMMAND", "io.dalsavio.actions.update_app") }
            .build()
        ServiceWorkerHelpers.queueWork(reactApplicationContext, workData)
    }

    @ReactMethod
    fun setupDailyWatcher() {
        MedicationsDailyMonitorReceiver.setup(reactApplicationContext)
    }

    /**
     * Plain helper, not exposed to JavaScript; null messages are dropped rather than logged.
     */
    fun log(message: String?) {
        if (message != null) {
            Log.i("ReactNative", message)
        }
    }
}
