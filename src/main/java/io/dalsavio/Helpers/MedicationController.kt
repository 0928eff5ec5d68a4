/*
 * Works out, for each medication, which reminder action comes next and passes that decision to a
 * MedicationActionHandler. setup must run before any other call, because every other method
 * reaches the Firestore-backed services and the handler through non-null assertions. The refresh
 * entry points load medications and pets. refreshSingleMedication clears alarms for records that
 * should not be scheduled, and refreshSingleMedicationSchedule decides for the rest. It parses the
 * recurrence rules and looks up the latest consumption entry. It then either walks forward to the
 * next timing not yet consumed or inspects the previous timing (missed, pending, delayed or
 * consumed). The resulting NextActionCommand goes to the handler together with the local reference
 * time and display format.
 */
package io.dalsavio.Helpers

import android.content.Context
import android.util.Log

import com.google.firebase.firestore.FirebaseFirestore

import io.dalsavio.ControllerObjects.NextActionCommand
import io.dalsavio.ControllerObjects.PreviousTimingResult
import io.dalsavio.ControllerObjects.UnconsumedTimingSearchResult
import io.dalsavio.Helpers.RRuleHelpers.ParsedRules
import io.dalsavio.Helpers.RRuleHelpers.RuleSetInnerResult
import io.dalsavio.Helpers.RRuleHelpers.getDurationSecs
import io.dalsavio.Helpers.RRuleHelpers.getNextTimingAfter
import io.dalsavio.Helpers.RRuleHelpers.getSeconds
import io.dalsavio.Helpers.RRuleHelpers.rulesetGetDateAfterInTimezone
import io.dalsavio.Helpers.RRuleHelpers.rulesetGetDateBeforeInTimezone
import io.dalsavio.Helpers.RRuleHelpers.splitRules
import io.dalsavio.Services.ConsumptionService
import io.dalsavio.Services.ConsumptionService.ConsumptionAction
import io.dalsavio.Services.ConsumptionService.ConsumptionEntry
import io.dalsavio.Services.LogHelper
import io.dalsavio.Services.MedicationService
import io.dalsavio.Services.MedicationService.MedicationRecord
import io.dalsavio.Services.MedicationService.MedicationScheduleType
import io.dalsavio.Services.PetService
import io.dalsavio.Services.PetService.SimplePetInfo
import io.dalsavio.Services.UserDelayTimingService
import io.dalsavio.Services.UserSettingsService
import io.dalsavio.States.NextActionTypes
import io.dalsavio.States.NextDirectMedicationStates
import io.dalsavio.States.NextDirectMedicationTimingState
import io.dalsavio.States.PrevMedicationTimingStates
import io.dalsavio.States.UnconsumedTimingSearchStates

import java.util.TimeZone

import org.dmfs.rfc5545.DateTime
import org.dmfs.rfc5545.Duration
import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException

/**
 * Every service field stays null until setup has run.
 */
class MedicationController {
    private var mContext: Context? = null
    private var medicationService: MedicationService? = null
    private var petService: PetService? = null
    private var consumptionService: ConsumptionService? = null
    private var userSettingsService: UserSettingsService? = null
    private var userDelayService: UserDelayTimingService? = null
    private var actionHandler: MedicationActionHandler? = null
    private var mLogHelper: LogHelper? = null
    /**
     * Only Logcat output depends on this flag; LogHelper and AppLogger receive every message
     * regardless.
     */
    @JvmField
    var debug = true

    /**
     * Throws if context, or the userId or userGroupId of dbHelper, is null. All services share the
     * same Firestore instance, user id and group id.
     */
    fun setup(
        context: Context?, dbHelper: DbHelper,
        actionHandler: MedicationActionHandler?
    ) {
        mContext = context
        val db: FirebaseFirestore = dbHelper.db
        val userId = dbHelper.userId!!
        val userGroupId = dbHelper.userGroupId!!
        petService =
            PetService(db, userId, userGroupId)
        medicationService =
            MedicationService(db, userId, userGroupId)
        consumptionService = ConsumptionService(
            db, userId,
            userGroupId
        )
        userSettingsService = UserSettingsService(db, userId, userGroupId)
        userDelayService = UserDelayTimingService()
        // Unlike the other services, the delay service is built without user or group ids and gets
        // the database through its own setup call.
        userDelayService!!.setup(db)
        this.actionHandler = actionHandler
        mLogHelper = LogHelper.getInstance(context!!)
    }

