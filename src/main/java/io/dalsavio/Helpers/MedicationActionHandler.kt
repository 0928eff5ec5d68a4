/*
 * Turns a NextActionCommand for one medication record into a single outcome. Ended hands the
 * record to the no-more-timings hook, while PrevTimingMissed, NextTiming and PrevTimingUserDelayed
 * schedule an alarm whose serialized MedicationTimingPayload carries the drug, dose, pet names and
 * timing. handle is the entry point, and afterwards it asks the callbacks, when set, to cancel the
 * medication's current notification. setup should run first to supply the context, default
 * callbacks and log helper, and alarmService must be assigned separately. setPets provides the
 * names that label each notification.
 */
package io.dalsavio.Helpers

import android.content.Context
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import io.dalsavio.ControllerObjects.NextActionCommand
import io.dalsavio.ServiceWorkerHelpers
import io.dalsavio.Services.AlarmIdService
import io.dalsavio.Services.AlarmService
import io.dalsavio.Services.LogHelper
import io.dalsavio.Services.MedicationService
import io.dalsavio.Services.MedicationUnits
import io.dalsavio.Services.PetService
import io.dalsavio.States.NextActionTypes
import java.util.Date
import java.util.TimeZone
import org.dmfs.rfc5545.DateTime
import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException
import org.json.JSONException

open class MedicationActionHandler {
    val TAG = "MedicationActionHandler"
    /**
     * When true, log also echoes messages to Logcat; the other log sinks receive them regardless.
     */
    @JvmField
    var debug = false
    @JvmField
    protected var mContext: Context? = null
    /**
     * setup does not assign this. It must be set before handle schedules an alarm or
     * clearAlarmsAndNotifications runs, since both dereference it with !!.
     */
    @JvmField
    var alarmService: AlarmService? = null
    var mLogHelper: LogHelper? = null
    /**
     * Lookup table for getJoinedPetNames: a pet id with no entry here is silently dropped from the
     * notification text.
     */
    var mPets = ArrayList<PetService.SimplePetInfo>()
    @JvmField
    var mHandlerCallbacks: HandlerCallbacks? = null

    /**
     * setup installs DefaultHandlerCallbacks; a custom implementation can be assigned to
     * mHandlerCallbacks afterwards.
     */
    interface HandlerCallbacks {
        fun onCancelNotification(medicationId: String)
        fun onNoMoreMedicationTimings(medicationRecord: MedicationService.MedicationRecord?)
    }

    /**
     * Overwrites any callbacks assigned earlier with the defaults, so custom callbacks must be set
     * after this call.
     */
    open fun setup(context: Context) {
        this.mContext = context
        this.mHandlerCallbacks = DefaultHandlerCallbacks(context)
        this.mLogHelper = LogHelper.getInstance(context)
    }

    fun setPets(pets: ArrayList<PetService.SimplePetInfo>) {
        mPets = pets
    }

    /**
     * Each pet id is compared with every entry in mPets, so two entries sharing an id add that
     * name twice. A null petIds or a matched null name throws at the !!.
     */
    private fun getJoinedPetNames(petIds: ArrayList<String>?): String {
        val petNames = ArrayList<String>()
        for (currentPetId in petIds!!) {
            for (petInfo in mPets) {
                if (petInfo.id == currentPetId) {
                    petNames.add(petInfo.name!!)
                }
            }
        }
        return sortAndJoinPetNames(petNames)
    }


    /**
     * Sorting descending and then reversing yields ascending order, so [Rex, Bella, Max] joins to
     * "Bella, Max, Rex". The caller's list is sorted in place.
     */
    private fun sortAndJoinPetNames(petNames: ArrayList<String>): String {
        petNames.sortByDescending { it }
        petNames.reverse()
        return  petNames.joinToString(", ")
    }

