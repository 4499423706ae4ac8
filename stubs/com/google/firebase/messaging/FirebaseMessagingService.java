package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase's push receiving service. deliver plays the push service's part: it hands
 * a push to the app's service declared for com.google.firebase.MESSAGING_EVENT, created with the
 * application context attached, on the calling thread.
 */
public class FirebaseMessagingService extends Service {

    private static final String ACTION = "com.google.firebase.MESSAGING_EVENT";

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * @param from the sender, as getFrom() reports it
     * @param data the data payload
     * @param notificationBody the notification body, or null for a data-only push
     */
    public static void deliver(Context context, String from, Map<String, String> data, String notificationBody) {
        FirebaseMessagingService service;
        try {
            service = (FirebaseMessagingService) FirebaseApp.serviceFor(context, ACTION).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        service.attachBaseContext(context.getApplicationContext());
        service.onCreate();
        // Firebase calls onMessageReceived on a background thread; this stub calls it on the
        // caller's thread.
        service.onMessageReceived(new RemoteMessage(from, new HashMap<String, String>(data), notificationBody));
        service.onDestroy();
    }
}