    /**
     * Sends each message to up to three sinks: Logcat when debug is set, LogHelper when setup has
     * created it, and AppLogger always.
     */
    private fun log(message: String) {
        if (debug) {
            Log.i(TAG, message)
        }
        if (mLogHelper != null) {
            mLogHelper!!.logMessage(TAG, message)
        }
        AppLogger.log2(TAG, message)
    }

    /**
     * Pets are fetched once and shared by every medication. Medications are refreshed one after
     * another, so an exception thrown for one medication stops the rest, and the returned commands
     * are discarded.
     */
    suspend fun refreshAllMedicationsKt(
        referenceTimeSecs: Long,
        userId: String?
    ) {
        log("refreshAllMedications: $userId $referenceTimeSecs")
        // Reference times are carried in seconds, while DateTime takes milliseconds, hence the
        // factor of 1000.
        log("local time: " + DateTime(1000 * referenceTimeSecs))
        val medications =
            medicationService!!.getOngoingMedicationsByUserKt(userId, referenceTimeSecs)
        val pets = petService!!.getPetsKt(userId)
        log("got pets: " + pets.size)
        log("got medications: " + medications.size)
        for (medication in medications) {
            log("medication : " + medication._id + " " + medication.drugName)
        }

        for (medication in medications) {
            refreshSingleMedication(
                userId, medication._id!!, medication, pets,
                referenceTimeSecs
            )
        }
    }

    /**
     * When the medication cannot be loaded, refreshSingleMedication receives null and clears that
     * medication's alarms instead of scheduling.
     */
    suspend fun refreshFetchedMedicationAndPetsKt(
        medicationId: String,
        referenceTimeSecs: Long,
        userId: String?,
        ignorePrevious: Boolean = false
    ): NextActionCommand? {
        log("$medicationId refresh fetched medication and pets")
        val medication = medicationService!!.getMedicationKt(medicationId)
        val pets = petService!!.getPetsKt(userId)
        return refreshSingleMedication(
            userId,
            medicationId,
            medication,
            pets,
            referenceTimeSecs,
            ignorePrevious
        )
    }

    suspend fun refreshSingleMedication(
        userId: String?,
        medicationId: String,
        medicationRecord: MedicationRecord?,
        pets: ArrayList<PetService.SimplePetInfo>,
        referenceTimeSecs: Long,
        ignorePrevious: Boolean = false
    ): NextActionCommand? {
        log("$medicationId, got pets: " + pets.size)
        if (medicationRecord != null) {
            log(
                medicationId + ", schedule type: " + medicationRecord.scheduleType +
                        ", paused state: " + medicationRecord.schedulePaused
            )
        }
        // A paused flag counts only for OnSchedule medications. Missing, inactive and AsRequired
        // records are never scheduled, and any pending alarms and notifications for them are
        // removed.
        if (medicationRecord == null || !medicationRecord.active || medicationRecord.scheduleType == MedicationScheduleType.AsRequired || (medicationRecord.scheduleType == MedicationScheduleType.OnSchedule && medicationRecord.schedulePaused)) {
            log("$medicationId, clearing alarms")
            actionHandler!!.clearAlarmsAndNotifications(medicationId)
            return null
        }
        return refreshSingleMedicationSchedule(
            userId, medicationRecord, pets,
            referenceTimeSecs, ignorePrevious
        )
    }

