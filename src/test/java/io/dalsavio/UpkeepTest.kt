/*
 * Checks the module's upkeep commands and the services around them. These cover syncing and
 * checking the watched list of medication alarms, clearing alarms and notifications, schema
 * migration on update, step logging, the test crash, and the foreground sync service. Alarms and
 * notifications are set directly under AlarmIdService's id for a medication, so results can be
 * read back with alarmFor and the notification shadow. watched reads the ids that
 * MedicationAlarmMonitor keeps.
 */
package io.dalsavio

import android.app.Service
import android.content.Intent
import androidx.work.WorkInfo
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import io.dalsavio.Helpers.MigrationHelper
import io.dalsavio.Helpers.MigrationService
import io.dalsavio.Services.AlarmIdService
import io.dalsavio.Services.AlarmService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class UpkeepTest : AppTestBase() {
    /**
     * A ReadableArray that overrides only size and getString, which is all the module calls here
     * use.
     */
    private fun ids(vararg ids: String) = object : ReadableArray {
        override fun size() = ids.size
        override fun getString(index: Int) = ids[index]
    }

    private fun watched(): List<String> {
        val array = MedicationAlarmMonitor(app).getCurrentState().medicationIds
        return (0 until array.length()).map { array.getString(it) }
    }

    /**
     * One hour ahead, with an empty JSON object as payload.
     */
    private fun setAlarm(id: String) = AlarmService(app, AlarmIdService(app)).addAlarmClock(System.currentTimeMillis() + 3_600_000, id, "{}")

    private fun showNotification(id: String) {
        val n = android.app.Notification.Builder(app, "test").setSmallIcon(android.R.drawable.ic_dialog_info).build()
        // Posted under the medication's unique id, the id the module's clearing is expected to
        // use.
        app.getSystemService(android.app.NotificationManager::class.java)!!.notify(AlarmIdService(app).getUniqueId(id), n)
    }

    @Test
    fun syncDropsAlarmsOfUnlistedIdsWatchesTheListAndRefreshesThoseWithoutAlarm() {
        signIn()
        addPet("p1", "Rex"); addPet("p2", "Ace")
        addMedication("c", 9)
        setAlarm("a"); setAlarm("b"); showNotification("a")
        // The first sync watches a and b; the second drops a, keeps b and adds c.
        module.syncBackgroundAlarms(ids("a", "b"))

        module.syncBackgroundAlarms(ids("b", "c"))
        runWork()

        // a loses both its alarm and its notification, and b keeps its alarm. c had no alarm, so
        // it gets one through refresh work named c.
        assertNull(alarmFor("a"))
        assertNull(notifications.getNotification(AlarmIdService(app).getUniqueId("a")))
        assertNotNull(alarmFor("b"))
        assertEquals(listOf("b", "c"), watched())
        assertEquals(listOf(WorkInfo.State.SUCCEEDED), workStates("c"))
        assertNotNull(alarmFor("c"))
    }

    @Test
    fun checkTellsWhichAlarmsAreSet() {
        setAlarm("a")
        var answer: Any? = null
        // Only resolve is overridden; the answer is a map from each id to whether an alarm is set
        // for it.
        module.checkBackgroundAlarmsState(ids("a", "b"), object : Promise {
            override fun resolve(value: Any?) { answer = value }
        })
        assertEquals(mapOf("a" to true, "b" to false), answer)
    }

    @Test
    fun clearDropsEveryWatchedAlarmAndTheDailyWatcher() {
        // runWork lets any refresh queued by the sync finish before the alarm and notification are
        // added directly.
        module.syncBackgroundAlarms(ids("a", "b"))
        runWork()
        setAlarm("a"); showNotification("a")
        module.setupDailyWatcher()

        module.clearAlarmsAndNotifications()

        assertNull(alarmFor("a"))
        assertTrue(notifications.allNotifications.isEmpty())
        // Afterwards only b is still watched, while a's alarm, every notification and the daily
        // watcher alarm are gone.
        assertEquals(listOf("b"), watched())
        // The daily watcher alarm is found by the class name of its intent's component.
        assertTrue(alarmManager.scheduledAlarms.none { shadowOf(it.operation).savedIntent.component?.className?.endsWith("MedicationsDailyMonitorReceiver") == true })
    }

    @Test
    fun updateMigratesAnUnversionedUser() {
        signIn()
        module.requestUpdateAppAction()
        runWork()

        // All work tagged with ServiceWorker's class name is expected to end SUCCEEDED.
        assertEquals(listOf(WorkInfo.State.SUCCEEDED), allWork().filter { it.tags.contains(ServiceWorker::class.java.name) }.map { it.state }.distinct())
        // With no user_config document the schema version reads as 0, and the migration to 2 calls
        // the migrateUserDataV2 function.
        assertTrue(logged("FirebaseAnalytics").contains("event: MIGRATE_SCHEMA_TO fromVersion=0, toVersion=2"))
        assertTrue(logged("FirebaseFunctions").contains("called migrateUserDataV2"))
        assertTrue(logged("FirebaseAnalytics").contains("event: MIGRATE_SCHEMA_SUCCESS "))
    }

    @Test
    fun aPackageUpdateLeavesAUserAtTheLatestSchemaAlone() {
        signIn()
        // With schemaVersion already at 2, the version check is still logged, but no function is
        // called and no success event is logged.
        db.document("user_config/$USER").set(mapOf("schemaVersion" to 2))

        // ACTION_MY_PACKAGE_REPLACED is the broadcast an app receives after its own update.
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName))
        runWork()

        assertTrue(logged("FirebaseAnalytics").contains("event: MIGRATE_SCHEMA_TO fromVersion=2, toVersion=2"))
        assertTrue(logged("FirebaseFunctions").isEmpty())
        assertFalse(logged("FirebaseAnalytics").any { it.startsWith("event: MIGRATE_SCHEMA_SUCCESS") })
    }

    @Test
    fun aMigrationThatFailsIsReported() {
        signIn()
        val failing = object : MigrationService() {
            // migrate returns false, so execute should return false and log MIGRATE_SCHEMA_FAILED;
            // setup(db) gives the service its store first.
            override suspend fun migrate(schemaVersion: Int) = false
        }
        failing.setup(db)
        assertFalse(runBlocking { MigrationHelper(failing, app).execute(USER) })
        assertTrue(logged("FirebaseAnalytics").contains("event: MIGRATE_SCHEMA_FAILED "))
    }

    @Test
    fun forceCrashThrows() {
        assertEquals("Test Crash", assertThrows(RuntimeException::class.java) { module.forceCrash() }.message)
    }

    @Test
    fun stepsAreLoggedToTheUsersLogsAndCrashlytics() {
        signIn()
        module.refreshAllMedications()
        runWork()

        val logs = docs("user_logs/$USER/logs")
        // Each log document carries the message plus a numeric and a string timestamp, and the
        // same message is expected in the Crashlytics log.
        val entry = logs.first { it.getString("message") == "ServiceWorkersHelpers: queueRefreshAllMedications" }
        assertNotNull(entry.getDouble("timestamp"))
        assertNotNull(entry.getString("timestampString"))
        assertTrue(logged("FirebaseCrashlytics").contains("ServiceWorkersHelpers: queueRefreshAllMedications"))
    }

    @Test
    fun theLegacySyncServiceRunsInTheForegroundAndBindsLocally() {
        // Started as the system would start it: create, then one start command.
        val controller = Robolectric.buildService(AppBackgroundService::class.java).create().startCommand(0, 1)
        val service = controller.get()

        val n = shadowOf(service).lastForegroundNotification
        assertEquals("Syncing...", n.extras.getString(android.app.Notification.EXTRA_TITLE))
        assertEquals("io.dalsavio.client.sync", n.channelId)
        // onBind returns a LocalBinder whose getService hands back this same service instance.
        assertSame(service, (service.onBind(Intent()) as AppBackgroundService.LocalBinder).getService())
        // The system restarts a killed sticky service with no intent.
        val started: Service = service
        assertEquals(Service.START_STICKY, started.onStartCommand(null, 0, 2))
    }
}
