/*
 * Handles a broadcast, described as the boot notice, by queueing a refresh of all medications
 * through a ServiceHandler. The handler is mHandler when it is set; otherwise it is a
 * DefaultServiceHandler that delegates to ServiceWorkerHelpers.
 */
package io.dalsavio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

/**
 * Handles after the device boots up on initial boot process
 */
class BootReceiver : BroadcastReceiver() {


  var mHandler: ServiceHandler? = null

   override fun onReceive(context: Context, intent: Intent) {
    Log.i("ReactNative", "boot completed received!")
     val handler = mHandler ?: DefaultServiceHandler()
     handler.queueRefreshAllMedications(context)

  }

  interface ServiceHandler {
    fun startService(context: Context, intent: Intent)
    fun queueRefreshAllMedications(context: Context)
  }

  inner class DefaultServiceHandler : ServiceHandler {
    override fun startService(context: Context, intent: Intent) {
      // Android 8 and later refuse startService from the background, so startForegroundService is
      // used there.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(intent)
      } else {
        context.startService(intent)
      }
    }

    override fun queueRefreshAllMedications(context: Context) {
      ServiceWorkerHelpers.queueRefreshAllMedications(context)
    }

  }


}