    /**
     * Returns null without touching alarms when the rules are unparseable, or when the next-timing
     * state matches none of the handled cases. A null rules field is not caught and throws.
     */
    suspend fun refreshSingleMedicationSchedule(
        userId: String?,
        medicationRecord: MedicationRecord,
        pets: ArrayList<PetService.SimplePetInfo>,
        referenceTimeSecs: Long,
        ignorePrevious: Boolean = false
    ): NextActionCommand? {
        val medicationId = medicationRecord._id
        log("$medicationId refresh single medication, ignorePrevious: $ignorePrevious")
        val rules: ParsedRules
        try {
            rules = splitRules(medicationRecord.rules!!) ?: return null
        } catch (e: InvalidRecurrenceRuleException) {
            e.printStackTrace()
            return null
        }
        // The Consumed state carries the dosage time of the consumption entry found, and that time
        // becomes the starting point of the forward search.
        val nextDirectMedicationTiming =
            getNextDirectMedicationTimingStateKt(medicationRecord, rules, referenceTimeSecs)
        log(
            medicationId + " next direct timing state:" +
                    nextDirectMedicationTiming.state + " " +
                    nextDirectMedicationTiming.dateTime + " " + nextDirectMedicationTiming.rulesetIndex
        )
        var command: NextActionCommand? = null
        when (nextDirectMedicationTiming.state) {
            NextDirectMedicationStates.Consumed -> {
                val unconsumedTimingSearchResult = findNextUnconsumedTimingKt(
                    medicationRecord, rules,
                    getSeconds(nextDirectMedicationTiming.dateTime!!)
                )
                command = handleUnconsumedTimings(unconsumedTimingSearchResult, rules)
            }
            // Both states need a non-null rulesetIndex. With NoNextTiming the dateTime is null, so
            // the command carries no timing.
            NextDirectMedicationStates.NotConsumed, NextDirectMedicationStates.NoNextTiming -> {
                val result = RuleSetInnerResult(
                    nextDirectMedicationTiming.dateTime,
                    nextDirectMedicationTiming.rulesetIndex!!
                )
                // With ignorePrevious the previous timing is never looked up, so missed, pending
                // or delayed doses are not reported. Only the upcoming timing or the end of the
                // schedule is reported.
                if (ignorePrevious) {
                    val action =
                        if (nextDirectMedicationTiming.state == NextDirectMedicationStates.NoNextTiming) {
                            NextActionTypes.Ended
                        } else {
                            NextActionTypes.NextTiming
                        }
                    command = NextActionCommand(
                        action, result, nextDirectMedicationTiming.dateTime,
                        getNextTimingAfter(rules, nextDirectMedicationTiming.dateTime)
                    )
                } else {
                    val previousMedicationTiming = getPreviousMedicationTimingStateKt(
                        userId, medicationRecord,
                        rules, referenceTimeSecs
                    )
                    command = handlePreviousTimingState(
                        previousMedicationTiming, result,
                        rules, referenceTimeSecs
                    )
                }
            }
        }
        // The state is a plain Int, so a value matching none of the branches leaves command null
        // and the handler is not called.
        if (command == null) {
            return null
        }

        // Pets are set on the handler before handle, presumably so the command is processed
        // against the current pet list.
        actionHandler!!.setPets(pets)
        // The handler receives the reference time converted to the device's default time zone.
        val referenceTimeLocal =
            DateTime(TimeZone.getDefault(), referenceTimeSecs * 1000)
        val displayTimeFormat = getDisplayTimeFormat()
        actionHandler!!.handle(
            command, medicationRecord, referenceTimeLocal,
            displayTimeFormat
        )
        return command
    }

    /**
     * Settings are reloaded on every call, so a changed time format is used on the next refresh.
     */
    suspend fun getDisplayTimeFormat(): String {
        userSettingsService!!.reload()
        return userSettingsService!!.getDisplayTimeFormat()
    }

    /**
     * A timing counts as consumed only when the number of consumption records equals the number of
     * pets. The return value is then the first record's dosage timestamp plus one; otherwise it is
     * -1. Example: with 2 pets and 1 record the result is -1, so the timing is still due.
     */
    suspend fun checkConsumptionAtMedicationTimingKt(
        medicationId: String,
        numPets: Int,
        referenceTimeSecs: Long
    ): Long {
        val records = consumptionService!!.getConsumptionForMedicationAtTimestampKt(
            medicationId,
            referenceTimeSecs
        )
        return if (records.size > 0 && records.size == numPets) {
            records[0].dosageTimestamp!! + 1
        } else -1
    }

    /**
     * Found and ExceedSearch both become a NextTiming command for the last timing examined. After
     * ExceedSearch, that timing is one already found consumed. MedicationEnded yields Ended with
     * both timings null, and any other state yields action -1.
     */
    fun handleUnconsumedTimings(
        unconsumedTimingSearchResult: UnconsumedTimingSearchResult,
        parsedRules: ParsedRules?
    ): NextActionCommand {
        var action: Int
        var nextTiming: DateTime? = null
        var nextNextTiming: DateTime? = null
        when (unconsumedTimingSearchResult.state) {
            UnconsumedTimingSearchStates.Found, UnconsumedTimingSearchStates.ExceedSearch -> {
                action = NextActionTypes.NextTiming
                nextTiming = unconsumedTimingSearchResult.rulesetResult.dateTime
                nextNextTiming = getNextTimingAfter(parsedRules!!, nextTiming)
            }
            UnconsumedTimingSearchStates.MedicationEnded -> action = NextActionTypes.Ended
            else -> action = -1
        }
        return NextActionCommand(
            action, unconsumedTimingSearchResult.rulesetResult, nextTiming,
            nextNextTiming
        )
    }

