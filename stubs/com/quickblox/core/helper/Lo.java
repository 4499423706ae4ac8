package com.quickblox.core.helper;

import android.util.Log;

/**
 * Stand-in for the QuickBlox SDK: its small logging helper.
 */
public class Lo {
    public static void g(Object o) {
        Log.d("QBLo", String.valueOf(o));
    }
}
