/*
 * Turns each received broadcast into a queued work request whose data carries the update-app
 * action command, and logs the trigger both to logcat and to LogHelper.
 */
package io.dalsavio.Services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.work.Data

import io.dalsavio.ServiceWorkerHelpers

class UpgradeServiceReceiver : BroadcastReceiver() {
    val TAG = "UpgradeServiceReceiver"

    // context of the last received broadcast, used for logging
    var mContext: Context? = null

    override fun onReceive(context: Context, intent: Intent) {
        mContext = context

        log("Upgrade service receiver triggered.")

        val workData = Data.Builder().putString("ACTION_COMMAND", "io.dalsavio.actions.update_app").build()

        ServiceWorkerHelpers.queueWork(context, workData)
    }

    fun log(message: String){
        Log.i(TAG, message)
        // Needs onReceive to have set mContext first, or the !! throws.
        LogHelper.getInstance(mContext!!).logMessage(TAG, message)
    }
}
