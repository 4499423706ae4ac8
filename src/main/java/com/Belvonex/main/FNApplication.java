package com.Belvonex.main;

import android.app.Application;
import android.content.Context;

import io.realm.Realm;

/**
 * The application. Keeps its instance for the code that has no Context at hand, and prepares what
 * that code uses before the first screen: the Realm database, which DBController opens without a
 * context.
 */
public class FNApplication extends Application {

    /**
     * Null until onCreate runs, so the static getters return null before that.
     */
    private static FNApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before Realm.init, so the getters already work for anything onCreate goes on to
        // start.
        instance = this;
        Realm.init(this);
    }

    public static Context getAppContext() {
        return instance;
    }

    public static Application get() {
        return instance;
    }
}