    /**
     * Missed and Pending schedule an alert at the reference time plus nextSoonestAlarmDuration,
     * not at the past timing, and keep the upcoming timing as nextDateTime. HaveConsumptionEntry
     * and NoPrevMedicationTiming show the upcoming timing and move nextDateTime to the timing
     * after it, or end the schedule when there is none. For UserDelayed, with an entry at 1000 s
     * and delaySecs 600, the delay ends at 1600. At reference 1500 the display is 1600; at
     * reference 1700 it is the reference time plus the soonest-alarm duration.
     */
    private fun handlePreviousTimingState(
        previousTimingResult: PreviousTimingResult, nextTimingRulesetResult: RuleSetInnerResult,
        parsedRules: ParsedRules?, referenceTimeSecs: Long
    ): NextActionCommand {
        var displayDateTime: DateTime? = null
        val currentDateTime =
            DateTime(TimeZone.getDefault(), referenceTimeSecs * 1000)
        if (previousTimingResult.rulesetResult != null) {
            log(
                "previous rule set: " + previousTimingResult.rulesetResult!!.ruleIndex +
                        " " + previousTimingResult.rulesetResult!!.dateTime
            )
        }
        var nextDateTime =
            nextTimingRulesetResult.dateTime
        var ruleSetResult: RuleSetInnerResult? =
            nextTimingRulesetResult
        var action: Int
        var pendingEntries =
            ArrayList<ConsumptionEntry>()
        when (previousTimingResult.state) {
            PrevMedicationTimingStates.Missed, PrevMedicationTimingStates.Pending -> {
                // The previous result's ruleset is used here. It comes back null when the state
                // came from the pending-entry lookup.
                ruleSetResult = previousTimingResult.rulesetResult
                displayDateTime = currentDateTime.addDuration(nextSoonestAlarmDuration)
                action = NextActionTypes.PrevTimingMissed
                pendingEntries = previousTimingResult.pendingConsumptionEntries
            }
            PrevMedicationTimingStates.HaveConsumptionEntry, PrevMedicationTimingStates.NoPrevMedicationTiming -> {
                if (nextTimingRulesetResult.dateTime != null) {
                    displayDateTime = nextTimingRulesetResult.dateTime
                    nextDateTime = getNextTimingAfter(
                        parsedRules!!,
                        nextTimingRulesetResult.dateTime
                    )
                    action = NextActionTypes.NextTiming
                } else {
                    action =
                        NextActionTypes.Ended
                }
            }
            PrevMedicationTimingStates.UserDelayed -> {
                ruleSetResult = previousTimingResult.rulesetResult
                val delayEndTime = DateTime(
                    TimeZone.getDefault(),
                    (previousTimingResult.delayEntry!!.entryTimestamp!!
                            + previousTimingResult.delayEntry!!.delaySecs!!) * 1000
                )
                displayDateTime = if (delayEndTime.getTimestamp() < currentDateTime.getTimestamp()) {
                    currentDateTime.addDuration(nextSoonestAlarmDuration)
                } else {
                    delayEndTime
                }
                action = NextActionTypes.PrevTimingUserDelayed
                pendingEntries = previousTimingResult.pendingConsumptionEntries
            }
            else -> {
                action = -1
                // An unknown state produces action -1 with no ruleset result, while nextDateTime
                // still holds the upcoming timing.
                ruleSetResult = null
            }
        }
        val result = NextActionCommand(
            action, ruleSetResult, displayDateTime,
            nextDateTime
        )
        // For the consumed, no-previous and unknown branches this stays an empty list rather than
        // null.
        result.pendingConsumptionEntries = pendingEntries
        return result
    }

