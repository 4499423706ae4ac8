/*
 * Background service: when it handles its first intent it starts a static Timer that sends a local
 * broadcast with BROADCAST_ACTION right away and every 3000 ms after that. Receivers registered
 * with LocalBroadcastManager for that action get each tick, and the Timer's thread keeps running
 * after onHandleIntent returns.
 */
package com.Belvonex.main.utils;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.Belvonex.main.FNApplication;
import com.Belvonex.main.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class WatchDogService extends IntentService {

    /**
     * Computed when the class first loads, so the application context must already exist at that
     * point.
     */
    public static final String BROADCAST_ACTION = FNApplication.getAppContext().getPackageName() + ".BROADCAST";
    private static Timer timer ;
    private boolean isStarted = false;


    public WatchDogService() {
        super("WatchDogService");
    }

    public WatchDogService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Because the timer is static, only the first intent creates it, and later intents in the
        // same process do nothing.
        if (timer == null) {
            isStarted = true;
            timer = new Timer();

            // Broadcasts a heartbeat every 3 seconds
            timer.schedule(new TimerTask() {
                               @Override
                               public void run() {
                                   Logger.e("on watchdog");
                                   final Intent localIntent = new Intent(BROADCAST_ACTION);
                                   LocalBroadcastManager.getInstance(WatchDogService.this).sendBroadcast(localIntent);
                               }
                           }
                    , 0, 3000);
        }

    }


}
