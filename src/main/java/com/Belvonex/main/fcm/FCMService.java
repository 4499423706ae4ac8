/*
 * Handles incoming FCM messages and first acknowledges each one to the server. A data payload with
 * type "im" becomes a chat notification that opens the splash activity with the dialog id. A
 * payload with a screenID key becomes a notification that opens the splash activity with that
 * screen. Any other message reaches the call path, which needs microphone permission (on API 23
 * and later) and neither SIP activity running; it flags the tab activity and, for data-only
 * messages, starts MainActivity. Both notification kinds share one lazily created
 * NotificationManagerCompat and the tag "fono2", with separate ids.
 */
package com.Belvonex.main.fcm;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.Belvonex.main.Const;
import com.Belvonex.main.Interaction;
import com.Belvonex.main.Logger;
import com.Belvonex.main.R;
import com.Belvonex.main.activities.FNSplashActivity;
import com.Belvonex.main.activities.FNTabActivity;
import com.Belvonex.main.model.ContactItem;
import com.Belvonex.main.qBlox.ChatHelper;
import com.Belvonex.main.utils.PhoneUtil;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.pjsip.pjsua2.app.CallActivity;
import org.pjsip.pjsua2.app.MainActivity;

public class FCMService extends FirebaseMessagingService {

    public static final String SCREEN_ID = "screenID";
    private static final String TAG = "MyFirebaseMsgService";
    public static String[] SCREENS={"im","contacts","dialpad","services","myaccount",
            "payments_","services_"};



    /**
     * Created on the first notification and reused for later messages handled by this service
     * instance.
     */
    private NotificationManagerCompat notificationManager;
    private NotificationCompat.InboxStyle inboxStyle;

