/*
 * Drives medication planning end to end through the module and the system entry points. Each test
 * seeds pets and medications at hours relative to the current UTC hour. It then triggers a refresh
 * by a module call, the boot broadcast, the daily watcher alarm or a fired alarm, drains
 * WorkManager with runWork, and checks the alarm clock set for a medication and its payload. Times
 * come from the real clock, so expected values are built with nextAt rather than fixed instants.
 * Failures show up as work states, such as FAILED when no user is signed in or the medication id
 * is missing.
 */
package io.dalsavio

import android.app.AlarmManager
import android.content.Intent
import androidx.work.Data
import androidx.work.WorkInfo
import io.dalsavio.Helpers.MedicationTimingPayload
import io.dalsavio.Services.AlarmIdService
import io.dalsavio.Services.AlarmService
import java.time.Instant
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PlanningTest : AppTestBase() {
    /**
     * Read again on each use, so it moves with the clock during a test.
     */
    private val now get() = Instant.now().atZone(ZoneOffset.UTC)

    /** The next time of day [hour]:00 UTC after now, in ms. */
    private fun nextAt(hour: Int): Long {
        // Truncated to the hour; if that moment is now or already past, tomorrow's is used. At
        // 14:30 UTC, nextAt(16) is 16:00 today and nextAt(12) is 12:00 tomorrow.
        var at = now.withHour(hour).withMinute(0).withSecond(0).withNano(0)
        if (!at.isAfter(now)) at = at.plusDays(1)
        return at.toInstant().toEpochMilli()
    }

    /**
     * Adding 24 before the modulo keeps negative offsets within 0..23: at 1 UTC, hourFromNow(-2)
     * is (1 - 2 + 24) % 24 = 23.
     */
    private fun hourFromNow(hours: Int) = (now.hour + hours + 24) % 24

    /**
     * m1 goes to both pets, matching addMedication's default petIds p1 and p2.
     */
    private fun petsAndMedication(hour: Int, extra: Map<String, Any?> = emptyMap()) {
        signIn()
        addPet("p1", "Rex"); addPet("p2", "Ace")
        addMedication("m1", hour, extra = extra)
    }

    @Test
    fun refreshAllSetsAnAlarmAtEachActiveMedicationsNextDose() {
        val hour = hourFromNow(2)
        petsAndMedication(hour)
        // These three medications are the cases expected to get no alarm: scheduleType 2, a paused
        // schedule, and an endDate of 1000 s, long past. required and paused get alarms first, so
        // the refresh is seen removing them.
        addMedication("required", hour, extra = mapOf("scheduleType" to 2))
        addMedication("paused", hour, extra = mapOf("scheduleType" to 1, "schedulePaused" to true))
        addMedication("ended", hour, extra = mapOf("endDate" to 1000L))
        for (id in listOf("required", "paused")) AlarmService(app, AlarmIdService(app)).addAlarmClock(nextAt(hour), id, "{}")

        module.refreshAllMedications()
        runWork()

        val alarm = alarmFor("m1")!!
        assertEquals(nextAt(hour), alarm.triggerAtTime)
        val payload = MedicationTimingPayload.parse(payloadOf(alarm))!!
        // The names appear as Ace, Rex even though p1, Rex, comes first in petIds, and the unit is
        // capitalised.
        assertEquals("Drug · 1 Tablet · Ace, Rex", payload.notificationBody)
        assertEquals(listOf("p1", "p2"), payload.petIds)
        assertEquals(0, payload.ruleIndex)
        // dosageTime is minutes into the day, which is hour * 60 for a whole-hour rule;
        // dosageTimestamp is the alarm time in seconds.
        assertEquals(hour * 60L, payload.dosageTime)
        assertEquals(nextAt(hour) / 1000, payload.dosageTimestamp)
        // With no user setting stored, the expected format is 24hr.
        assertEquals("24hr", payload.displayTimeFormat)
        // The secondary timing is the same dose one day later.
        assertEquals(nextAt(hour) + DAY * 1000, payload.secondaryAlarmTiming!!.timestamp)
        assertNull(alarmFor("required"))
        assertNull(alarmFor("paused"))
        assertNull(alarmFor("ended"))
    }

    @Test
    fun refreshSingleAlertsSoonForAMissedDoseInTheUsersTimeFormat() {
        // The dose was two hours ago and dateModified is 0, so the latest timing is past and
        // nothing is recorded for it.
        petsAndMedication(hourFromNow(-2), mapOf("dateModified" to 0L))
        db.document("user_profiles/$USER").collection("appSettings").document("main").set(mapOf("DisplayTimeFormat" to "12hr"))
        // Rounded down to whole seconds; the trigger is expected between one minute after this and
        // one minute after the work finishes.
        val before = System.currentTimeMillis() / 1000 * 1000

        module.refreshSingleMedication("m1", false)
        runWork()

        val alarm = alarmFor("m1")!!
        assertTrue(alarm.triggerAtTime in before + 60_000..System.currentTimeMillis() + 60_000)
        assertEquals("12hr", MedicationTimingPayload.parse(payloadOf(alarm))!!.displayTimeFormat)
    }

    @Test
    fun refreshSingleWaitsForARunningRemindLater() {
        val hour = hourFromNow(-2)
        petsAndMedication(hour, mapOf("dateModified" to 0L))
        // The hour has passed today, so nextAt(hour) falls tomorrow and minus DAY gives today's
        // dose two hours ago. Its 600 s delay started 60 s ago, and the alarm is expected when the
        // delay ends.
        val delayedAt = System.currentTimeMillis() / 1000 - 60
        db.collection("user_medications_delays").document(USER).collection("user_medication_delays_entries").add(mapOf(
            "medicationId" to "m1", "dosageTimestamp" to nextAt(hour) / 1000 - DAY, "timestamp" to delayedAt, "delaySecs" to 600
        ))

        module.refreshSingleMedication("m1", false)
        runWork()

        assertEquals((delayedAt + 600) * 1000, alarmFor("m1")!!.triggerAtTime)
    }

    @Test
    fun refreshSingleClearsTheAlarmOfADeletedMedication() {
        signIn()
        // An alarm for an id that has no medication document; the refresh is expected to succeed
        // and remove it.
        AlarmService(app, AlarmIdService(app)).addAlarmClock(System.currentTimeMillis() + 60_000, "gone", "{}")

        module.refreshSingleMedication("gone", false)
        runWork()

        assertEquals(listOf(WorkInfo.State.SUCCEEDED), workStates("gone"))
        assertNull(alarmFor("gone"))
    }

    @Test
    fun bootQueuesTheRefreshOfAll() {
        val hour = hourFromNow(2)
        petsAndMedication(hour)

        // setPackage limits the broadcast to this app's receivers.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        runWork()

        assertEquals(listOf(WorkInfo.State.SUCCEEDED), workStates("REFRESH_ALL_MEDICATIONS"))
        assertEquals(nextAt(hour), alarmFor("m1")!!.triggerAtTime)
    }

    @Test
    fun theDailyWatcherRefreshesAllEachNightFromTomorrow() {
        val hour = hourFromNow(2)
        petsAndMedication(hour)

        module.setupDailyWatcher()
        // The daily watcher should add the only alarm here, because nothing has been planned yet.
        val daily = alarmManager.scheduledAlarms.single()
        // The trigger is expected within 58 minutes after 2:00 UTC tomorrow.
        val tomorrow = now.plusDays(1).withHour(2).withMinute(0).withSecond(0).withNano(0).toInstant().toEpochMilli()
        assertEquals(AlarmManager.RTC_WAKEUP, daily.type)
        assertEquals(AlarmManager.INTERVAL_DAY, daily.interval)
        assertTrue(daily.triggerAtTime in tomorrow..tomorrow + 58 * 60_000)

        // Sending the alarm's PendingIntent runs what the system would run when the alarm fires.
        daily.operation!!.send()
        runWork()

        assertEquals(nextAt(hour), alarmFor("m1")!!.triggerAtTime)
        assertTrue(logged("FirebaseAnalytics").any { it.startsWith("event: DAILY_MONITOR_REFRESH_MEDICATIONS") })
    }

    @Test
    fun aSecondaryAlarmRefreshesFromItsOwnTime() {
        val hour = hourFromNow(2)
        petsAndMedication(hour)
        module.refreshAllMedications()
        runWork()
        // The secondary alarm replaces the normal one under the same request code, one day after
        // the planned dose.
        val secondaryAt = nextAt(hour) + DAY * 1000
        AlarmService(app, AlarmIdService(app)).addSecondaryAlarmClock(secondaryAt, "m1", payloadOf(alarmFor("m1")!!))

        // Firing it should plan from the secondary's own time, which yields that same time again,
        // now with the normal type.
        alarmFor("m1")!!.operation!!.send()
        runWork()

        val alarm = alarmFor("m1")!!
        assertEquals(secondaryAt, alarm.triggerAtTime)
        assertEquals(AlarmService.AlarmTypeNormal, shadowOf(alarm.operation).savedIntent.getStringExtra(AlarmService.AlarmType))
    }

    @Test
    fun everyCommandFailsWithoutASignedInUserAndWritesNothing() {
        // There is no signIn here: the refresh is expected to fail, leave the document untouched,
        // and write no user_logs.
        addMedication("m1", hourFromNow(2))

        module.refreshAllMedications()
        runWork()

        assertEquals(listOf(WorkInfo.State.FAILED), workStates("REFRESH_ALL_MEDICATIONS"))
        assertNull(alarmFor("m1"))
        assertEquals(listOf("m1"), docs("pet_medications").map { it.id })
        assertTrue(db.collection("user_logs").get().result.documents.isEmpty())
    }

    @Test
    fun aRefreshWithoutAMedicationIdFailsAndAnUnknownCommandDoesNothing() {
        signIn()
        // Work is queued straight through the helper, so the module is bypassed; a
        // REFRESH_SINGLE_MEDICATION without an id fails, while an unknown command still succeeds.
        ServiceWorkerHelpers.queueUniqueWork(app, Data.Builder().putString("ACTION_COMMAND", Actions.REFRESH_SINGLE_MEDICATION).build(), "no-id")
        ServiceWorkerHelpers.queueUniqueWork(app, Data.Builder().putString("ACTION_COMMAND", "io.dalsavio.actions.unknown").build(), "unknown")
        runWork()

        assertEquals(listOf(WorkInfo.State.FAILED), workStates("no-id"))
        assertEquals(listOf(WorkInfo.State.SUCCEEDED), workStates("unknown"))
        assertTrue(alarmManager.scheduledAlarms.isEmpty())
    }
}
