/*
 * Checks what MedicationController reports for a single daily 9:00 UTC medication, m1, against a
 * fixed reference time of noon on 2024-03-10. previous asks for the state of the latest timing at
 * or before ref. unconsumed asks for the next timing from ref that not all of the medication's
 * pets have recorded. Before calling either, tests shape the answer by writing consumption entries
 * and delay entries straight into Firestore.
 */
package io.dalsavio.Helpers

import io.dalsavio.AppTestBase
import io.dalsavio.Services.MedicationService
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

class MedicationControllerTest : AppTestBase() {
    /**
     * Parsed from the same rule string that addMedication stores, so the controller and the record
     * agree on a daily 9:00 UTC dose.
     */
    private val rules = RRuleHelpers.splitRules("DTSTART:20240101T000000Z\nRRULE:FREQ=DAILY;BYHOUR=9;BYMINUTE=0")
    private val ref = Instant.parse("2024-03-10T12:00:00Z").epochSecond
    /**
     * The 9:00 dose, three hours before ref. Timestamps here are epoch seconds, while
     * rulesetResult reports milliseconds, hence dose * 1000 in the asserts.
     */
    private val dose = Instant.parse("2024-03-10T09:00:00Z").epochSecond
    private lateinit var controller: MedicationController
    private lateinit var record: MedicationService.MedicationRecord

    @Before
    fun setUpController() = runBlocking {
        signIn()
        addMedication("m1", 9, extra = mapOf("dateModified" to 0L))
        // Built after signing in and seeding, so the record fetched on the next line exists.
        controller = MedicationController().apply { setup(app, DbHelper.getInstance(), MedicationActionHandler()) }
        record = MedicationService(db, USER, GROUP).getMedicationKt("m1")!!
    }

    private fun addEntry(petId: String, dosageTimestamp: Long, action: Int) {
        // Document ids take the form medication_pet_dosageTimestamp, such as m1_p1_<dose>;
        // anEndedDelayLeavesTheDosePending reads this id back.
        db.collection("pet_consumption_v2").document("m1_${petId}_$dosageTimestamp").set(mapOf(
            "medicationId" to "m1", "petId" to petId, "userId" to USER, "action" to action,
            "dosageTimestamp" to dosageTimestamp, "_group_0" to GROUP
        ))
    }

    private fun addDelay(dosageTimestamp: Long, entryTimestamp: Long) {
        // Every delay here lasts 600 s from entryTimestamp. One started at ref - 60 is still
        // running at ref (it ends at ref + 540), while one started at ref - 1000 ended at ref -
        // 400.
        db.collection("user_medications_delays").document(USER).collection("user_medication_delays_entries").add(mapOf(
            "medicationId" to "m1", "dosageTimestamp" to dosageTimestamp, "timestamp" to entryTimestamp, "delaySecs" to 600L
        ))
    }

    private fun previous() = runBlocking { controller.getPreviousMedicationTimingStateKt(USER, record, rules, ref) }

    private fun unconsumed() = runBlocking { controller.findNextUnconsumedTimingKt(record, rules, ref) }

    @Test
    fun aDoseWithNothingRecordedIsMissed() {
        val result = previous()
        // With no entry at all, the test expects state 1 together with the 9:00 timing.
        assertEquals(1, result.state)
        assertEquals(dose * 1000, result.rulesetResult!!.dateTime!!.timestamp)
    }

    @Test
    fun aGivenDoseIsDone() {
        addEntry("p1", dose, 1)
        assertEquals(2, previous().state)
    }

    @Test
    fun aPendingDoseIsDelayedWhileTheDelayRuns() {
        addEntry("p1", dose, 3)
        addDelay(dose, ref - 60)
        val delayed = previous()
        assertEquals(4, delayed.state)
        assertEquals(ref - 60, delayed.delayEntry!!.entryTimestamp)
    }

    @Test
    fun anEndedDelayLeavesTheDosePending() {
        addEntry("p1", dose, 3)
        addDelay(dose, ref - 1000)
        val result = previous()
        assertEquals(5, result.state)
        assertEquals("m1_p1_$dose", result.pendingConsumptionEntries[0]._id)
    }

    @Test
    fun theLaterOfScheduleAndPendingWins() {
        // The action 3 entry is a day older than the 9:00 timing, so the schedule's timing is the
        // one reported, still with state 1.
        addEntry("p1", dose - DAY, 3)
        val result = previous()
        assertEquals(1, result.state)
        assertEquals(dose * 1000, result.rulesetResult!!.dateTime!!.timestamp)
    }

    @Test
    fun theSearchSkipsTimingsThatEveryPetHasTaken() {
        val next = dose + DAY
        // A record from p1 alone for 2024-03-11 is not enough; that timing stays the answer until
        // p2 also records it.
        addEntry("p1", next, 1)
        assertEquals(next * 1000, unconsumed().rulesetResult.dateTime!!.timestamp)

        addEntry("p2", next, 2)
        val found = unconsumed()
        assertEquals(1, found.state)
        assertEquals((next + DAY) * 1000, found.rulesetResult.dateTime!!.timestamp)

        // Once both pets have recorded every day from 2024-03-11 through 2024-03-15, the test
        // expects state 2 rather than a later timing.
        for (day in 1L..4L) { addEntry("p1", next + day * DAY, 1); addEntry("p2", next + day * DAY, 1) }
        assertEquals(2, unconsumed().state)
    }
}
