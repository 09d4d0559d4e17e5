/*
 * Keeps the signage app in front while signage mode is on. A timer task reads the static
 * SignageActiveMode flag on the timer's own thread and, when it is set, starts the signage
 * package's launch intent. Other components write that flag. onDestroy cancels the timer.
 */
package com.syrerix.launcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class WakeUpService extends Service {

    /**
     * Set by SplashActivity and MainActivity: true while the signage runs, false once the user
     * stops it.
     */
    public static boolean SignageActiveMode = false;
    private Timer timer = null;
    String appPackage = "com.blynkmedia.yoosme";
    private String TAG = "WakeUpService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "WakeUp Service started ");
        // The null check stops repeated start commands from stacking timers; one timer lasts until
        // onDestroy clears it.
        if (timer == null) {
            timer = new Timer();
            // Brings the signage app to the front now and every 30 s after.
            timer.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    if (SignageActiveMode) {
                        restoreApp();
                    }
                }
            }, 0, 30000);
        }
        // START_STICKY asks the system to recreate the service after it is killed; the new
        // instance builds its own timer here.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
    }

    private void restoreApp() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(appPackage);
        // getLaunchIntentForPackage gives null when the package is not installed or has no launch
        // activity. The tick then only logs, and the next tick tries again.
        if (intent == null) {
            Log.d(TAG, "Signage app is not installed " + appPackage);
            return;
        }
        Log.d(TAG, "Bringing the Signage app to the front " + appPackage);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
