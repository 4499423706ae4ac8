/*
 * Posts, replaces and cancels the app's call and chat notifications through the system
 * notification service. showNotification advances a static call id that is kept in step with
 * default SharedPreferences. updateNotification and delete then act on whatever id it last used,
 * so they reach only the most recent call notice. Tapping a call notice opens the activity class
 * that FNskin picks for the current template, while a missed-call or chat notice opens
 * FNTabActivity.
 */
package com.Belvonex.main.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.Belvonex.main.Const;
import com.Belvonex.main.FNApplication;
import com.Belvonex.main.Logger;
import com.Belvonex.main.R;
import com.Belvonex.main.activities.FNTabActivity;
import com.Belvonex.main.model.ContactItem;

/**
 * Call notifications share one rotating id stored under "NOTFY_ID". Chat uses the fixed CHAT_NOTIFY_ID.
 */
public class NotificationManager {

    /**
     * Zero also means "not loaded yet", which is why both posting methods reload it from
     * preferences whenever it is 0.
     */
    private static int NOTIFY_ID = 0;

    /**
     * A null contact, or one with no name, is shown as unknown for both name and number, and a
     * passed contact is changed in place. The passed context supplies strings and the notification
     * service, but preferences always come from the application context.
     */
    public static void showNotification( Context ctx,ContactItem accountToCall) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FNApplication.getAppContext());

        if(accountToCall == null) {
            accountToCall = new ContactItem();
            accountToCall.setPhone(ctx.getString(R.string.unknown));
            accountToCall.setName(ctx.getString(R.string.unknown));
        }
        if(accountToCall.getName()== null){
            accountToCall.setPhone(ctx.getString(R.string.unknown));
            accountToCall.setName(ctx.getString(R.string.unknown));
        }

        // The stored id is reloaded only when the in-memory id is 0, so a stored 0 is read again
        // on every call. Each call then takes the next id, so it keeps the last call's notice.
        if(NOTIFY_ID==0)
            NOTIFY_ID = prefs.getInt("NOTFY_ID", 0);
        // With 19 stored, the id becomes 20 and is reset to 0 below. With 5 stored, it becomes 6.
        NOTIFY_ID++;
        // This keeps the id below CHAT_NOTIFY_ID.
        if(NOTIFY_ID>=CHAT_NOTIFY_ID){
            NOTIFY_ID = 0;
        }
        Intent notificationIntent = new Intent(ctx, FNskin.CallActivityClass());
        // SINGLE_TOP with CLEAR_TOP brings an existing call activity to the front instead of
        // stacking a new one. FLAG_ONE_SHOT lets the pending intent fire only once.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The call notice is not auto-cancelled, so it stays after a tap until updateNotification
        // with the rejected state or delete removes it, or a later post under the same id replaces
        // it.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctx)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(ctx.getString(R.string.calling)+" " + accountToCall.getName())
                .setContentText(accountToCall.getPhone())
                .setAutoCancel(false)
                .setSound(sound)
                .setContentIntent(contentIntent);
        android.app.NotificationManager notificationManager =
                (android.app.NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFY_ID, notificationBuilder.build());
        Logger.e("fono3","  NOTIFICATION CREATED  "+NOTIFY_ID);
        SharedPreferences.Editor edit = prefs.edit();
        // apply writes asynchronously. The stored id lets counting resume after the process
        // restarts.
        edit.putInt("NOTFY_ID", NOTIFY_ID).apply();
    }

    /**
     * An accepted state shows an accepted call, a missed one a missed call that opens the tab
     * activity, and a rejected one cancels the notification. Any other state posts "missed" with no tap action.
     */
    public static void updateNotification(Context ctx, int state, ContactItem accountToCall) {
        android.app.NotificationManager mNotificationManager =
                (android.app.NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        if(accountToCall == null) {
            accountToCall = new ContactItem();
            accountToCall.setPhone(ctx.getString(R.string.unknown));
            accountToCall.setName(ctx.getString(R.string.unknown));
        }
        if(accountToCall.getName()==null){
            accountToCall.setPhone(ctx.getString(R.string.unknown));
            accountToCall.setName(ctx.getString(R.string.unknown));
        }

        String callStatus = ctx.getString(R.string.missed);
        if(state == Const.WIFI_CALL_MODE_ACCEPTED){
            callStatus = ctx.getString(R.string.accepted);
            Logger.e("fono3","  NOTIFICATION ACCEPTED1  "+NOTIFY_ID);
        }
        NotificationCompat.Builder mNotifyBuilder;
        if(state == Const.WIFI_CALL_MODE_REJECTED) {
            Logger.e("fono3","  NOTIFICATION CANCEL "+NOTIFY_ID);
            mNotificationManager.cancel(NOTIFY_ID);
            // Stepping back means the next showNotification reuses the cancelled id: cancelling 7
            // stores 6, and the next call posts under 7 again.
            NOTIFY_ID--;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FNApplication.getAppContext());
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt("NOTFY_ID", NOTIFY_ID).apply();
        }
        else{
        mNotifyBuilder = new NotificationCompat.Builder(ctx)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentText(accountToCall.getPhone())
                .setContentTitle(callStatus + " " + accountToCall.getName());
        if(state == Const.WIFI_CALL_MODE_MISSED) {
            Intent notificationIntent = new Intent(ctx, FNTabActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

            // Unlike the call notice, a missed-call notice disappears when tapped.
            mNotifyBuilder.setContentIntent(contentIntent)
                    .setAutoCancel(true);
            Logger.e("fono3", "  NOTIFICATION MISSED  " + NOTIFY_ID);
        }
        if(state == Const.WIFI_CALL_MODE_ACCEPTED) {
            Intent notificationIntent = new Intent(ctx, FNskin.CallActivityClass());
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

            mNotifyBuilder.setContentIntent(contentIntent);
            Logger.e("fono3","  NOTIFICATION ACCEPTED2  "+NOTIFY_ID);
        }
        Logger.e("fono3","  NOTIFICATION UPDATED  "+NOTIFY_ID);
        // Posting under the same id replaces the existing call notice instead of adding a second
        // one.
        mNotificationManager.notify(NOTIFY_ID,mNotifyBuilder.build());
    }

    }
    /**
     * Cancels the notice under the current id without changing or saving the counter.
     */
    public static void delete(Context ctx){
        android.app.NotificationManager mNotificationManager =
                (android.app.NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFY_ID);
    }
    /**
     * Fixed id for chat notices. It is also the bound below which showNotification keeps call ids.
     */
    private static final int CHAT_NOTIFY_ID = 20;
    /**
     * Posts under the fixed chat id, so each message replaces the previous chat notice. The call
     * counter is only loaded and range-checked here, never advanced. The method takes no context
     * argument because it uses the application context throughout.
     */
    public static void showChatNotification(String message, String fromName){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FNApplication.getAppContext());
        if(NOTIFY_ID==0)
            NOTIFY_ID = prefs.getInt("NOTFY_ID", 0);
        if(NOTIFY_ID>CHAT_NOTIFY_ID){
            NOTIFY_ID = 0;
        }
        Intent notificationIntent = new Intent(FNApplication.getAppContext(), FNTabActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(FNApplication.getAppContext(), 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(FNApplication.getAppContext())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(fromName + " wrote:")
                .setContentText(message)
                .setAutoCancel(false)
                .setSound(sound)
                .setContentIntent(contentIntent);
        android.app.NotificationManager notificationManager =
                (android.app.NotificationManager)FNApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(CHAT_NOTIFY_ID, notificationBuilder.build());
        Logger.e("  CHAT NOTIFICATION CREATED  "+CHAT_NOTIFY_ID);
    }
}
