package com.google.firebase;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Stand-in for Firebase's app entry point (no Firebase service is reachable here): keeps the
 * application context that the instance-id stand-in stores its token with, and finds the app's
 * Firebase services, which the push and token stand-ins hand their events to.
 */
public class FirebaseApp {

    private static FirebaseApp instance;

    private final Context applicationContext;

    private FirebaseApp(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null)
            instance = new FirebaseApp(context);
        return instance;
    }

    /**
     * The real SDK initialises itself when the process starts; here the process's application
     * stands in for that when initializeApp has not run yet (a signed-in start skips FNRegistration).
     */
    public static synchronized FirebaseApp getInstance() {
        // Firebase throws here when the default app was never initialised; this stub builds one
        // from the running application instead.
        if (instance == null) {
            try {
                Context application = (Context) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
                instance = new FirebaseApp(application);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("FirebaseApp is not initialized", e);
            }
        }
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * The app's service that the manifest declares for this intent action.
     */
    public static Class<?> serviceFor(Context context, String action) {
        List<ResolveInfo> services = context.getPackageManager()
                .queryIntentServices(new Intent(action).setPackage(context.getPackageName()), 0);
        if (services.isEmpty())
            throw new IllegalStateException("No service declared for " + action);
        try {
            return Class.forName(services.get(0).serviceInfo.name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
