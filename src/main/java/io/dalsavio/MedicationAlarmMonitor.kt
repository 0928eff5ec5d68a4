/*
 * Keeps a saved list of watched medication ids in the default shared preferences under one key, as
 * a JSON object whose "medicationIds" array is read through getCurrentState and written back with
 * saveJson after each change. Callers compare that list with the active ids to clear the alarms
 * and notifications of dropped ids, or check which watched ids lack an alarm and request a refresh
 * for them. Alarm calls go through alarmService, which must be assigned first, and refreshes and
 * notification cancels go through the replaceable mHandler.
 */
package io.dalsavio

import android.content.Context
import android.util.Log
import androidx.preference.PreferenceManager
import io.dalsavio.Helpers.NotificationHelper
import io.dalsavio.Services.AlarmService
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MedicationAlarmMonitor(private val mContext: Context) {
    /**
     * The constructor leaves this null; cleanupInactiveIds, checkAlarmsSet,
     * getAlarmsNotSetForMedications and clearAllAlarmsAndNotifications use it with !! and throw if
     * it is still unset.
     */
    var alarmService : AlarmService? = null
    private val TAG : String = "ReactNative"
    private val WatchingIds = "MedicationAlarmMonitor.WatchingIds"

    class MedicationMonitorState(var data : JSONObject,
                                 var medicationIds : JSONArray)

    interface MedicationAlarmMonitorHandler {
        fun onRequestRefreshMedication(context : Context, medicationId: String?)
        fun onCancelNotification(context : Context, notificationId: Int)
    }

    /**
     * Every refresh request and notification cancel in this class goes through this handler.
     */
    var mHandler : MedicationAlarmMonitorHandler = DefaultMedicationAlarmMonitorHandler()

    inner class DefaultMedicationAlarmMonitorHandler : MedicationAlarmMonitorHandler {
        override fun onRequestRefreshMedication(context: Context, medicationId: String?) {
            // Queues a refresh that keeps previous timing; a null id throws here.
            ServiceWorkerHelpers.queueRefreshSingleMedications(context, medicationId!!, false)
        }

        override fun onCancelNotification(context: Context, notificationId: Int) {
            var helper = NotificationHelper()
            helper.setup(context)
            helper.cancelNotification(notificationId)
        }
    }

    /**
     * Replaces the whole watched list with the given ids and keeps any other keys already in the
     * stored object; it returns false only if the put fails.
     */
    fun watchIds(medicationIds : ArrayList<String>) : Boolean {
        var data = getJson(WatchingIds) ?: JSONObject()
        var jsonArray = JSONArray()

        for (id in medicationIds) {
            jsonArray.put(id)
        }

        try {
            data.put("medicationIds", jsonArray)
            saveJson(WatchingIds, data)
            return true
        } catch (e : JSONException) {
            e.printStackTrace()
        }

        log("setting Ids: " + medicationIds)

        return false
    }

    /**
     * Returns the stored ids that are missing from the active list, in stored order: stored [a, b,
     * c] with active [b] gives [a, c].
     */
    fun diffInactiveIds(activeMedicationIds : ArrayList<String>) : ArrayList<String> {
        var currentState = getCurrentState()
        var medicationIds = currentState.medicationIds

        var clearedIds = ArrayList<String>()

        var len = medicationIds.length()
        for (i in 0..(len-1)) {
            try {
                val id = medicationIds.getString(i)
                if (!activeMedicationIds.contains(id)) {
                    clearedIds.add(id)
                }
            } catch(e : JSONException) {
                e.printStackTrace()
            }
        }

        return clearedIds
    }

    /**
     * For each inactive id, clears its alarms and, when a request id exists, cancels that
     * notification; the stored watched list stays unchanged.
     */
    fun cleanupInactiveIds(activeMedicationIds: ArrayList<String>) : ArrayList<String> {
        var inactiveIds = diffInactiveIds(activeMedicationIds)

        for (id in inactiveIds) {
            alarmService!!.clearAlarms(id)

            val requestId = alarmService!!.getRequestId(id)
            requestId?.let {
                mHandler.onCancelNotification(mContext, requestId)
                log("Clearing alarm and notification for " + id + ", requestId " + requestId)
            }
        }

        return inactiveIds
    }

    /**
     * Appends with no duplicate check, so watching an id twice stores it twice; unwatchId later
     * removes every copy.
     */
    fun watchId(medicationId : String?) {
        var currentState = getCurrentState()
        var data = currentState.data
        var medicationIds = currentState.medicationIds

        medicationIds.put(medicationId)

        try {
            data.put("medicationIds", medicationIds)
        } catch (e : JSONException) {
            e.printStackTrace()
        }

        saveJson(WatchingIds, data)
    }

    /**
     * Rebuilds the array without any entry equal to medicationId, so every copy is removed and the
     * other ids keep their order.
     */
    fun unwatchId(medicationId : String) {
        var currentState = getCurrentState()
        var data = currentState.data
        var medicationIds = currentState.medicationIds
        var newArray = JSONArray()

        var len = medicationIds.length()
        for (i in 0..(len - 1)) {
            try {
                if (medicationIds.getString(i) != medicationId) {
                    newArray.put(medicationIds.getString(i))

                }
            } catch (e : JSONException) {
                e.printStackTrace()
            }
        }

        try {
            data.put("medicationIds", newArray)
        } catch (e : JSONException) {
            e.printStackTrace()
        }

        saveJson(WatchingIds, data)
    }

    /**
     * Refreshes each watched id whose entry is false, meaning checkHasAlarm reported no alarm;
     * both lists follow the stored order, so the indexes line up.
     */
    @Throws(JSONException::class)
    fun checkAlarmsSet() {
        log("check alarms set")
        var currentState = getCurrentState()
        var medicationIds = currentState.medicationIds
        var alarmCheckStates = getAlarmsNotSetForMedications(medicationIds)
        var length = alarmCheckStates.size
        for (i in 0..(length-1)) {
            if (!alarmCheckStates[i]) {
                try {
                    val mId = medicationIds.getString(i)
                    log("refresh medication: " + mId)
                    mHandler.onRequestRefreshMedication(mContext, mId)
                } catch (e : JSONException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Maps each id to checkHasAlarm in input order, so an entry is true where an alarm exists; a
     * JSONException records false and keeps the positions aligned.
     */
    fun getAlarmsNotSetForMedications(medicationIds : ArrayList<String>) : ArrayList<Boolean> {
        var medicationHasAlarmSet = ArrayList<Boolean>()
        for (i in 0..(medicationIds.size-1)) {
            try {
                val mId = medicationIds[i]

                medicationHasAlarmSet.add(alarmService!!.checkHasAlarm(mId))

            } catch (e : JSONException) {
                medicationHasAlarmSet.add(false)
                e.printStackTrace()
            }
        }

        return medicationHasAlarmSet
    }

    @Throws(JSONException::class)
    fun getAlarmsNotSetForMedications(medicationIds : JSONArray) : ArrayList<Boolean> {
        var jids = ArrayList<String>()
        var len = medicationIds.length()
        for (i in 0..(len-1)) {
            jids.add(medicationIds.getString(i))
        }
        return getAlarmsNotSetForMedications(jids)
    }

    /**
     * A missing key, unreadable stored text or a non-array value all give an empty id array here.
     */
    fun getCurrentState() : MedicationMonitorState {
        var data = getJson(WatchingIds) ?: JSONObject()
        var medicationIds : JSONArray = JSONArray()

        if (data.has("medicationIds")) {
            try {
                medicationIds = data.getJSONArray("medicationIds")
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        return MedicationMonitorState(data, medicationIds)
    }

    fun clearAllAlarmsAndNotifications() {
        var currentState = getCurrentState()
        var medicationIds = currentState.medicationIds
        var len = medicationIds.length()

        // The loop runs over the array read before it, so a shorter list saved by unwatchId does
        // not shift these indexes; only ids that currently have an alarm are cleared and
        // unwatched.
        for (i in 0..(len-1)) {
            try {
                val mId = medicationIds.getString(i)
                var hasAlarm = alarmService!!.checkHasAlarm(mId)

                if (hasAlarm) {
                    alarmService!!.clearAlarms(mId)
                    val requestId = alarmService!!.getRequestId(mId)
                    requestId?.let {
                        mHandler.onCancelNotification(mContext, requestId)
                        log("Clearing alarm and notification for " + mId + ", requestId " + requestId)
                    }
                    unwatchId(mId)
                }
            } catch (e: JSONException) {
                    e.printStackTrace()
            }
        }
    }
        

    /**
     * commit writes synchronously, so a getJson call right after this sees the new value.
     */
    protected fun saveJson(key : String, jsonObject : JSONObject) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().apply {
            putString(key, jsonObject.toString())
            commit()
        }
    }

    /**
     * Returns an empty object when the key was never saved and null when the stored text is not
     * valid JSON; callers turn null into an empty object, so the next save overwrites the
     * unreadable text.
     */
    protected fun getJson(key: String) : JSONObject? {
        val settings = PreferenceManager.getDefaultSharedPreferences(mContext)
        val data = settings.getString(key, null)
        var json : JSONObject? = null
        if (data == null) {
            json = JSONObject()
        } else {
            try {
                json = JSONObject(data)
            } catch (e : JSONException) {
                e.printStackTrace()
            }
        }
        return json
    }

    private fun log(message: String) {
        Log.i(TAG, message)
    }

}