    /**
     * Returns Consumed whenever the consumption lookup finds an entry. Otherwise it asks the rules
     * for the first timing after the reference time: NotConsumed when one exists, NoNextTiming
     * when the schedule has ended.
     */
    suspend fun getNextDirectMedicationTimingStateKt(
        medicationRecord: MedicationRecord, parsedRules: ParsedRules?,
        referenceTimeSecs: Long
    ): NextDirectMedicationTimingState {
        val medicationId = medicationRecord._id!!
        val consumptionEntry =
            consumptionService!!.getLatestConsumptionForMedicationKt(
                medicationId,
                referenceTimeSecs,
                null, true
            )
        if (consumptionEntry != null) {
            return NextDirectMedicationTimingState(
                NextDirectMedicationStates.Consumed,
                DateTime(
                    TimeZone.getDefault(),
                    consumptionEntry.dosageTimestamp!! * 1000
                ), null
            )
        }
        // The ruleset helpers take milliseconds, so the seconds value is scaled up.
        val result = rulesetGetDateAfterInTimezone(parsedRules!!, referenceTimeSecs * 1000)
        val state: Int = if (result.dateTime == null) {
            NextDirectMedicationStates.NoNextTiming
        } else {
            NextDirectMedicationStates.NotConsumed
        }
        return NextDirectMedicationTimingState(state, result.dateTime, result.ruleIndex)
    }

    /**
     * Each round takes the next rule timing after referenceTime and checks whether every pet
     * consumed it. Example: if timing t1 after afterTimeSecs is fully consumed, the check returns
     * t1+1, and the next round searches after t1+2. The search ends at the first unconsumed timing
     * (Found), at the end of the rules (MedicationEnded), or after five consumed timings
     * (ExceedSearch). The loop body runs at least once, so result is set when the function
     * returns.
     */
    suspend fun findNextUnconsumedTimingKt(
        medicationRecord: MedicationRecord, parsedRules: ParsedRules?,
        afterTimeSecs: Long
    ): UnconsumedTimingSearchResult {
        // look ahead at most MAX_COUNT_RECURSION timings for one that is not consumed yet
        val MAX_COUNT_RECURSION = 5
        val medicationId = medicationRecord._id!!
        var referenceTime: Long
        // The pet count is the size of the petIds list as stored, with every element counted.
        val numPets = medicationRecord.petIds!!.size
        var state: Int = -1
        var nextTimingSecs: Long
        var result: RuleSetInnerResult? = null
        var result2: Long
        var counter = 0
        referenceTime = afterTimeSecs
        while (counter < MAX_COUNT_RECURSION) {
            result = rulesetGetDateAfterInTimezone(parsedRules!!, referenceTime * 1000)
            val dateTime = result.dateTime
            if (dateTime == null) {
                state = UnconsumedTimingSearchStates.MedicationEnded
                log("$medicationId no more next medication time")
                break
            }
            nextTimingSecs = getSeconds(dateTime)
            result2 = checkConsumptionAtMedicationTimingKt(
                medicationId,
                numPets,
                nextTimingSecs
            )
            if (result2 == -1L) {
                log("$medicationId next timing $nextTimingSecs is not consumed yet")
                state = UnconsumedTimingSearchStates.Found
                break
            }
            log("$medicationId next timing $nextTimingSecs is already consumed, find another")
            // The checker already added one to the dosage timestamp, so the next search starts two
            // seconds after the consumed timing.
            referenceTime = result2 + 1
            counter++
            if (counter == MAX_COUNT_RECURSION) {
                // Reaching the limit stops the search with the fifth consumed timing still in
                // result.
                state = UnconsumedTimingSearchStates.ExceedSearch
                break
            }
        }
        return UnconsumedTimingSearchResult(state, result!!)
    }

    /**
     * Both lookups always run. A pending result is a candidate only when it is Pending or
     * UserDelayed, and its time is the first pending entry's dosage timestamp. A schedule result
     * is a candidate only when it is Missed or UserDelayed. The later candidate wins, with ties
     * going to the pending result. Example: pending at 08:00 and a missed scheduled timing at
     * 12:00 give the schedule result. With no candidates, the schedule result is returned as it
     * is.
     */
    suspend fun getPreviousMedicationTimingStateKt(
        userId: String?, medicationRecord: MedicationRecord,
        parsedRules: ParsedRules?, referenceTimeSecs: Long
    ): PreviousTimingResult {
        val resultSchedule =
            getPreviousTimingStateFromScheduleKt(userId, medicationRecord, parsedRules, referenceTimeSecs)
        val resultPending =
            getPreviousTimingStateFromPendingKt(medicationRecord, referenceTimeSecs, userId)
        var newerTimeFromPending: DateTime? = null
        var newerTimeFromSchedule: DateTime? = null
        if (resultPending.state == PrevMedicationTimingStates.Pending || resultPending.state == PrevMedicationTimingStates.UserDelayed) {
            newerTimeFromPending = DateTime(
                TimeZone.getDefault(),
                resultPending.pendingConsumptionEntries[0].dosageTimestamp!! * 1000
            )
        }
        if (resultSchedule.state == PrevMedicationTimingStates.Missed || resultSchedule.state == PrevMedicationTimingStates.UserDelayed) {
            newerTimeFromSchedule = resultSchedule.rulesetResult!!.dateTime
        }
        return if (newerTimeFromPending != null && newerTimeFromSchedule != null) {
            if (newerTimeFromPending.getTimestamp() < newerTimeFromSchedule.getTimestamp()) // pick latest timing
            {
                resultSchedule
            } else {
                resultPending
            }
        } else if (newerTimeFromPending != null) {
            resultPending
        } else if (newerTimeFromSchedule != null) {
            resultSchedule
        } else  // both missing
        {
            resultSchedule
        }
    }

