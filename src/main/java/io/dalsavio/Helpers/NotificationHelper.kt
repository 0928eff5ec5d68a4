/*
 * Wraps Android notification setup for a context supplied through setup: it picks an icon
 * resource, creates or deletes notification channels, and cancels posted notifications. setup must
 * run first, since the other methods read mContext with !!.
 */
package io.dalsavio.Helpers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import androidx.core.app.NotificationManagerCompat

open class NotificationHelper {
    protected var mContext: Context? = null

    open fun setup(context: Context) {
        mContext = context
    }

    fun getIconResourceId(): Int {
        val resources = mContext!!.resources;
        val packageName = mContext!!.packageName

        // first try to find a custom icon
        val icon = resources.getIdentifier("ic_notification", "drawable", packageName);

        // getIdentifier returns 0 when no resource matches, so 0 means fall through to the next
        // choice.
        if (icon != 0) {
            return icon
        }

        // next try the launcher mipmap icon
        val launcher = resources.getIdentifier("ic_launcher", "mipmap", packageName);

        if (launcher != 0) {
            return launcher
        }

        // none found, fall back to an android default
        return android.R.drawable.ic_dialog_info
    }

    fun createNotificationChannel(channelId: String?, channelName: String?, channelDescription: String?, importance: Int) {
        // Notification channels exist only from Android 8.0 (API 26), so on older versions both
        // channel methods do nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = mContext!!.getSystemService(NotificationManager::class.java)!!
            val channel = NotificationChannel(channelId, channelName, importance)
            channel.description = channelDescription
            notificationManager.createNotificationChannel(channel)
        }
    }

    fun deleteNotificationChannel(channelId: String?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = mContext!!.getSystemService(NotificationManager::class.java)!!
            notificationManager.deleteNotificationChannel(channelId)
        }
    }

    fun cancelNotification(notificationId: Int) {
        // NotificationManagerCompat handles every API level itself, so cancelling needs no version
        // check.
        val notificationManager = NotificationManagerCompat.from(mContext!!)
        notificationManager.cancel(notificationId)
    }
}
