package com.Belvonex.main;

import android.util.Log;

/**
 * Static logging over android.util.Log. A tag may be a String, a Class or any object, whose class
 * name is then used; calls without a tag log under TAG.
 */
public class Logger {

    private static final String TAG = "Belvonex";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(Object tag, String msg) {
        Log.d(tag(tag), msg);
    }

    public static void i(Object tag, String msg) {
        Log.i(tag(tag), msg);
    }

    /**
     * Logs at ASSERT, the highest priority, through println, which takes the priority as its first
     * argument.
     */
    public static void a(Object tag, String msg) {
        Log.println(Log.ASSERT, tag(tag), msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * A Throwable message is logged with its stack trace.
     */
    public static void e(Object tag, Object msg) {
        if (msg instanceof Throwable) {
            // String.valueOf gives the throwable's toString, its class and message, as the message
            // line.
            Log.e(tag(tag), String.valueOf(msg), (Throwable) msg);
        } else {
            Log.e(tag(tag), String.valueOf(msg));
        }
    }

    /**
     * A Class gives its simple name: Logger.class gives "Logger". A null tag throws
     * NullPointerException at getClass.
     */
    private static String tag(Object tag) {
        if (tag instanceof String) {
            return (String) tag;
        }
        if (tag instanceof Class) {
            return ((Class) tag).getSimpleName();
        }
        return tag.getClass().getSimpleName();
    }
}