    /**
     * Looks only at the latest consumption entry. Given or Skipped gives HaveConsumptionEntry;
     * Pending gives Pending, or UserDelayed when an active delay exists for its dosage time. Any
     * other action falls through to NoPrevMedicationTiming. The ruleset result is always null
     * here. For a pending entry, the pending list holds exactly that one entry.
     */
    suspend fun getPreviousTimingStateFromPendingKt(
        medicationRecord: MedicationRecord,
        referenceTimeSecs: Long,
        userId: String?
    ): PreviousTimingResult {
        val medicationId = medicationRecord._id!!
        log("$medicationId get any medication timing for $medicationId")
        val consumptionEntry =
            consumptionService!!.getLatestConsumptionForMedicationKt(
                medicationId,
                null, referenceTimeSecs, false
            )
        var result: PreviousTimingResult? = null
        if (consumptionEntry != null) {
            if (consumptionEntry.action == ConsumptionAction.Given || consumptionEntry.action == ConsumptionAction.Skipped) {
                result =
                    PreviousTimingResult(PrevMedicationTimingStates.HaveConsumptionEntry, null)
            } else if (consumptionEntry.action == ConsumptionAction.Pending) {
                val delayEntry = getActiveDelayForTimingKt(
                    medicationId,
                    consumptionEntry.dosageTimestamp!!, userId, referenceTimeSecs
                )
                val state: Int =
                    if (delayEntry != null) PrevMedicationTimingStates.UserDelayed else PrevMedicationTimingStates.Pending
                result = PreviousTimingResult(state, null)
                if (delayEntry != null) {
                    result.delayEntry = delayEntry
                }
                result.pendingConsumptionEntries =
                    ArrayList()
                result.pendingConsumptionEntries.add(consumptionEntry)
            }
        }
        if (result == null) {
            log("$medicationId no previous consumption entry found")
            result =
                PreviousTimingResult(PrevMedicationTimingStates.NoPrevMedicationTiming, null)
        }
        return result
    }

