/*
 * Saves the action and payload extra of each start request into static fields, so the same process
 * can inspect what last arrived; binding is refused because onBind returns null.
 */
package io.dalsavio.test;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class MockReminderHandlerService extends Service {
    static public String lastIntentAction = null;
    static public String lastPayload = null;

    @Override
    public void onCreate() {
        log("on create");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("got intent: " + intent.getAction());

        // The fields keep only the most recent start request, because each call overwrites them.
        lastIntentAction = intent.getAction();
        lastPayload = intent.getStringExtra("io.dalsavio.extras.payload");

        // START_STICKY asks the system to recreate the service if it is killed after this call
        // returns.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected void log(String msg) {
        Log.i("ReactNative", msg);
    }
}