    /**
     * Extra key for the chat dialog id passed to the splash activity; sendNotification also puts
     * the same id under "dialogId".
     */
    public static final String EXTRA_SHOW_DIALOG_ID = "dialog_id";


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());


        // The acknowledgement goes out for every message before routing, including messages that
        // end up showing nothing.
        sendPushAccept();
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {

            Log.d(TAG, "Message data " + remoteMessage.getData());

            // type must be exactly "im"; containsKey keeps equals from running on null. Chat
            // pushes return here and never reach the screen or call handling.
            if (remoteMessage.getData().containsKey("type") && remoteMessage.getData().get("type").equals("im") ) {
                Logger.e("~~~~~ GOT PUSH ~~~~~");
                sendNotification(remoteMessage.getData());
                return;
            }
            else if (remoteMessage.getData().containsKey(SCREEN_ID)) {


                    notificationScreen(remoteMessage);
                    return;

            }
        }

        // The notification part is only logged; it affects behaviour further down only by blocking
        // the activity launch.
        if (remoteMessage.getNotification() != null) {

            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());

        }


            Logger.e("fono3 FCM","~~~~ RECEIVE PUSH isRunning="+MainActivity.isRuning);
         // On API 23 and later without RECORD_AUDIO the call path stops here; below 23 the runtime
         // check is skipped.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
        ActivityCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO)!= PackageManager.PERMISSION_GRANTED) {
             return;
         }
        Logger.e("~~~~ RECEIVE PUSH 1 "+MainActivity.isRuning+" "+CallActivity.isRuning);

        // Proceeds only when neither the SIP main screen nor the call screen reports itself
        // running; pushReceived is set only if the tab activity exists.
        if(!MainActivity.isRuning && !CallActivity.isRuning){
            if(FNTabActivity.getInstance()!=null)
                FNTabActivity.getInstance().pushReceived=true;
            Logger.e("~~~~ RECEIVE PUSH 2");
            // Only data-only messages start the activity; a message with a notification part does
            // not launch anything here.
            if(remoteMessage.getNotification()==null){
                Logger.e("~~~~ RECEIVE PUSH 4");
                // The activity is named by class string and started from the application context,
                // which requires FLAG_ACTIVITY_NEW_TASK because the caller is not an activity.
                Intent notificationIntent = new Intent().setClassName(this, "org.pjsip.pjsua2.app.MainActivity");
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(notificationIntent);
            }
        }




    }


    /**
     * Builds a notification from the "title" and "message" fields; a missing field gives null
     * text. Tapping it opens the splash activity with the screenID value as an extra.
     */
    private void notificationScreen(RemoteMessage remoteMessage) {



        Intent intent = new Intent(this, FNSplashActivity.class);

        intent.putExtra(SCREEN_ID, remoteMessage.getData().get(SCREEN_ID));
        String title = remoteMessage.getData().get("title");
        String msg = remoteMessage.getData().get("message");

        // Each notification has its own request code, and FLAG_ONE_SHOT lets the tap intent fire
        // only once; a later push of the same kind puts its own extras in it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1001, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        android.support.v7.app.NotificationCompat.Builder notificationBuilder = new android.support.v7.app.NotificationCompat.Builder(this);
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(msg)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        if (notificationManager == null) {
            notificationManager = NotificationManagerCompat.from(this);
        }

            // Tag "fono2" with id 1001 makes each new screen notification replace the previous
            // one; chat notifications use id 1000, so the two kinds never replace each other.
            notificationManager.notify("fono2",1001, notificationBuilder.build());



    }

    /**
     * Shows the chat notification for an "im" push. "parameters" is a JSON string carrying
     * dialogId, and "title" is treated as a phone number that is swapped for a contact name when
     * one matches.
     */
    private void sendNotification(Map<String, String> data) {


        String title = data.get("title");
        String msg = data.get("message");

        JSONObject params = null;

        // If "parameters" is missing or not valid JSON, the error is logged and params stays null.
        try {
            params = new JSONObject(data.get("parameters"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Suppresses the notification when the push is for the dialog already open in chat. If
        // params is null or lacks dialogId, the exception is caught and the notification still
        // goes ahead.
        try {
            if (params.getString("dialogId").equals(ChatHelper.getInstance().getCurrentDialogId()))
                return;
        } catch (Exception e) {
            e.printStackTrace();
        }

        //--------------- IF CONTACT FOUND
        PhoneUtil.fetchContacts(this);
        // fetchContacts fills the shared contact list; if it is still null, or nothing matches,
        // the raw title is kept.
        if (PhoneUtil.gContactList != null) {
            ContactItem contactItem = PhoneUtil.findContactByPhone(title);
            if (contactItem != null)
                title = contactItem.getName();
        }

        Intent intent = new Intent(this, FNSplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Logger.e("~~~~~ Dialog to open ");

        // A missing dialogId throws on the first getString, before any extra is added, so the
        // splash activity then opens without a dialog.
        if (params != null) {

            try {
                intent.putExtra(EXTRA_SHOW_DIALOG_ID, params.getString("dialogId"));
                intent.putExtra("dialogId", params.getString("dialogId"));
                Logger.e("~~~~~ Dialog to open "+params.getString("dialogId"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // Request code 1000 keeps this PendingIntent separate from the screen notification's 1001;
        // FLAG_UPDATE_CURRENT puts the newest dialog id into it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1000, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        android.support.v7.app.NotificationCompat.Builder notificationBuilder = new android.support.v7.app.NotificationCompat.Builder(this);
        // Each chat notification is a group summary with a count of 1 rather than a running total.
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(msg)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setCategory(NotificationCompat.CATEGORY_EVENT)
                .setGroupSummary(true)
                .setGroup("group")
                .setNumber(1)
                .setContentIntent(pendingIntent);

        if (notificationManager == null) {
            notificationManager = NotificationManagerCompat.from(this);
        }

        notificationManager.notify("fono2", 1000, notificationBuilder.build());


    }

    /**
     * Tells the server a push arrived. START_ACCEPT is formatted with the app id only, sent with
     * no body, and the response is only logged.
     */
    protected void sendPushAccept() {


        String url = String.format(Const.START_ACCEPT, Const.APP_ID);
         Interaction.getInstance().sendRequestA(false, url, null, new Interaction.RequestListener() {
            @Override
            public void onReceived(JSONObject jsonObject) {
               Logger.e("receive");
            }
        });
    }

}