    companion object {

        /**
         * compareTo(Int) compares numerically, so 2.0 gives "2" and 2.5 gives "2.5". Values
         * outside the Int range never equal their truncation and fall through to toString.
         */
        fun formatDouble(v: Double): String {
            val intVal = v.toInt()

            //if the double has no decimal
            return if (v.compareTo(intVal) == 0) {
                "" + intVal
            } else v.toString() + ""
        }

        @JvmStatic
        fun formatDosageAmount(amount: Double, medicationUnit: MedicationUnits.MedicationUnit): String {
            // Example 1 tablet
            // Example 0.5 tablets
            val pluralizeUnit = amount != 1.0
            val suffix = if (pluralizeUnit) {
                medicationUnit.pluralName
            } else {
                medicationUnit.name
            }
            return formatDouble(amount) + " " + suffix
        }
    }

    /**
     * Text and payload values come either from pending consumption entries or from the recurrence
     * rule the command selected. The alarm fires at alarmTiming.timestamp, which must be non-null.
     */
    protected open fun scheduleAlarm(medicationRecord: MedicationService.MedicationRecord, nextActionCommand: NextActionCommand, referenceTime: DateTime, displayTimeFormat: String) {
        val alarmTime = nextActionCommand.alarmTiming!!.timestamp
        var medicationId = medicationRecord._id!!
        var joinedPetNames = getJoinedPetNames(medicationRecord.petIds)

        var dosageAmount: Double
        // This is used to pass a ruleIndex
        var ruleIndex = -1
        var dosageUnit = medicationRecord.dosageUnit
        var drugName = medicationRecord.drugName
        var dosageTime : Long
        val dosageTimestamp: Long
        // Pending entries take priority: their pet names replace the record's names, the first
        // entry alone supplies the dose, unit, drug and times, and ruleIndex stays -1.
        if (nextActionCommand.pendingConsumptionEntries.size > 0) {
            val pendingConsumptionEntries = nextActionCommand.pendingConsumptionEntries
            val firstConsumptionEntry = pendingConsumptionEntries[0]
            val petNames = ArrayList<String>()

            for (entry in pendingConsumptionEntries) {
                petNames.add(entry.petName!!)
            }
            joinedPetNames = sortAndJoinPetNames(petNames)
            dosageAmount = firstConsumptionEntry.dosageAmount!!
            dosageUnit = firstConsumptionEntry.dosageUnit
            drugName = firstConsumptionEntry.drugName
            dosageTime = firstConsumptionEntry.dosageTime!!
            dosageTimestamp = firstConsumptionEntry.dosageTimestamp!!
        }
        else {
            var parsedRules: RRuleHelpers.ParsedRules? = null
            try {
                parsedRules =  RRuleHelpers.splitRules(medicationRecord.rules!!)
            }
            catch (e: InvalidRecurrenceRuleException) {
                e.printStackTrace()
            }


            // ruleIndex selects both the split rule and the dosageAtTimes entry, so the two lists
            // must line up. With index 1, the second rule gives the time of day and
            // dosageAtTimes[1] gives the amount.
            ruleIndex = nextActionCommand.rulesetResult!!.ruleIndex
            dosageTime = RRuleHelpers.getRuleTimeInDay(parsedRules!!.rules!![ruleIndex])
            dosageAmount = medicationRecord.dosageAtTimes!![ruleIndex]
            dosageTimestamp = RRuleHelpers.getSeconds(nextActionCommand.rulesetResult!!.dateTime!!)
        }

        val medicationUnit = MedicationUnits.getMedicationUnit(dosageUnit!!)
        // For example, "Amoxicillin · 0.5 tablets · Bella, Max".
        val payloadBody = (drugName + " · " + formatDosageAmount(dosageAmount, medicationUnit) + " · " + joinedPetNames)
        log(medicationId + " dosageTimestamp: " + dosageTimestamp + " dosageTime: " + dosageTime)


        // ruleIndex is assigned only for rule-based alarms. Otherwise the payload keeps its
        // default of 0, which toJsonString then writes.
        val alarmPayload = MedicationTimingPayload()
        alarmPayload.medicationId = medicationId
        if (ruleIndex != -1)
            // If it's -1 then the value is not passed, just don't every pass it.
            alarmPayload.ruleIndex = ruleIndex
        alarmPayload.petIds = medicationRecord.petIds
        alarmPayload.dosageAmount = dosageAmount
        alarmPayload.dosageTimestamp = dosageTimestamp
        alarmPayload.dosageTime = dosageTime
        alarmPayload.notificationBody = payloadBody
        // Copied only when present, so the serialized payload omits the key and parse leaves the
        // field null.
        if (nextActionCommand.secondaryAlarmTiming != null) {
            alarmPayload.secondaryAlarmTiming = nextActionCommand.secondaryAlarmTiming
        }

        alarmPayload.displayTimeFormat = displayTimeFormat

        // Create the alarm
        log(medicationId +  " add alarm clock " + DateTime(TimeZone.getDefault(), alarmTime) +  " " + alarmPayload.secondaryAlarmTiming)


        // The alarm is keyed by medication id and carries the JSON that
        // MedicationTimingPayload.parse can turn back into a payload.
        alarmService!!.addAlarmClock(alarmTime, medicationId, alarmPayload.toJsonString())
        // Without a context, meaning setup was not called, the toast is skipped but the alarm has
        // already been added.
        if (mContext != null) {
            val nextTimeDate = Date(alarmTime)

            val formattedDateTimeMessage = "Next alarm trigger at: " + DateTimeHelpers.defaultDateFormat().format(nextTimeDate)

            ServiceWorkerHelpers.queueShowToast(mContext!!, formattedDateTimeMessage)
        }
    }

