/*
 * Builds and posts medication reminder notifications from a serialized payload string.
 * showNotification parses the payload into a MedicationTimingPayload and builds a title that marks
 * late doses. It wires Give, Skip, Remind later and dismissal PendingIntents through the
 * replaceable mPendingIntentAction, and a tap intent that opens MainActivity through a deep link
 * URI. The finished notification goes to the replaceable notificationHandler, and a payload with a
 * secondary alarm timing is handed to alarmService. setup must run before showNotification so the
 * channel and a handler exist, and alarmService must be assigned before any payload with a
 * secondary timing arrives.
 */
package io.dalsavio.Helpers

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import io.dalsavio.MainActivity
import io.dalsavio.PendingWorkIntentService
import io.dalsavio.Services.AlarmService

import java.util.Date
import java.util.TimeZone

import org.dmfs.rfc5545.DateTime

class ReminderHelper : NotificationHelper() {
    private val TAG = "ReminderHelper"

    val channelName: String = "Dalsavio notifications"
    val channelDescription: String = "Displays notifications for dalsavio"
    val channelId: String = "io.dalsavio.client.1"
    var mainColor = Color.rgb(92, 153, 149)
    /**
     * The three prefixes start empty and are prepended to every button label, title and body;
     * setPrefix replaces all three at once.
     */
    private var mButtonPrefix: String = ""
    private var mTitlePrefix: String = ""
    private var mBodyPrefix: String = ""
    /**
     * Request code for every tap PendingIntent. With FLAG_CANCEL_CURRENT, an earlier tap intent
     * with this code and an identical deep link URI is cancelled and replaced when a new one is
     * made.
     */
    var openAppPendingId = 1
    @JvmField
    var alarmService: AlarmService? = null

    @JvmField
    var notificationHandler: NotificationHandler? = null

    @JvmField
    var mPendingIntentAction: PendingIntentAction = DefaultPendingIntentAction()
    @JvmField
    var lastNotificationTitle: String? = null
    @JvmField
    var lastNotificationBody: String? = null

    /**
     * The channel is re-created on every setup, but a default handler is only installed when none
     * is set, so a handler assigned before setup is kept.
     */
    override fun setup(mContext: Context) {
        super.setup(mContext)

        createNotificationChannel()
        if (notificationHandler == null) {
            notificationHandler = DefaultNotificationHandler(mContext)
        }
    }

    protected fun getPendingIntentForAction(action: String?, payload: String?, notificationId: Int, actionId: String?): PendingIntent
    {
        return mPendingIntentAction.make(mContext, action, payload, notificationId, actionId)
    }

    /**
     * dosageTimestamp is in seconds and is scaled to milliseconds to compare with referenceTime.
     * For example, with a dose at 08:00, a reference time of 08:05 gives "Medication time: 08:00"
     * and one of 08:11 gives "Missed medication time: 08:00". The date is appended after a comma
     * only when the dose falls on a different day than the reference time.
     */
    private fun generateTitle(payload: MedicationTimingPayload, referenceTime: DateTime, displayTimeFormat: String): String {
        val dateFormat = DateTimeHelpers.defaultDateFormat()
        val timeFormat = DateTimeHelpers.getTimeFormat(displayTimeFormat)
        val now = Date(referenceTime.timestamp)
        val nowDayString = dateFormat.format(now)

        val dosageDate = Date(payload.dosageTimestamp !! * 1000)
        // a dosage counts as missed once the reference time is more than 600 seconds past it
        val dt = DateTime(TimeZone.getDefault(), payload.dosageTimestamp !! * 1000).addDuration(RRuleHelpers.getDurationSecs(600))
        // The comparison is strict, so a reference time exactly 600 seconds after the dose still
        // counts as on time.
        val isLate = referenceTime.timestamp > dt.timestamp
        val dosageTimeString = timeFormat.format(dosageDate)
        val dosageDayString = dateFormat.format(dosageDate)
        return (if (isLate) "Missed medication time: " else "Medication time: ") +
                dosageTimeString + (if (dosageDayString == nowDayString) "" else ", " + dosageDayString)
    }

