/*
 * Schedules, cancels and checks system alarm clocks keyed by string identifiers. AlarmIdService
 * turns each identifier into a request code, and that code together with basicIntent identifies
 * the PendingIntent, so repeated calls for one identifier reuse and overwrite the same alarm. The
 * extras carry the id, time, payload and alarm type, which AlarmServiceReceiver later reads to
 * choose between triggering and refreshing.
 */
package io.dalsavio.Services

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import io.dalsavio.Helpers.AppLogger
import org.json.JSONException

open class AlarmService(private val mContext: Context, private val mAlarmIdService: AlarmIdService) {
    private val TAG: String = "AlarmService"

    @Synchronized
    open fun addAlarmClock(alarmAtTimeMs: Long, identifier: String, payload: String) {
        try {
            // Allocates and persists a new request code the first time an identifier is seen. A
            // normal and a secondary alarm for the same identifier get the same code and therefore
            // the same PendingIntent, so the later call replaces the earlier one.
            val requestId = mAlarmIdService.getUniqueId(identifier)
            log("adding alarm with request id: $requestId")
            val intent = basicIntent
            intent.putExtra(AlarmIdKey, requestId)
            intent.putExtra(AlarmTimeKey, alarmAtTimeMs)
            intent.putExtra(AlarmPayload, payload)
            intent.putExtra(AlarmType, AlarmTypeNormal)
            requestAddSystemAlarmClock(alarmAtTimeMs, requestId, intent)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    @Synchronized
    open fun addSecondaryAlarmClock(alarmAtTimeMs: Long, identifier: String, payload: String) {
        try {
            val requestId = mAlarmIdService.getUniqueId(identifier)
            log("adding secondary alarm with request id: $requestId")
            val intent = basicIntent
            intent.putExtra(AlarmIdKey, requestId)
            intent.putExtra(AlarmPayload, payload)
            intent.putExtra(AlarmTimeKey, alarmAtTimeMs)
            intent.putExtra(AlarmType, AlarmTypeSecondary)
            requestAddSystemAlarmClock(alarmAtTimeMs, requestId, intent)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    @Synchronized
    open fun clearAlarms(identifier: String?) {
        try {
            // idExists is checked first so that clearing an unknown identifier does nothing
            // instead of allocating an id. A null identifier throws a NullPointerException, which
            // the JSONException handler does not catch.
            if (mAlarmIdService.idExists(identifier!!)) {
                val requestId = mAlarmIdService.getUniqueId(identifier)
                requestRemoveSystemAlarmClock(basicIntent, requestId)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    fun getRequestId(identifier: String?): Int? {
        try {
            if (mAlarmIdService.idExists(identifier!!)) {
                return mAlarmIdService.getUniqueId(identifier)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return null
    }

    open fun checkHasAlarm(identifier: String?): Boolean {
        val requestId = getRequestId(identifier) ?: return false
        val intent = basicIntent
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent, so this is true only
        // while a matching one exists. Once requestRemoveSystemAlarmClock cancels it, this returns
        // false.
        val pendingIntent = PendingIntent.getBroadcast(mContext, requestId, intent, PendingIntent.FLAG_NO_CREATE)
        return pendingIntent != null
    }

    /**
     * Extras play no part in PendingIntent matching, so this bare intent matches ones built with
     * extras under the same request code.
     */
    protected val basicIntent: Intent
        get() {
            val intent = Intent(mContext, AlarmServiceReceiver::class.java)
            intent.action = ACTION_ALARM
            return intent
        }

    protected open fun requestAddSystemAlarmClock(alarmAtTimeMs: Long?, requestId: Int, intent: Intent) {
        val pendingIntent = PendingIntent.getBroadcast(
            mContext,
            requestId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        val alarmClockInfo = AlarmManager.AlarmClockInfo(alarmAtTimeMs!!, null)
        val alarmManager = mContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.setAlarmClock(alarmClockInfo, pendingIntent)
    }

    protected open fun requestRemoveSystemAlarmClock(intent: Intent, requestId: Int) {
        // FLAG_UPDATE_CURRENT returns the existing PendingIntent for this request code, or creates
        // one, so there is always something to cancel.
        val pendingIntent = PendingIntent.getBroadcast(
            mContext,
            requestId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        log("clear alarm with request id: $requestId")
        val alarmManager = mContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The alarm is cancelled through AlarmManager first, then the PendingIntent itself, so
        // later FLAG_NO_CREATE lookups find nothing.
        alarmManager.cancel(pendingIntent)
        pendingIntent.cancel()
    }

    private fun log(message: String) {
        Log.i(TAG, message)
        AppLogger.log2(TAG, message)
    }

    companion object {
        /**
         * A mutable field; basicIntent and AlarmServiceReceiver read it at each use, so both see
         * its current value.
         */
        @JvmField
        var ACTION_ALARM: String = "io.dalsavio.actions.alarm"
        const val AlarmType: String = "AlarmService.AlarmType"
        const val AlarmTypeNormal: String = "AlarmService.AlarmType.Normal"
        const val AlarmTypeSecondary: String = "AlarmService.AlarmType.Secondary"
        const val AlarmIdKey: String = "AlarmService.Id"
        const val AlarmTimeKey: String = "AlarmService.EndTime"
        const val AlarmPayload: String = "AlarmService.Payload"
        const val AlarmNotificationTitle: String = "AlarmService.NotificationTitle"
        const val AlarmNotificationBody: String = "AlarmService.NotificationBody"
    }
}