    /**
     * Returns NoPrevMedicationTiming when the rules give no timing before the reference time, or
     * when that timing lies before the medication's last modification, so timings from before an
     * edit are not reported as missed. Otherwise the previous timing counts as consumed if its
     * first record is Given or Skipped, as delayed if a delay is still running, and as missed if
     * not.
     */
    suspend fun getPreviousTimingStateFromScheduleKt(
        userId: String?, medicationRecord: MedicationRecord,
        parsedRules: ParsedRules?, referenceTimeSecs: Long
    ): PreviousTimingResult {
        val medicationId = medicationRecord._id!!
        log("$medicationId get previous medication timing for $medicationId")
        var result: PreviousTimingResult? = null
        // find out what is the latest prev timing
        val ruleSetResult =
            rulesetGetDateBeforeInTimezone(parsedRules!!, referenceTimeSecs * 1000)
        var timingOverlapBefore = false
        val timingNull = ruleSetResult.dateTime == null
        // dateModified is compared after scaling by 1000, the same as the second-based timestamps
        // elsewhere.
        timingOverlapBefore = ruleSetResult.dateTime != null && ruleSetResult.dateTime?.let { it.getTimestamp() < (medicationRecord.dateModified) * 1000 }!!
        if (timingNull || timingOverlapBefore) {
            log("$medicationId no previous medication timing is available")
            result =
                PreviousTimingResult(PrevMedicationTimingStates.NoPrevMedicationTiming, ruleSetResult)
            return result
        }
        val dateTime = ruleSetResult.dateTime
        val prevTiming = getSeconds(dateTime!!)
        val consumption =
            consumptionService!!.getConsumptionForMedicationAtTimestampKt(
                medicationId,
                prevTiming, false
            )
        log("$medicationId  prev timing: " + ruleSetResult.dateTime + " " + ruleSetResult.ruleIndex)
        // Only the first record at that timing decides whether the dose was given or skipped.
        if (consumption.size > 0) {
            val entry = consumption[0]
            if (entry.action == ConsumptionAction.Given || entry.action == ConsumptionAction.Skipped) {
                log("$medicationId medication has been consumed")
                result =
                    PreviousTimingResult(PrevMedicationTimingStates.HaveConsumptionEntry, ruleSetResult)
                return result
            }
        }
        log("$medicationId checking for user delay")
        // check if its already delayed previously
        val delayEntry =
            getActiveDelayForTimingKt(medicationId, prevTiming, userId, referenceTimeSecs)
        if (delayEntry != null) {
            log("$medicationId previous medication delayed " + ruleSetResult.dateTime)
            result = PreviousTimingResult(
                PrevMedicationTimingStates.UserDelayed, ruleSetResult,
                delayEntry
            )
        } else {
            log("$medicationId delay is already ended, medication is considered as missed")
        }
        if (result == null) {
            log("$medicationId previous medication missed " + ruleSetResult.dateTime)
            result = PreviousTimingResult(
                PrevMedicationTimingStates.Missed,
                ruleSetResult
            )
        }
        // Delayed and missed results carry every consumption record found at the previous timing,
        // which may be an empty list.
        result.pendingConsumptionEntries = consumption
        return result
    }

    /**
     * A delay is active only while entryTimestamp plus delaySecs is strictly after the reference
     * time. Example: an entry at 1000 with 600 seconds is active at 1599 and returns null at 1600.
     */
    suspend fun getActiveDelayForTimingKt(
        medicationId: String, dosageTimestamp: Long,
        userId: String?, referenceTimeSecs: Long
    ): UserDelayTimingService.DelayEntry? {
        val delayEntry =
            userDelayService!!.hasDelayForMedicationTimingKt(
                medicationId, dosageTimestamp,
                userId
            )
        if (delayEntry != null) {
            if (delayEntry.entryTimestamp!! + delayEntry.delaySecs!! > referenceTimeSecs) {
                return delayEntry
            } else {
                log("$medicationId delay is already ended, medication is considered as missed")
                return null
            }
        }
        return null
    }

    /**
     * Throws when the payload does not parse or lacks a medication id. Returns false only when the
     * medication cannot be loaded, and true otherwise, whatever the created history contains. Null
     * pet ids, and pets the lookup returns as null, are dropped before the pending entry is
     * written for each remaining pet.
     */
    suspend fun createPendingConsumptionKt(
        payload: String,
        userId: String,
        referenceTimeSecs: Long
    ): Boolean {
        val timingPayload = MedicationTimingPayload.parse(payload)
        val medicationId = timingPayload!!.medicationId!!
        log("$medicationId create pending consumption")
        val medicationRecord =
            medicationService!!.getMedicationKt(medicationId) ?: return false
        val petIds = ArrayList<String>()
        for (petId in medicationRecord.petIds!!) {
            if (petId != null) {
                petIds.add(petId)
            }
        }
        val pets = petService!!.getPetsInListKt(petIds)
        val consumption = ConsumptionEntry.build(timingPayload, medicationRecord)
        consumption.userId = userId
        // The entry is stamped with the caller's user id, the Pending action and the reference
        // time as its entry timestamp.
        consumption.action = ConsumptionAction.Pending
        consumption.entryTimestamp = referenceTimeSecs
        val validPets = ArrayList<SimplePetInfo>()
        for (pet in pets) {
            if (pet != null) {
                validPets.add(pet)
            }
        }
        val history =
            consumptionService!!.createPendingConsumptionKt(validPets, consumption)
        log("$medicationId got pending consumption: $history")
        return true
    }

    /**
     * nextSoonestAlarmDuration is built once from the default settings and is shared by every
     * controller instance.
     */
    companion object {
        var TAG = "MedicationController"
        @JvmField
        val nextSoonestAlarmDuration: Duration =
            getDurationSecs(DefaultSettings.nextSoonestAlarmDurationSecs)
    }
}