    private fun createOpenAppIntent(payloadMain: MedicationTimingPayload, payload: String, notificationId: Int): Intent {
        val intent = Intent(mContext, MainActivity::class.java)
        intent.flags = (Intent.FLAG_ACTIVITY_SINGLE_TOP
                or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.action = Intent.ACTION_VIEW
        intent.data = Uri.Builder()
                .scheme("dalsavio")
                .authority("android_app")
                .appendPath("add_consumption")
                .appendQueryParameter("medicationId", payloadMain.medicationId)
                .appendQueryParameter("dosageTimestamp", payloadMain.dosageTimestamp.toString())
                .appendQueryParameter("dosageTime", payloadMain.dosageTime.toString())
                .build()
        intent.putExtra(EXTRA_PAYLOAD, payload)
        intent.putExtra(EXTRA_REQUESTID, notificationId)
        return intent
    }

    /**
     * An unparseable payload is only logged and nothing is posted. A parsed payload without
     * displayTimeFormat or dosageTimestamp throws at the !! checks.
     */
    fun showNotification(notificationId: Int, payload: String, referenceTime: DateTime) {
        val payloadMain = MedicationTimingPayload.parse(payload)
        if (payloadMain != null) {
            val displayTimeFormat = payloadMain.displayTimeFormat !!
            val title = generateTitle(payloadMain, referenceTime, displayTimeFormat)
            // Ties the button actions to one dose, for example medication "m1" with timestamp 1000
            // gives "m1_1000".
            val actionId = "${payloadMain.medicationId}_${payloadMain.dosageTimestamp}"
            val eventTime = payloadMain.dosageTimestamp !! * 1000
            val body = payloadMain.notificationBody

            // With the default PendingIntentAction, all four intents share notificationId as their
            // request code. Android still keeps them apart because their actions differ, and
            // FLAG_UPDATE_CURRENT refreshes their extras when the same notification is posted
            // again.
            val giveIntent = getPendingIntentForAction("io.dalsavio.actions.give_medication_timing", payload, notificationId, actionId)
            val delayIntent = getPendingIntentForAction("io.dalsavio.actions.delay_medication_timing", payload, notificationId, actionId)
            val skipIntent = getPendingIntentForAction("io.dalsavio.actions.skip_medication_timing", payload, notificationId, actionId)
            val closedIntent = getPendingIntentForAction("io.dalsavio.actions.notification_closed", payload, notificationId, actionId)

            val openAppIntent = createOpenAppIntent(payloadMain, payload, notificationId)

            val openAppPending = PendingIntent.getActivity(mContext, openAppPendingId, openAppIntent, PendingIntent.FLAG_CANCEL_CURRENT)

            val builder = NotificationCompat.Builder(mContext !!, channelId)
                    .setSmallIcon(getIconResourceId())
                    .setContentTitle(mTitlePrefix + title)
                    .setContentText(mBodyPrefix + body)
                    .setContentIntent(openAppPending)
                    .setVibrate(longArrayOf(100, 250, 100, 250, 100, 600))
                    .setShowWhen(true)
                    .setWhen(eventTime)
                    .setDeleteIntent(closedIntent)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .addAction(android.R.drawable.ic_media_play, mButtonPrefix + "Give", giveIntent)
                    .addAction(android.R.drawable.ic_media_play, mButtonPrefix + "Skip", skipIntent)
                    .addAction(android.R.drawable.ic_media_play, mButtonPrefix + "Remind later", delayIntent)

            log("${payloadMain.medicationId} show notification, title: ${title}, body: ${body}")

            // The accent color is only applied on Android O and newer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setColor(mainColor)
            }

            // notificationHandler is only filled in by setup or by the caller, so calling this
            // before setup throws here.
            notificationHandler !!.notify(notificationId, builder.build())

            // The title and body are recorded only after notify returns, so they reflect the last
            // notification actually handed to the handler.
            lastNotificationTitle = title
            lastNotificationBody = body

            if (payloadMain.secondaryAlarmTiming != null) {
                setSecondaryAlarm(payloadMain)
            }
        } else {
            log("invalid payload!")
        }
    }