    /**
     * Does nothing when no callbacks are set; DefaultHandlerCallbacks also does nothing here.
     */
    protected open fun noMoreMedicationTimings(medicationRecord: MedicationService.MedicationRecord?) {
        if (mHandlerCallbacks != null) {
            mHandlerCallbacks!!.onNoMoreMedicationTimings(medicationRecord)
        }
    }

    /**
     * Alarms are cleared before the notification is cancelled. When callbacks are set, a null id
     * throws at the !! only after clearAlarms has run.
     */
    open fun clearAlarmsAndNotifications(medicationId: String?) {
        alarmService!!.clearAlarms(medicationId)
        if (mHandlerCallbacks != null) {
            mHandlerCallbacks!!.onCancelNotification(medicationId!!)
        }
    }

    /**
     * Action types not listed in the when fall through without scheduling anything.
     */
    fun handle(nextActionCommand: NextActionCommand, medicationRecord: MedicationService.MedicationRecord, referenceTime: DateTime, displayTimeFormat: String) {

        // 0: nothing left to schedule; 1, 2 and 4 need an alarm
        when (nextActionCommand.actionType) {
            NextActionTypes.Ended -> {
                noMoreMedicationTimings(medicationRecord)
            }
            NextActionTypes.PrevTimingMissed, NextActionTypes.NextTiming, NextActionTypes.PrevTimingUserDelayed ->
                scheduleAlarm(medicationRecord, nextActionCommand, referenceTime, displayTimeFormat)
        }
        // Runs for every action type, including ones that just scheduled a new alarm, so the
        // notification currently shown for this medication is dismissed each time.
        if (mHandlerCallbacks != null) {
            mHandlerCallbacks!!.onCancelNotification(medicationRecord._id!!)
        }
    }

    // Default handler callbacks
    class DefaultHandlerCallbacks(private val mContext: Context) : HandlerCallbacks {
        /**
         * Maps the medication id to the notification id stored through AlarmIdService and cancels
         * that notification. Unknown ids are skipped, and JSON errors from the id store are only
         * printed.
         */
        override fun onCancelNotification(medicationId: String) {
            val alarmIdService = AlarmIdService(mContext)
            try {
                if (alarmIdService.idExists(medicationId)) {
                    val alarmId = alarmIdService.getUniqueId(medicationId)
                    val notificationManager = NotificationManagerCompat.from(mContext)
                    notificationManager.cancel(alarmId)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        override fun onNoMoreMedicationTimings(medicationRecord: MedicationService.MedicationRecord?) {}
    }

    /**
     * Writes to up to three sinks: Logcat when debug is set, the LogHelper when setup supplied
     * one, and AppLogger every time.
     */
    private fun log(message: String) {
        if (debug) {
            Log.i(TAG, message)
        }
        if (mLogHelper != null) {
            mLogHelper?.logMessage(TAG, message)
        }

        AppLogger.log2(TAG, message)

    }
}
