package com.Belvonex.main.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.Belvonex.main.activities.FNRegistration;

/**
 * Receives the install referrer, which carries the referral code of the friend who shared the
 * link. The code is kept for the registration screen, and handed to it at once when it is open.
 */
public class RefReceiver extends BroadcastReceiver {

    public static String referrer;

    @Override
    public void onReceive(Context context, Intent intent) {
        // This replaces any earlier code, and is null when the intent has no referrer extra.
        referrer = intent.getStringExtra("referrer");
        // With no registration screen listening, the code waits in referrer for the screen to read
        // later.
        if (FNRegistration.referListener != null) {
            FNRegistration.referListener.onReceive(referrer);
        }
    }
}