    /**
     * Sends the payload re-serialized with toJsonString to the alarm service together with the
     * medication id and the secondary timing's timestamp.
     */
    private fun setSecondaryAlarm(payload: MedicationTimingPayload) {
        val timing = payload.secondaryAlarmTiming
        log("setting secondary alarm at: $timing")
        alarmService !!.addSecondaryAlarmClock(timing !!.timestamp, payload.medicationId !!, payload.toJsonString())
    }

    /**
     * The channel uses IMPORTANCE_HIGH, matching the PRIORITY_HIGH set on each notification for
     * pre-O devices.
     */
    fun createNotificationChannel() {
        createNotificationChannel(channelId, channelName, channelDescription, NotificationManager.IMPORTANCE_HIGH)
    }

    fun setPrefix(buttonPrefix: String, titlePrefix: String, bodyPrefix: String) {
        mButtonPrefix = buttonPrefix
        mTitlePrefix = titlePrefix
        mBodyPrefix = bodyPrefix
    }

    /**
     * Writes each message both to logcat and to AppLogger under the same tag.
     */
    private fun log(data: String) {
        Log.i(TAG, data)
        AppLogger.log2(TAG, data)
    }

    /**
     * Seam for how a built notification is delivered, so posting can be replaced without changing
     * how notifications are built.
     */
    interface NotificationHandler {
        public fun notify(notificationId: Int, notification: Notification)
    }

    /**
     * Posts through NotificationManagerCompat using the context it was constructed with.
     */
    inner class DefaultNotificationHandler(private val mContext: Context) : NotificationHandler {
        public override fun notify(notificationId: Int, notification: Notification) {
            val notificationManager = NotificationManagerCompat.from(mContext)
            notificationManager.notify(notificationId, notification)
        }
    }

    /**
     * Seam for how button and dismissal intents are turned into PendingIntents.
     */
    interface PendingIntentAction {
        fun make(context: Context?, action: String?, payload: String?, notificationId: Int, actionId: String?): PendingIntent
    }

    /**
     * Targets PendingWorkIntentService, carrying the action, the raw payload, the notification id
     * and the dose-specific actionId as extras.
     */
    class DefaultPendingIntentAction : PendingIntentAction {
        override fun make(context: Context?, action: String?, payload: String?, notificationId: Int, actionId: String?): PendingIntent {
            val intent = Intent(context, PendingWorkIntentService::class.java)
            intent.action = action
            intent.putExtra(EXTRA_PAYLOAD, payload)
            intent.putExtra(EXTRA_REQUESTID, notificationId)
            intent.putExtra(EXTRA_ACTIONID, actionId)
            return PendingIntent.getService(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
    }

    /**
     * Extra keys shared between the intents built here and the components that read them.
     */
    companion object {
        const val _EXTRA_TOAST_MESSAGE = "io.dalsavio.extras._toastMessage"

        const val EXTRA_PAYLOAD = "io.dalsavio.extras.payload"
        const val EXTRA_REQUESTID = "io.dalsavio.extras.requestId"
        const val EXTRA_ACTIONID = "io.dalsavio.extras.actionId"

        const val EXTRA_MEDICATIONID = "io.dalsavio.extras.medicationId"

        const val EXTRA_REFERENCE_TIMEMS = "io.dalsavio.extras.refreshOptions.reference_time_ms"
        const val EXTRA_REFRESHOPTION_IGNORE_PREVIOUS = "io.dalsavio.extras.refreshOptions.ignore_previous"
    }
}
