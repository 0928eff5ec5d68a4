/*
 * Saves the action and the "io.dalsavio.extras.payload" string extra of each handled intent into
 * static fields, so code in the same process can read back the last delivery.
 */
package io.dalsavio.test;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public class MockPendingWorkIntentService extends IntentService {
    /**
     * Both fields are overwritten on every handled intent and start as null.
     */
    static public String lastIntentAction = null;
    static public String lastPayload = null;

    public MockPendingWorkIntentService() {
        super("MockPendingWorkIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        log("got intent: " + intent.getAction());

        lastIntentAction = intent.getAction();
        lastPayload = intent.getStringExtra("io.dalsavio.extras.payload");
    }

    protected void log(String msg) {
        Log.i("ReactNative", msg);
    }

}
