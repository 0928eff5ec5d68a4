/*
 * Counts each start request, runs a delayed background task that decrements the count, then checks
 * whether it has reached zero and stops itself if so. Because onStartCommand joins the future,
 * every call returns only after that task and the check have run.
 */
package io.dalsavio.test;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java9.util.concurrent.CompletableFuture;

public class MockService extends Service {
    static public int didCallTimes = 0;
    /**
     * Instance count of start requests whose background task has not yet decremented it; unlike
     * didCallTimes it resets when a new instance is created.
     */
    int commandCounter = 0;

    @Override
    public void onCreate() {
        log("on create");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("got intent: " + intent.getAction());
        log("got intent value: " + intent.getIntExtra("TEMP_VALUE", 0));

        commandCounter ++;

        CompletableFuture.supplyAsync(() -> {
            log("sleeping...");
            try {
                Thread.sleep(1000);
                log("done sleeping");
                commandCounter --;
                Thread.sleep(100);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return true;
        })
        .thenRun(() -> checkStopSelf())
        .join();

        log("return here");

        // Incremented only after the join, so it counts calls that have finished waiting.
        didCallTimes ++;
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void checkStopSelf() {
        log("checking counter: " + commandCounter);
        if (commandCounter == 0) {
            log("stop service");
            this.stopSelf();
        }
    }

    protected void log(String msg) {
        Log.i("ReactNative", msg);
    }
}
