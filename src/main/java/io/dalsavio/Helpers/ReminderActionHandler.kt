package io.dalsavio.Helpers

import android.content.Context
import android.util.Log
import androidx.core.os.bundleOf
import io.dalsavio.Services.ConsumptionService
import io.dalsavio.Services.LogHelper
import io.dalsavio.Services.MedicationService
import io.dalsavio.Services.PetService
import io.dalsavio.Services.UserDelayTimingService
import org.dmfs.rfc5545.DateTime

/**
 * Helper for processing reminder (broadcast) intent and updating database.
 */
class ReminderActionHandler {

    var mLogHelper: LogHelper? = null

    @JvmField
    var handlerCallback: HandlerCallback? = null

    interface HandlerCallback {
        fun onClearNotification(notificationId: Int)
        suspend fun onRefreshNextMedication(medicationId: String?, referenceTimeSecs: Long)
        fun onAddAlarmClock(alarmNextTimeMs: Long, medicationId: String, payload: String?)
    }

    // Medication timing related
    @JvmField
    var delayMedicationTimingSecs = DefaultSettings.delayMedicationTimingSecs
    @JvmField
    var notificationClosedTimingSecs = DefaultSettings.notificationClosedTimingSecs

    fun setup(context: Context?, helper: DbHelper) {
        mContext = context
        this.dbHelper = helper
        mUserDelayTimingService = UserDelayTimingService()
        mUserDelayTimingService!!.setup(helper.db)

        mLogHelper = LogHelper.getInstance(context!!)
    }

    private var mUserDelayTimingService: UserDelayTimingService? = null
    private var dbHelper: DbHelper? = null
    private var mContext: Context? = null

    /**
     * Handle the given action.
     * @param action The intent action to process and handle.
     * @param payload The medication timing payload as string.
     * @return True if action was handled successfully.
     */
    suspend fun handleActionKt(action: String?, payload: String?, requestId: Int, referenceTimeSecs: Long): Boolean {
        log("handle action: $action $requestId $payload")
        log("reading payload: $payload")
        val timingPayload = MedicationTimingPayload.parse(payload)
        mLogHelper?.logEvent("REMINDER_ACTION", bundleOf("action" to action))
        if (timingPayload == null) {
            return false
        }
        return when (action) {
            "io.dalsavio.actions.notification_closed" -> {
                actionDelayMedication(timingPayload, payload, requestId, referenceTimeSecs, notificationClosedTimingSecs, false)
                true
            }
            "io.dalsavio.actions.delay_medication_timing" -> {
                actionDelayMedication(timingPayload, payload, requestId, referenceTimeSecs, delayMedicationTimingSecs, true)
                true
            }
            "io.dalsavio.actions.give_medication_timing", "io.dalsavio.actions.skip_medication_timing" -> {
                val actionType = when(action) {
                    "io.dalsavio.actions.give_medication_timing" -> ConsumptionService.ConsumptionAction.Given
                    "io.dalsavio.actions.skip_medication_timing" -> ConsumptionService.ConsumptionAction.Skipped
                    else -> ConsumptionService.ConsumptionAction.Given
                }
                actionAddConsumptionEntries(timingPayload, requestId, actionType, referenceTimeSecs)
                handlerCallback?.onRefreshNextMedication(timingPayload.medicationId!!, referenceTimeSecs)
                true
            }
            else -> {
                false
            }
        }
    }

    private fun clearNotification(requestId: Int) {
        handlerCallback?.onClearNotification(requestId)
    }

    /**
     * Schedule a new alarm delayed by the given seconds from the reference time
     * and clear the notification. Records the delay if requested.
     * @return True if the delay was recorded.
     */
    private suspend fun actionDelayMedication(timingPayload: MedicationTimingPayload, payloadJson: String?, requestId: Int, currentTimeSecs: Long, delaySecs: Int, shouldLog: Boolean): Boolean {

        val medicationId = timingPayload.medicationId!!
        val dosageTimestamp = timingPayload.dosageTimestamp

        val nextAlarmTimeSecs = currentTimeSecs + delaySecs

        log("adding alarm for delayed action")
        handlerCallback!!.onAddAlarmClock(nextAlarmTimeSecs * 1000, medicationId, payloadJson)
        clearNotification(requestId)

        if (shouldLog) {
            mUserDelayTimingService!!.addDelayForMedicationTimingKt(medicationId,
                    dosageTimestamp!!, dbHelper!!.userId!!, getCurrentTime(), delaySecs.toLong())

            return true
        }
        return false
    }

    fun getCurrentTime() : Long {
        val currentTime = DateTime.nowAndHere()
        return RRuleHelpers.getSeconds(currentTime)
    }


    /**
     * Get medication record and add consumption entries for its pets with the given action.
     */
    private suspend fun actionAddConsumptionEntries(timingPayload: MedicationTimingPayload?, requestId: Int, actionType: Int,
                                    currentTimeSecs: Long) {
        val db = dbHelper!!.db
        val userId = dbHelper!!.userId!!
        val userGroupId = dbHelper!!.userGroupId!!
        val consumptionService = ConsumptionService(db, userId, userGroupId)
        val medicationService = MedicationService(db, userId, userGroupId)
        val petService = PetService(db, userId, userGroupId)

        val dosageTimestamp = timingPayload!!.dosageTimestamp
        val medicationId = timingPayload.medicationId!!
        val dosageAmount = timingPayload.dosageAmount
        val dosageTime = timingPayload.dosageTime

        clearNotification(requestId)

        val medicationRecord = medicationService.getMedicationKt(medicationId)
        if (medicationRecord != null) {
            val optPetIds = medicationRecord.petIds
            val petIds = optPetIds!!.filter { id -> id != null }
            val simplePetInfoArray = petService.getPetsInListKt(ArrayList(petIds))
            val newEntry = ConsumptionService.ConsumptionEntry()
            newEntry.medicationId = medicationId
            newEntry.userId = userId
            newEntry.drugName = medicationRecord.drugName
            newEntry.drugId = medicationRecord.drugId

            newEntry.dosageUnit = medicationRecord.dosageUnit

            newEntry.dosageAmount = dosageAmount
            newEntry.dosageTime = dosageTime
            newEntry.dosageTimestamp = dosageTimestamp
            newEntry.action = actionType
            newEntry.entryTimestamp = currentTimeSecs

            consumptionService.addConsumptionMultipleKt(ArrayList(simplePetInfoArray.filterNotNull()), newEntry)
            log("Done")
        } else {
            log("Done")
        }
    }

    private fun getPetIdsFromConsumption(consumptionRecords: ArrayList<ConsumptionService.ConsumptionEntry>): ArrayList<String> {
        val consumptionPetIds = ArrayList<String>()
        for (consumptionRecord in consumptionRecords) {
            consumptionPetIds.add(consumptionRecord.petId!!)
        }
        return consumptionPetIds
    }

    private fun filterRemainingPetIds(petIds: ArrayList<String>?, consumptionPetIds: ArrayList<String>): ArrayList<String> {
        val remainingPetIds = ArrayList<String>()
        for (petId in petIds!!) {
            if (!consumptionPetIds.contains(petId)) {
                remainingPetIds.add(petId)
            }
        }
        return remainingPetIds
    }


    fun log(message: String) {
        Log.i(TAG, message)
        mLogHelper?.logMessage(TAG, message)
        AppLogger.log2(TAG, message)
    }

    companion object {
        private const val TAG = "ReminderActionHandler"
    }

}
