package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

/**
 * Stand-in for Firebase's instance id: the push token of this install, made once and kept in the
 * app's own preferences file until FirebaseInstanceIdService.refreshToken makes a new one.
 */
public class FirebaseInstanceId {

    private static final String PREFS = "firebase_instance_id";
    private static final String TOKEN = "token";

    private static FirebaseInstanceId instance;

    private final SharedPreferences preferences;

    private FirebaseInstanceId(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null)
            instance = new FirebaseInstanceId(FirebaseApp.getInstance().getApplicationContext());
        return instance;
    }

    public synchronized String getToken() {
        String token = preferences.getString(TOKEN, null);
        // Never null, unlike Firebase, which may return null before a token exists.
        return (token == null) ? newToken() : token;
    }

    synchronized String newToken() {
        String token = UUID.randomUUID().toString().replace("-", "");
        preferences.edit().putString(TOKEN, token).commit();
        return token;
    }
}
