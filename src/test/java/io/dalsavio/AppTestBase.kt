/*
 * Gives every app test a fresh start and shared helpers. startApp resets the static singletons of
 * WorkManager, androidx.startup, AppLogger and DbHelper, ends the Firestore instance, signs out,
 * and then starts WorkManager through InitializationProvider, so each test sees the app as on a
 * first launch. Tests seed Firestore with addPet and addMedication and act through module. They
 * drain queued work with runWork, then read the outcome through the shadowed alarm and
 * notification managers, alarmFor, payloadOf, docs and logged. Signing in is left to each test,
 * because some tests check what happens with no user.
 */
package io.dalsavio

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.impl.WorkManagerImpl
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import io.dalsavio.Helpers.AppLogger
import io.dalsavio.Helpers.DbHelper
import io.dalsavio.ReactServices.RequestBackgroundService
import io.dalsavio.Services.AlarmIdService
import io.dalsavio.Services.AlarmService
import java.util.TimeZone
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLog

/**
 * Starts each test as the host would: the app from its manifest, WorkManager through androidx.startup, and
 * no user signed in on empty data.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var app: MainApplication
    val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()
    val alarmManager get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun startApp() {
        // Set to UTC so that expected times, which tests build in UTC, agree with anything the app
        // computes in the default zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        // Robolectric keeps static state between tests: drop the singletons that WorkManager, androidx.startup
        // and the app hold, so that each test gets its own.
        for (f in listOf("sDelegatedInstance", "sDefaultInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
        }
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        AppLogger::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        DbHelper.clearInstance()
        // db is a getter, so after this call each use goes through getInstance again instead of
        // holding on to the terminated instance.
        db.terminate()
        FirebaseAuth.getInstance().signOut()
        ShadowLog.clear()
        // The cast expects the manifest's application class to be MainApplication.
        app = RuntimeEnvironment.getApplication() as MainApplication
        // Runs the androidx.startup initializers registered under this authority, which is how
        // WorkManager gets a new instance after the reset above; runWork and workStates depend on
        // it.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "io.dalsavio.androidx-startup")
    }

    /**
     * The defaults sign in USER as a member of GROUP, the same ids the seeded documents carry in
     * userId and _group_0.
     */
    fun signIn(uid: String = USER, group: String = GROUP) {
        FirebaseAuth.getInstance().signIn(uid, mapOf("groups" to listOf(group)))
    }

    /** The module that JavaScript calls, found by its name through MainApplication's packages. */
    val module: RequestBackgroundService
        get() = app.reactNativeHost.getReactApplicationContext().getNativeModule("RequestBackgroundService") as RequestBackgroundService

    fun addPet(id: String, name: String) {
        db.collection("pets").document(id).set(mapOf("name" to name, "_group_0" to GROUP))
    }

    /** A medication stored as the JavaScript app stores it a minute ago: a daily dose at [hour]:[minute] UTC. */
    fun addMedication(id: String, hour: Int, minute: Int = 0, petIds: List<String> = listOf("p1", "p2"), extra: Map<String, Any?> = emptyMap()) {
        // All values are in whole seconds: the active window runs from 10 days back to 100 days
        // ahead, and dateModified is 60 s ago. Entries in extra replace these defaults, because in
        // Kotlin's map plus the right-hand map wins.
        val nowSecs = System.currentTimeMillis() / 1000
        db.collection("pet_medications").document(id).set(mapOf(
            "drugId" to "d1", "drugName" to "Drug", "userId" to USER, "dosageUnit" to "tablet", "petIds" to petIds,
            "rules" to "DTSTART:20240101T000000Z\nRRULE:FREQ=DAILY;BYHOUR=$hour;BYMINUTE=$minute",
            "_group_0" to GROUP, "dosageAtTimes" to listOf(1), "active" to true,
            "startDate" to nowSecs - 10 * DAY, "endDate" to nowSecs + 100 * DAY, "dateModified" to nowSecs - 60
        ) + extra)
    }

    /** Runs the main looper and WorkManager until no work is left to do. */
    fun runWork() {
        val wm = WorkManager.getInstance(app)
        // Stops after 20 s (20_000_000_000 ns), so a worker that never finishes cannot hang the
        // test; the test's own asserts then show what was left.
        val deadline = System.nanoTime() + 20_000_000_000L
        // Work in these three states may still run, while succeeded, failed and cancelled work is
        // finished.
        val open = WorkQuery.fromStates(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING, WorkInfo.State.BLOCKED)
        do {
            // Idling both before and after the sleep lets callbacks posted to the main looper from
            // WorkManager's background threads run before the next check.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        } while (wm.getWorkInfos(open).get().isNotEmpty() && System.nanoTime() < deadline)
        // One last pause and idle picks up main-looper work posted as the final job finished.
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * States of the jobs queued under the unique work name [name]; an empty list means nothing was
     * queued under that name.
     */
    fun workStates(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().map { it.state }

    /**
     * Queries every state, so finished work is included.
     */
    fun allWork(): List<WorkInfo> = WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(*WorkInfo.State.values())).get()

    /** The alarm clock that AlarmService holds for [medicationId], if any. */
    fun alarmFor(medicationId: String): ShadowAlarmManager.ScheduledAlarm? {
        // A medication with no id can have no alarm to match, so the search is skipped.
        if (!AlarmIdService(app).idExists(medicationId)) return null
        val requestId = AlarmIdService(app).getUniqueId(medicationId)
        // Cancelled PendingIntents are ignored, and the last matching entry in the shadow's list
        // is taken.
        return alarmManager.scheduledAlarms.lastOrNull { shadowOf(it.operation).requestCode == requestId && !shadowOf(it.operation).isCanceled }
    }

    /**
     * The payload string carried by the alarm's intent under AlarmService.AlarmPayload; the test
     * fails if it is absent.
     */
    fun payloadOf(alarm: ShadowAlarmManager.ScheduledAlarm) = shadowOf(alarm.operation).savedIntent.getStringExtra(AlarmService.AlarmPayload)!!

    fun docs(collectionPath: String) = db.collection(collectionPath).get().result.documents

    /**
     * Messages logged under [tag]; the tests read the FirebaseAnalytics, FirebaseFunctions and
     * FirebaseCrashlytics tags.
     */
    fun logged(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    companion object {
        const val USER = "u1"
        const val GROUP = "g1"
        /**
         * Seconds in a day, meant for epoch seconds; multiply by 1000 where milliseconds are
         * compared.
         */
        const val DAY = 86_400L
    }
}
