package io.dalsavio

import io.dalsavio.Helpers.MedicationTimingPayload
import java.time.Instant
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class PlanningTest : AppTestBase() {
    /** The next time of day [hour]:00 UTC after now, in ms. */
    fun nextAt(hour: Int): Long {
        val now = Instant.now().atZone(ZoneOffset.UTC)
        var at = now.withHour(hour).withMinute(0).withSecond(0).withNano(0)
        if (!at.isAfter(now)) at = at.plusDays(1)
        return at.toInstant().toEpochMilli()
    }

    fun hourFromNow(hours: Int) = (Instant.now().atZone(ZoneOffset.UTC).hour + hours) % 24

    @Test
    fun refreshAllSetsAnAlarmAtEachActiveMedicationsNextDose() {
        signIn()
        addPet("p1", "Rex"); addPet("p2", "Ace")
        val hour = hourFromNow(2)
        addMedication("m1", hour)
        addMedication("m2", hour, extra = mapOf("scheduleType" to 2))
        addMedication("m3", hour, extra = mapOf("endDate" to 1000L))

        module.refreshAllMedications()
        runWork()

        val alarm = alarmFor("m1")!!
        assertEquals(nextAt(hour), alarm.triggerAtTime)
        val payload = MedicationTimingPayload.parse(payloadOf(alarm))!!
        assertEquals("Drug · 1 Tablet · Ace, Rex", payload.notificationBody)
        assertEquals(listOf("p1", "p2"), payload.petIds)
        assertEquals(hour * 60L, payload.dosageTime)
        assertEquals(nextAt(hour) / 1000, payload.dosageTimestamp)
        assertEquals("24hr", payload.displayTimeFormat)
        assertEquals(nextAt(hour) + DAY * 1000, payload.secondaryAlarmTiming!!.timestamp)
        assertNull(alarmFor("m2"))
        assertNull(alarmFor("m3"))
    }
}
