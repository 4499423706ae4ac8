package com.google.firebase.iid;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.google.firebase.FirebaseApp;

/**
 * Stand-in for Firebase's token service. refreshToken plays the push service's part: it makes a
 * new token for this install and tells the app's service declared for
 * com.google.firebase.INSTANCE_ID_EVENT, on the calling thread.
 */
public class FirebaseInstanceIdService extends Service {

    private static final String ACTION = "com.google.firebase.INSTANCE_ID_EVENT";

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void refreshToken(Context context) {
        FirebaseInstanceId.getInstance().newToken();
        FirebaseInstanceIdService service;
        try {
            service = (FirebaseInstanceIdService) FirebaseApp.serviceFor(context, ACTION).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        service.attachBaseContext(context.getApplicationContext());
        service.onCreate();
        service.onTokenRefresh();
        service.onDestroy();
    }
}
