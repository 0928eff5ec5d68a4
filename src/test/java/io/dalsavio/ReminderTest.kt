/*
 * Follows one reminder from alarm to user action. plan signs in, seeds two pets and medication m1
 * two hours ahead, refreshes, and fixes doseMs to the planned alarm time. fire sends that alarm
 * and returns the notification posted under m1's request id. press replays a notification action
 * or delete intent into PendingWorkIntentService and waits for the work it queues. Tests then
 * check the notification content, consumption entries, delays and the next alarm.
 */
package io.dalsavio

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import io.dalsavio.Services.AlarmIdService
import io.dalsavio.Services.AlarmService
import io.dalsavio.Services.ConsumptionService
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ReminderTest : AppTestBase() {
    /**
     * Two hours ahead in UTC, wrapping past midnight, so the planned dose is later than now.
     */
    private val hour = (Instant.now().atZone(ZoneOffset.UTC).hour + 2) % 24
    /**
     * Lazy and first read at the end of plan, so it keeps the first planned time even after tests
     * replace the alarm.
     */
    private val doseMs: Long by lazy { alarmFor("m1")!!.triggerAtTime }
    private val requestId get() = AlarmIdService(app).getUniqueId("m1")

    @Before
    fun plan() {
        signIn()
        addPet("p1", "Rex"); addPet("p2", "Ace")
        addMedication("m1", hour)
        module.refreshAllMedications()
        runWork()
        doseMs
    }

    private fun fire(): Notification? {
        alarmFor("m1")!!.operation!!.send()
        runWork()
        // The notification is posted under the same request id as the medication's alarm.
        return notifications.getNotification(requestId)
    }

    /** The notification's PendingIntent reaches PendingWorkIntentService as Android would start it. */
    private fun press(pendingIntent: PendingIntent) {
        // savedIntent is the Intent the PendingIntent was built from; it is handed straight to a
        // built service.
        val intent = shadowOf(pendingIntent).savedIntent
        Robolectric.buildService(PendingWorkIntentService::class.java, intent).create().startCommand(0, 1)
        val deadline = System.currentTimeMillis() + 5000
        // The service queues work under the actionId extra; polling for it for up to 5 s keeps
        // runWork from starting before that work exists.
        while (workStates(intent.getStringExtra("io.dalsavio.extras.actionId")!!).isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(10)
        runWork()
    }

    private fun entries() = docs("pet_consumption_v2").associate { it.id to it.getLong("action") }

    private fun delays() = docs("user_medications_delays/$USER/user_medication_delays_entries")

    @Test
    fun theAlarmShowsTheReminderSetsTheSecondaryAlarmAndRecordsPendingDoses() {
        val n = fire()!!

        // The title starts with the dose hour without a leading zero, for example Medication time:
        // 9:00 for hour 9.
        assertTrue(n.extras.getString(Notification.EXTRA_TITLE)!!.startsWith("Medication time: $hour:00"))
        assertEquals("Drug · 1 Tablet · Ace, Rex", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(NotificationCompat.PRIORITY_HIGH, n.priority)
        assertEquals(listOf("Give", "Skip", "Remind later"), n.actions.map { it.title.toString() })
        assertEquals(Actions.NOTIFICATION_CLOSED, shadowOf(n.deleteIntent).savedIntent.action)
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        // Tapping the notification opens MainActivity with a deep link carrying the dose in
        // seconds and its time in minutes into the day.
        assertEquals("dalsavio://android_app/add_consumption?medicationId=m1&dosageTimestamp=${doseMs / 1000}&dosageTime=${hour * 60}", open.dataString)

        val secondary = alarmFor("m1")!!
        // After firing, the alarm under m1 is the secondary one, one day after the dose.
        assertEquals(doseMs + DAY * 1000, secondary.triggerAtTime)
        assertEquals(AlarmService.AlarmTypeSecondary, shadowOf(secondary.operation).savedIntent.getStringExtra(AlarmService.AlarmType))
        // Each pet gets an entry with action 3, and two log_consumption documents are written
        // under the medication.
        assertEquals(mapOf("m1_p1_${doseMs / 1000}" to 3L, "m1_p2_${doseMs / 1000}" to 3L), entries())
        assertEquals(2, docs("pet_medications/m1/log_consumption").size)
    }

    @Test
    fun anEntryAlreadyRecordedIsKept() {
        // An existing action 1 entry for p1 must survive firing; only p2 gets a new action 3
        // entry.
        db.collection("pet_consumption_v2").document("m1_p1_${doseMs / 1000}").set(mapOf(
            "medicationId" to "m1", "petId" to "p1", "action" to 1, "dosageTimestamp" to doseMs / 1000, "_group_0" to GROUP
        ))
        fire()
        assertEquals(mapOf("m1_p1_${doseMs / 1000}" to 1L, "m1_p2_${doseMs / 1000}" to 3L), entries())
    }

    @Test
    fun aDoseMoreThanTenMinutesLateIsMissed() {
        // (hour + 20) % 24 is two hours before now, so the timing the refresh plans is already
        // past when the alarm fires.
        addMedication("m1", (hour + 20) % 24, extra = mapOf("dateModified" to 0L))
        module.refreshSingleMedication("m1", false)
        runWork()
        assertTrue(fire()!!.extras.getString(Notification.EXTRA_TITLE)!!.startsWith("Missed medication time: ${(hour + 20) % 24}:00"))
    }

    @Test
    fun givePlansTheNextDoseAndReplacesThePendingEntries() {
        // Action 0 is Give.
        press(fire()!!.actions[0].actionIntent)

        // Both entries become action 1 under the same ids, log_consumption grows from 2 to 4
        // documents, and the notification is removed.
        assertEquals(mapOf("m1_p1_${doseMs / 1000}" to 1L, "m1_p2_${doseMs / 1000}" to 1L), entries())
        assertEquals(4, docs("pet_medications/m1/log_consumption").size)
        assertEquals(1, runBlocking { ConsumptionService(db, USER, GROUP).getConsumptionForMedicationKt("m1", 1) }.size)
        assertNull(notifications.getNotification(requestId))
        val next = alarmFor("m1")!!
        // The next alarm is the following day's dose, with the normal type.
        assertEquals(doseMs + DAY * 1000, next.triggerAtTime)
        assertEquals(AlarmService.AlarmTypeNormal, shadowOf(next.operation).savedIntent.getStringExtra(AlarmService.AlarmType))
        assertTrue(logged("FirebaseAnalytics").contains("event: REMINDER_ACTION action=${Actions.GIVE_MEDICATION_TIMING}"))
    }

    @Test
    fun remindLaterAlertsAgainInTenMinutesAndRecordsTheDelay() {
        val n = fire()!!
        // Whole seconds again; the 10-minute window is 600_000 ms after this.
        val before = System.currentTimeMillis() / 1000 * 1000
        // Action 2 is Remind later.
        press(n.actions[2].actionIntent)

        assertTrue(alarmFor("m1")!!.triggerAtTime in before + 600_000..System.currentTimeMillis() + 600_000)
        assertNull(notifications.getNotification(requestId))
        val delay = delays().single()
        // One delay document is expected: medication m1, this dose in seconds, and 600 s.
        assertEquals(listOf("m1", doseMs / 1000, 600L), listOf(delay.get("medicationId"), delay.get("dosageTimestamp"), delay.get("delaySecs")))
    }

    @Test
    fun dismissingAlertsAgainInTenMinutesWithoutRecording() {
        val n = fire()!!
        val before = System.currentTimeMillis() / 1000 * 1000
        // The delete intent fires when the notification is dismissed; it re-alerts 10 minutes
        // later just the same but stores no delay.
        press(n.deleteIntent)

        assertTrue(alarmFor("m1")!!.triggerAtTime in before + 600_000..System.currentTimeMillis() + 600_000)
        assertTrue(delays().isEmpty())
    }

    @Test
    fun aPayloadThatDoesNotParseShowsNothingAndIsNotHandled() {
        // Sent straight to the receiver with request id 7 and a payload that is not JSON.
        app.sendBroadcast(Intent(AlarmService.ACTION_ALARM).setClass(app, io.dalsavio.Services.AlarmServiceReceiver::class.java)
            .putExtra(AlarmService.AlarmType, AlarmService.AlarmTypeNormal).putExtra(AlarmService.AlarmIdKey, 7)
            .putExtra(AlarmService.AlarmPayload, "not json"))
        runWork()
        assertTrue(notifications.allNotifications.isEmpty())

        val scheduled = alarmManager.scheduledAlarms.size
        // The Give path is fed the same bad payload, with actionId bad.
        Robolectric.buildService(PendingWorkIntentService::class.java, Intent(app, PendingWorkIntentService::class.java)
            .setAction(Actions.GIVE_MEDICATION_TIMING).putExtra("io.dalsavio.extras.payload", "not json")
            .putExtra("io.dalsavio.extras.requestId", 7).putExtra("io.dalsavio.extras.actionId", "bad")).create().startCommand(0, 1)
        // A fixed pause is used instead of press's polling, because press would wait on an
        // actionId that may never get work.
        Thread.sleep(200)
        runWork()
        assertTrue(entries().isEmpty())
        // No entries and an unchanged alarm count show that the bad payload was not acted on.
        assertEquals(scheduled, alarmManager.scheduledAlarms.size)
    }
}
