/*
 * A bound, sticky Android service marked deprecated. On creation it prepares a notification helper
 * and a low-importance channel, builds a DefaultCommandHandler around itself, and moves itself to
 * the foreground with an indeterminate sync notification. Clients in the same process bind through
 * LocalBinder to reach the instance and its public accessors for the command counter, debounce
 * time and seen action ids. checkStopSelf stops the service once the counter reads zero.
 */
package io.dalsavio

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.FirebaseApp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings

import io.dalsavio.Helpers.NotificationHelper

import java.util.ArrayList
import java.util.TimeZone

import org.dmfs.rfc5545.DateTime

@Deprecated("Use WorkManager instead of directly using Services")
class AppBackgroundService : Service() {

  /**
   * Keeping track of number of commands executing
   */
  private var commandCounter = 0
  private var lastCommandTime: DateTime? = null

  /**
   * Assigned in onCreate; reading it before onCreate runs throws
   * UninitializedPropertyAccessException.
   */
  lateinit var mCommandHandler: CommandHandler

  /**
   * Helper functions
   */
  private val TAG = "AppBackgroundService"
  var notificationHelper: NotificationHelper = NotificationHelper()

  //Notification, foreground
  private val firebaseInstanceName = "[DEFAULT]"
  private val syncNotificationId = 1
  val channelName = "Dalsavio sync service"
  val channelDescription = "Displays syncing information for dalsavio"

  val channelId = "io.dalsavio.client.sync"

  //Debounce
  private var debounceTimeMs = 300L
  private var seenActionIds = ArrayList<String>()

  override fun onCreate() {
    super.onCreate()
    log("Started background service")
    // The helper gets the application context before the channel is made and before its icon id is
    // read for the foreground notification.
    notificationHelper.setup(applicationContext)
    // The channel must exist before setupForegroundService posts to channelId, because on Android
    // 8 and later a notification on an unknown channel is not shown.
    notificationHelper.createNotificationChannel(channelId, channelName, channelDescription, NotificationManagerCompat.IMPORTANCE_LOW)
    mCommandHandler = DefaultCommandHandler(this)
    // Starts twice the debounce time before the current moment; with the default 300 ms that is
    // 600 ms earlier.
    lastCommandTime = DateTime(TimeZone.getDefault(), DateTime.nowAndHere().timestamp - debounceTimeMs * 2)
    setupForegroundService()
  }


  /**
   * True only for the skip, delay and give timing actions; any other action, including null, gives
   * false.
   */
  fun shouldDebounceAction(action: String?): Boolean {
    return when (action) {
      Actions.SKIP_MEDICATION_TIMING -> true
      Actions.DELAY_MEDICATION_TIMING -> true
      Actions.GIVE_MEDICATION_TIMING -> true
      else -> false
    }
  }

  /**
   * Returns -1 when the intent carries no AlarmService.Id extra.
   */
  private fun getNotificationIdFromAction(intent: Intent): Int {
    return intent.getIntExtra("AlarmService.Id", -1)
  }


  /**
   * stopSelf runs only when the counter is exactly zero; any other value, including a negative
   * one, keeps the service alive.
   */
  private fun checkStopSelf() {
    log("checking counter: $commandCounter")
    if (commandCounter == 0) {
      log("stop service")
      stopSelf()
    }

  }


  private fun setupFirebase() {
    FirebaseApp.initializeApp(applicationContext)
    log("initialize firebase app")
    val instance = FirebaseFirestore.getInstance()
    try {
      val settings: FirebaseFirestoreSettings = FirebaseFirestoreSettings.Builder()
        .setPersistenceEnabled(false)
        .build()
      instance.firestoreSettings = settings
    } catch (e: IllegalStateException) {
      e.printStackTrace()
      log("firestore settings are already set!")
    }

    log("setup firestore settings")

  }

  fun getCommandCounter(): Int {
    return commandCounter
  }

  fun setCommandCounter(commandCounter: Int) {
    this.commandCounter = commandCounter
  }

  fun getDebounceTimeMs(): Long {
    return debounceTimeMs
  }

  fun setDebounceTimeMs(debounceTimeMs: Long) {
    this.debounceTimeMs = debounceTimeMs
  }

  fun getSeenActionIds(): ArrayList<String> {
    return seenActionIds
  }

  fun setSeenActionIds(seenActionIds: ArrayList<String>) {
    this.seenActionIds = seenActionIds
  }

  private fun setupForegroundService() {
    val channelId = channelId
    val notificationBuilder = getNotificationBuilder(channelId, null, false)
    notificationBuilder.setContentTitle("Syncing...")
    // With indeterminate set to true, the max and progress values are ignored and a moving bar is
    // shown.
    notificationBuilder.setProgress(0, 100, true)
    val notificationCompat = NotificationManagerCompat.from(this)
    val notification = notificationBuilder.build()
    notificationCompat.notify(syncNotificationId, notification)
    // startForeground reuses the same id, so the posted sync notification becomes the service's
    // foreground notification; a service started through startForegroundService must do this soon
    // after it starts.
    startForeground(syncNotificationId, notification);

  }

  private fun getNotificationBuilder(channelId: String, intent: PendingIntent?, showsWhen: Boolean): NotificationCompat.Builder {
    val appIcon: Int = notificationHelper.getIconResourceId()
    val notificationBuilder = NotificationCompat.Builder(this, channelId)
    notificationBuilder.setSmallIcon(appIcon)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setShowWhen(showsWhen)
    // The content intent is attached only when one is given; a null intent leaves the notification
    // without a tap action.
    if (intent !== null) {
      notificationBuilder.setContentIntent(intent)
    }
    return notificationBuilder
  }


  override fun onDestroy() {
    super.onDestroy()
    log("onDestroy called")

  }


  /**
   * handles bindings from outside clients
   */
  private val mBinder: IBinder = LocalBinder()

  /**
   * TAG is declared above mBinder, so it is already assigned when this init block logs while
   * mBinder is being built.
   */
  inner class LocalBinder : Binder() {
    init {
      log("Created local binder")
    }

    // Returns the enclosing service itself, so this works only for clients in the same process
    // that cast the IBinder to LocalBinder.
    fun getService(): AppBackgroundService {
      // Return this instance so clients can call public methods
      return this@AppBackgroundService
    }
  }


  /**
   * Every bind returns the same LocalBinder created with the service.
   */
  override fun onBind(intent: Intent): IBinder? {
    log("Returning binder")
    return mBinder
  }


  /**
   * Helpers
   */
  private fun log(value: String) {
    Log.i(TAG, value)
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // START_STICKY asks the system to recreate the service after it is killed and call this again,
    // possibly with a null intent.
    return START_STICKY
  }

}
