package io.dalsavio

import java.util.Date
import org.robolectric.Robolectric
import org.junit.Test

/**
 * The README's start: opens the app as the launcher does, then plays the JavaScript side once: a user signs in,
 * stores a pet and a daily 9:00 medication, and asks for all reminders to be refreshed.
 */
class StartExample : AppTestBase() {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("opened ${activity.javaClass.simpleName} hosting ${activity.reactActivityDelegate.mainComponentName}")

        signIn("example-user", "example-group")
        db.collection("pets").document("rex").set(mapOf("name" to "Rex", "_group_0" to "example-group"))
        val nowSecs = System.currentTimeMillis() / 1000
        db.collection("pet_medications").document("heartworm").set(mapOf(
            "drugId" to "d1", "drugName" to "Heartworm pill", "userId" to "example-user", "dosageUnit" to "pill",
            "petIds" to listOf("rex"), "rules" to "DTSTART:20240101T090000Z\nRRULE:FREQ=DAILY;BYHOUR=9;BYMINUTE=0",
            "_group_0" to "example-group", "dosageAtTimes" to listOf(1), "active" to true,
            "startDate" to nowSecs, "endDate" to nowSecs + 365 * DAY, "dateModified" to nowSecs
        ))

        module.refreshAllMedications()
        runWork()

        val alarm = alarmFor("heartworm")!!
        println("alarm clock at ${Date(alarm.triggerAtTime)}")
        println("payload ${payloadOf(alarm)}")
    }
}
