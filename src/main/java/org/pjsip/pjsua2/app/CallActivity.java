/*
 * Runs the on-screen side of a single SIP call through pjsua2. An outgoing call starts when a
 * phone number comes in the intent, and an incoming call rings when the "incomingCall" extra is
 * set. onCreate hands off to init, which builds the views, may start the call, publishes this
 * instance's handler through the static handler_, and draws the first state from
 * MainActivity.currentCall or the cached lastCallInfo. Later call states arrive through
 * handleMessage and go to updateCallState. That method records recent entries and notifications
 * and ends the screen through delayedFinish. State is shared through statics with MainActivity
 * (currentCall, account, thiz) and through the static currentContact, previewHandler and
 * lastCallInfo.
 */
package org.pjsip.pjsua2.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.Belvonex.main.Const;
import com.Belvonex.main.Logger;
import com.Belvonex.main.R;
import com.Belvonex.main.custom.RoundedImageView;
import com.Belvonex.main.model.ContactItem;
import com.Belvonex.main.utils.DBController;
import com.Belvonex.main.utils.NotificationManager;
import com.Belvonex.main.utils.PhoneUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSendRequestParam;
import org.pjsip.pjsua2.Media;
import org.pjsip.pjsua2.VideoWindowHandle;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_role_e;
import org.pjsip.pjsua2.pjsip_status_code;

/**
 * Acts as the Handler.Callback for its own handler field, and as the SurfaceHolder callback for
 * the incoming-video surface.
 */
public class CallActivity extends HelpActivity implements Handler.Callback, SurfaceHolder.Callback {
    public static Handler handler_;
    /**
     * Set to true in onStart and back to false only in onDestroy, so it stays true while the
     * screen is stopped but not yet destroyed.
     */
    public static boolean isRuning;
    private PowerManager powerManager;
    private Ringtone ringtone;
    private PowerManager.WakeLock wakeLock;
    private final Handler handler = new Handler(this);
    protected ImageView muteBtn;
    protected ImageView dialpadBtn;
    private ImageView receiveBtn;
    private ImageView rejectBtn;
    private View rejectHint;
    protected ImageView speakerBtn;
    private ContactItem contact;
    private TextView statusText;
    private View controls;
    private Chronometer elapsedTime;
    private View incomeContainer;
    protected boolean isIncome = false;
    private int proximityWakeLockLevel = 0x00000020;
    /**
     * The preview handler is static, so its videoPreviewActive flag survives from one call screen
     * to the next.
     */
    private static VideoPreviewHandler previewHandler = new VideoPreviewHandler();
    /**
     * Holds the most recent CallInfo from either init or handleMessage. init falls back to it when
     * no current call exists, and a null value there makes updateCallState close the screen.
     */
    private static CallInfo lastCallInfo;
    /**
     * Set only by acceptCall. Together with isCallDisconected it keeps the 35-second missed-call
     * timeout from acting on a call that was already answered or ended.
     */
    private boolean isCallAccepted = false;
    private boolean isCallDisconected = false;
    /**
     * Becomes true once the call reaches CONFIRMED. A later disconnect reads it to tell a declined
     * call from an ended one.
     */
    private boolean confirmed = false;
    /**
     * Delay in milliseconds between showing the ended status and closing the screen, so the final
     * text stays visible for 1.4 seconds.
     */
    private static final long QUIT_DELAY = 1400L;
    /**
     * Must be set before an outgoing call screen opens. When it is null, the outgoing branch of
     * init closes the screen immediately.
     */
    public static ContactItem currentContact;
    protected boolean speakerChecked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These four flags let the call screen appear over the lock screen, wake the display and
        // keep it on while the call is up.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        init(R.layout.activity_call);
    }

    /**
     * Every id looked up below must exist in the layout passed as xml, because the returned views
     * are used without null checks.
     */
    protected void init(int xml) {
        setContentView(xml);
        elapsedTime = (Chronometer) findViewById(R.id.elapsedTime);
        elapsedTime.setVisibility(View.GONE);
        contact = null;
        controls = findViewById(R.id.controls);
        statusText = (TextView) findViewById(R.id.callingTitle);
        contact = null;
        rejectHint = findViewById(R.id.rejectHint);
        SurfaceView surfaceInVideo = (SurfaceView) findViewById(R.id.surfaceIncomingVideo);
        SurfaceView surfacePreview = (SurfaceView) findViewById(R.id.surfacePreviewCapture);
        Button buttonShowPreview = (Button) findViewById(R.id.buttonShowPreview);
        speakerBtn = (ImageView) findViewById(R.id.speakerOn);

        // If the speakerphone was left on earlier, the mode is cycled and the speaker switched
        // off, so the call starts on the earpiece to match speakerChecked being false.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.isSpeakerphoneOn()) {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(false);
        }

        endCall = findViewById(R.id.end_call_bar);
        incomeContainer = findViewById(R.id.incomeContainer);

        // The ringtone is loaded for every call but played only on the incoming branch below.
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);

        // The last pair of visibility calls wins, so an incoming call ends with incomeContainer
        // shown and endCall hidden; outgoing calls get the reverse.
        if (getIntent().getBooleanExtra("incomingCall", false)) {
            incomeContainer.setVisibility(View.GONE);
            endCall.setVisibility(View.VISIBLE);
            ringtone.play();
            isIncome = true;
            incomeContainer.setVisibility(View.VISIBLE);
            endCall.setVisibility(View.GONE);

        } else {
            incomeContainer.setVisibility(View.GONE);
            endCall.setVisibility(View.VISIBLE);
        }
        dialpad_background = findViewById(R.id.dialpad_container);

        endCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fadeOutView(view);
                hangupCall(view);
            }
        });

        receiveBtn = (ImageView) findViewById(R.id.receive);
        rejectBtn = (ImageView) findViewById(R.id.reject);

        // After answering, the receive button's column is hidden and the reject button's column is
        // centered, so it then works as the hang-up control.
        receiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((View) receiveBtn.getParent()).setVisibility(View.GONE);
                fadeOutView((View) receiveBtn.getParent());
                moveToCenter((View) rejectBtn.getParent());
                acceptCall(view);
            }
        });

        findViewById(R.id.clearText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vTxtNum.setText("");
            }
        });

        rejectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fadeOutView(incomeContainer);
                hangupCall(view);
            }
        });

        // A call is placed only for a non-null, non-empty number. Any exception is printed and
        // setup continues without a call.
        String number = getIntent().getStringExtra("phoneNumber");

        try {
            if (number != null && !number.isEmpty())
                call(null, number);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.e("fono3", " E1 call  " + MainActivity.currentCall + " a " + MainActivity.account);

        // Video views are hidden unless a current call exists and has a video window.
        if (MainActivity.currentCall == null || MainActivity.currentCall.vidWin == null) {
            surfaceInVideo.setVisibility(View.GONE);
            buttonShowPreview.setVisibility(View.GONE);
        }

        setupVideoPreview(surfacePreview, buttonShowPreview);
        Logger.e("fono3", " EE1");

        // The callbacks registered here are the empty surface methods of this class.
        surfaceInVideo.getHolder().addCallback(this);
        Logger.e("fono3", " EE2");

        surfacePreview.getHolder().addCallback(previewHandler);
        try {
            // If the reflective lookup throws, the initial value of proximityWakeLockLevel is kept,
            // and the wake lock below is created with that level.
            proximityWakeLockLevel = PowerManager.class.getClass().getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null);
        } catch (Throwable ignored) {
        }

        // The wake lock is acquired for outgoing calls and in acceptCall. It is released in
        // hangupCall, delayedFinish, onStop and the missed-call timeout.
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(proximityWakeLockLevel, getLocalClassName());
        // The static handler_ lets call-state messages reach this instance; it is cleared in
        // hangupCall, the missed-call timeout and onDestroy so later messages are not routed to a
        // closing screen.
        handler_ = handler;
        // A live call supplies fresh info. Without one, the cached lastCallInfo is used, and if
        // that is null updateCallState finishes the activity.
        if (MainActivity.currentCall != null) {
            Logger.e("fono3", " EE3");
            try {
                lastCallInfo = MainActivity.currentCall.getInfo();
                Logger.e("fono3", " EEe1");
                updateCallState(lastCallInfo);
                Logger.e("fono3", " EEe2");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Logger.e("fono3", " EE4");
            updateCallState(lastCallInfo);
        }
        buttonsInit();
        Logger.e("fono3", " EE6");

        // Outgoing branch. updateInfo already finishes on a null currentContact, and the check
        // here also removes the notification and returns before a recent entry is added or the
        // wake lock taken.
        if (!isIncome) {
            updateInfo();
            initDialpad();
            prepareOutComeAnim();
            if (currentContact == null) {
                finish();
                NotificationManager.delete(this);
                return;
            } else {
                // Adds a copy of currentContact to the recent list, not the shared static instance
                // itself.
                DBController.getInstance().addToRecent(new ContactItem(currentContact), false, Const.WIFI_CALL_MODE);
            }
            if (!wakeLock.isHeld())
                wakeLock.acquire();
        } else {
            // Controls stay hidden until acceptCall makes them visible.
            controls.setVisibility(View.INVISIBLE);
            elapsedTime.setVisibility(View.INVISIBLE);
            statusText.setText(R.string.IncomeCall);
            // treat an incoming call left unanswered for too long as missed
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // This runnable is never cancelled, so it always fires after 35000 ms and
                    // relies on the two flags to do nothing once the call was answered or ended.
                    if (!isCallAccepted && !isCallDisconected) {
                        ringtone.stop();
                        if (wakeLock.isHeld())
                            wakeLock.release();

                        if (isIncome && contact != null) {
                            DBController.getInstance().addToRecent(contact, true, Const.WIFI_CALL_MODE_MISSED);
                            NotificationManager.updateNotification(CallActivity.this, Const.WIFI_CALL_MODE_MISSED, contact);
                        }
                        // The call is recorded as missed above, so its end no longer reaches this
                        // screen; the far end stops ringing.
                        handler_ = null;
                        try {
                            MainActivity.currentCall.hangup(new CallOpParam());
                        } catch (Exception e) {
                            System.out.println(e);
                        }
                        finish();
                    }
                }
            }, 35000);
            prepareIncomeAnim();
        }


        // MainActivity.thiz is closed 100 ms after setup. Any exception, such as a null reference,
        // is printed and ignored; onStart and onStop repeat the same call.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    MainActivity.thiz.finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, 100);
    }


    /**
     * Each toggle button below shows its on state as a filled background with a white icon, and
     * its off state as an outlined background with a black icon.
     */
    protected void buttonsInit() {
        dialpadBtn = (ImageView) findViewById(R.id.showDialpad);
        dialpadBtn.getDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
        dialpadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isIncome is never cleared, so on an incoming call this button does nothing, even
                // after the call is answered.
                if (!isIncome) {
                    isDialpadShown = !isDialpadShown;

                    if (isDialpadShown) {
                        dialpadBtn.setBackgroundResource(R.drawable.gray_circle_fill);
                        Drawable d = getResources().getDrawable(R.drawable.numpad);
                        d.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                        dialpadBtn.setImageDrawable(d);
                    } else {
                        dialpadBtn.setBackgroundResource(R.drawable.gray_circle);
                        Drawable d = getResources().getDrawable(R.drawable.numpad);
                        d.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
                        dialpadBtn.setImageDrawable(d);
                    }
                    showDialpad(isDialpadShown);
                }
            }
        });

        speakerBtn = (ImageView) findViewById(R.id.speakerOn);
        speakerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching on leaves the audio mode at NORMAL and switching off leaves it at
                // IN_CALL, because the second setMode call in each branch is the one that stays.
                // The speakerphone then follows speakerChecked.
                speakerChecked = !speakerChecked;
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (speakerChecked) {
                    speakerBtn.setBackgroundResource(R.drawable.gray_circle_fill);
                    Drawable d = getResources().getDrawable(R.drawable.speaker2);
                    d.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                    speakerBtn.setImageDrawable(d);

                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                    audioManager.setMode(AudioManager.MODE_NORMAL);

                } else {
                    speakerBtn.setBackgroundResource(R.drawable.gray_circle);
                    Drawable d = getResources().getDrawable(R.drawable.speaker2);
                    d.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
                    speakerBtn.setImageDrawable(d);
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                }
                audioManager.setSpeakerphoneOn(speakerChecked);

            }
        });

        muteBtn = (ImageView) findViewById(R.id.mute);
        muteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The mute state is read from AudioManager, not from a field, so each tap inverts
                // whatever the system currently reports.
                AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                if (!audioManager.isMicrophoneMute()) {
                    audioManager.setMicrophoneMute(true);
                    muteBtn.setBackgroundResource(R.drawable.gray_circle_fill);
                    Drawable d = getResources().getDrawable(R.drawable.mic);
                    d.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                    muteBtn.setImageDrawable(d);
                } else {
                    audioManager.setMicrophoneMute(false);
                    muteBtn.setBackgroundResource(R.drawable.gray_circle);
                    Drawable d = getResources().getDrawable(R.drawable.mic);
                    d.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
                    muteBtn.setImageDrawable(d);
                }
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        isRuning = true;

        try {
            MainActivity.thiz.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (ringtone != null)
            ringtone.stop();

        if (wakeLock.isHeld())
            wakeLock.release();

        try {
            MainActivity.thiz.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateInfo() {
        if (currentContact == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.contactName)).setText(currentContact.getName());
        ((TextView) findViewById(R.id.contactCountry)).setText(currentContact.getCountryIso());
        ((TextView) findViewById(R.id.contactPhone)).setText(currentContact.getPhone());
        int flag;
        // A known country shows its flag. With no country, the flag view is hidden and given a
        // placeholder image.
        if (currentContact.getCountryIso() != null) {
            flag = PhoneUtil.getFlag(currentContact.getCountryIso());
            findViewById(R.id.flagImg).setVisibility(View.VISIBLE);
        } else {
            flag = R.drawable.flag_stroke;
            findViewById(R.id.flagImg).setVisibility(View.GONE);
        }

        ((ImageView) findViewById(R.id.flagImg)).setImageResource(flag);
        // Falls back to the default user image when the contact has no image URI, an empty one, or
        // one that fails to load.
        if (currentContact.getImage() != null && !currentContact.getImage().toString().isEmpty()) {
            try {
                ((RoundedImageView) findViewById(R.id.userPhoto)).setImageURI(currentContact.getImage());

            } catch (Exception e) {
                ((RoundedImageView) findViewById(R.id.userPhoto)).setImageResource(R.drawable.user);

            }
        } else {
            ((RoundedImageView) findViewById(R.id.userPhoto)).setImageResource(R.drawable.user);

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ringtone.stop();
        isRuning = false;
        handler_ = null;
    }

    /**
     * Creates the call on MainActivity.account with id -1. sendCallStart runs before makeCall, so
     * it happens even when the call attempt fails. On failure the native call is deleted and
     * currentCall is left unchanged.
     */
    public void call(Activity context, String sipNumber) {
        call = new MyCall(MainActivity.account, -1);
        CallOpParam prm = new CallOpParam(true);
        sendCallStart(sipNumber);
        try {
            call.makeCall(sipNumber, prm);

        } catch (Exception e) {
            call.delete();
            e.printStackTrace();
            return;
        }
        MainActivity.currentCall = call;
        Logger.e(this, " account " + MainActivity.account);
        Logger.e(this, " call " + MainActivity.currentCall);
        // Logs the account's last registration error to help trace calls that fail to connect.
        try {
            Logger.e(this, " account " + MainActivity.account.getInfo().getRegLastErr());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Does nothing unless the call, its video window and its video preview all exist. When active
     * it binds the incoming-video surface to the call's window; otherwise it unbinds it.
     */
    private void updateVideoWindow(boolean active) {
        Logger.e("fono3", " E13");

        if (MainActivity.currentCall == null || MainActivity.currentCall.vidWin == null || MainActivity.currentCall.vidPrev == null)
            return;
        SurfaceView surfaceInVideo = (SurfaceView) findViewById(R.id.surfaceIncomingVideo);
        VideoWindowHandle vidWH = new VideoWindowHandle();
        if (active) {
            vidWH.getHandle().setWindow(surfaceInVideo.getHolder().getSurface());
        } else {
            vidWH.getHandle().setWindow(null);
        }
        try {
            MainActivity.currentCall.vidWin.setWindow(vidWH);
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Answers with 200 OK after stopping the ringtone and showing the controls. An incoming call
     * with a resolved contact is recorded as accepted.
     */
    public void acceptCall(View view) {
        isCallAccepted = true;
        if (!wakeLock.isHeld())
            wakeLock.acquire();
        ringtone.stop();
        Logger.e("fono3", " E11");
        CallOpParam prm = new CallOpParam();
        prm.setStatusCode(pjsip_status_code.PJSIP_SC_OK);
        controls.setVisibility(View.VISIBLE);
        rejectHint.setVisibility(View.GONE);
        try {
            MainActivity.currentCall.answer(prm);
        } catch (Exception e) {
            System.out.println(e);
        }
        Logger.e("fono3", " E12");
        if (isIncome && contact != null) {
            DBController.getInstance().addToRecent(contact, true, Const.WIFI_CALL_MODE_ACCEPTED);
            NotificationManager.updateNotification(this, Const.WIFI_CALL_MODE_ACCEPTED, contact);
        }
    }

    /**
     * The disconnected flag is set first, so the missed-call timeout cannot act afterwards.
     * delayedFinish is scheduled before the hangup, so the screen closes even if hangup throws.
     */
    public void hangupCall(View view) {
        isCallDisconected = true;
        if (wakeLock.isHeld())
            wakeLock.release();
        Logger.e("fono3", " E9");
        handler_ = null;
        ringtone.stop();
        delayedFinish();
        if (MainActivity.currentCall != null) {
            CallOpParam prm = new CallOpParam();
            // The call ends with SIP status 486 Busy Here, whether it is rejected before answering
            // or hung up after.
            prm.setStatusCode(pjsip_status_code.PJSIP_SC_BUSY_HERE);
            try {
                MainActivity.currentCall.hangup(prm);
                new CallSendRequestParam();
                // After hangup, media index 0 is treated as audio and its transmission to the
                // playback device is stopped. Any error, such as a missing media stream, is only
                // printed.
                Media media = MainActivity.currentCall.getMedia(0);
                AudioMedia audioMedia = AudioMedia.typecastFromMedia(media);
                audioMedia.stopTransmit(MyApp.ep.audDevManager().getPlaybackDevMedia());
            } catch (Exception e) {
                System.out.println(e);
            }
        }
        // Rejecting an incoming call before accepting it updates the notification and records the
        // recent entry as rejected.
        if (isIncome && contact != null && !isCallAccepted) {
            NotificationManager.updateNotification(this, Const.WIFI_CALL_MODE_REJECTED, contact);
            DBController.getInstance().addToRecent(contact, true, Const.WIFI_CALL_MODE_REJECTED);
        }
        Logger.e("fono3", " E10");
    }

    /**
     * The preview surface and the button label both follow the shared videoPreviewActive flag, so
     * they always stay in step.
     */
    public void setupVideoPreview(SurfaceView surfacePreview, Button buttonShowPreview) {
        Logger.e("fono3", " E7");
        surfacePreview.setVisibility(previewHandler.videoPreviewActive ?
                View.VISIBLE : View.GONE);
        buttonShowPreview.setText(previewHandler.videoPreviewActive ?
                getString(R.string.hide_preview) : getString(R.string.show_preview));
    }

    /**
     * Toggles the shared preview flag, refreshes the views, then lets previewHandler apply the new
     * state to the preview surface.
     */
    public void showPreview(View view) {
        SurfaceView surfacePreview = (SurfaceView) findViewById(R.id.surfacePreviewCapture);
        Button buttonShowPreview = (Button) findViewById(R.id.buttonShowPreview);
        previewHandler.videoPreviewActive = !previewHandler.videoPreviewActive;
        setupVideoPreview(surfacePreview, buttonShowPreview);
        previewHandler.updateVideoPreview(surfacePreview.getHolder());
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case 2:
                Logger.e("fono3", " E5");

                lastCallInfo = (CallInfo) message.obj;
                updateCallState(lastCallInfo);
                break;
            case 5:
                break;
            default:
                return false;
        }
        Logger.e("fono3", " E6");

        return true;
    }

    /**
     * The text views and buttons are looked up again on every call. A null callInfo closes the
     * screen before any of them are touched.
     */
    private void updateCallState(CallInfo callInfo) {
        TextView tvPeer = (TextView) findViewById(R.id.textViewPeer);
        TextView tvState = (TextView) findViewById(R.id.textViewCallState);
        Button buttonHangup = (Button) findViewById(R.id.buttonHangup);
        Button buttonAccept = (Button) findViewById(R.id.buttonAccept);
        String call_state = "";
        if (callInfo == null) {
            finish();
            return;
        }
        // prepareContact acts only on an incoming call whose contact has not yet been resolved, so
        // repeated state updates do not look it up again.
        prepareContact(callInfo.getRemoteUri());
        // As UAC this side placed the call, so there is nothing to accept.
        if (callInfo.getRole() == pjsip_role_e.PJSIP_ROLE_UAC) {
            buttonAccept.setVisibility(View.GONE);
        }
        Logger.e("fono3", " E3");

        // The comparison relies on the order of pjsip_inv_state values: states before CONFIRMED
        // are ringing or setup, and CONFIRMED and later are connected or ended.
        if (callInfo.getState().swigValue() < pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()) {
            if (callInfo.getRole() == pjsip_role_e.PJSIP_ROLE_UAS) {
                call_state = "Incoming call..";
            } else {
                buttonHangup.setText("Cancel");
                call_state = callInfo.getStateText();
            }
        } else if (callInfo.getState().swigValue() >= pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()) {
            buttonAccept.setVisibility(View.GONE);
            call_state = callInfo.getStateText();
            if (callInfo.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
                confirmed = true;
                buttonHangup.setText("Hangup");
                // Each CONFIRMED update resets the chronometer base to the current time and starts
                // it.
                elapsedTime.setBase(SystemClock.elapsedRealtime());
                elapsedTime.start();
                elapsedTime.setVisibility(View.VISIBLE);
                findViewById(R.id.callingTitle).setVisibility(View.GONE);
            } else if (callInfo.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                Logger.e("fono3", " E3   STATE_DISCONNECTED");
                statusText.setVisibility(View.VISIBLE);
                elapsedTime.setVisibility(View.GONE);
                if (!confirmed) {
                    statusText.setText(R.string.callDeclined);
                } else {
                    statusText.setText(R.string.callEnded);
                }
                isCallDisconected = true;
                elapsedTime.stop();
                buttonHangup.setText("OK");
                call_state = "Call disconnected: " + callInfo.getLastReason();
                // An incoming call that disconnects before this side accepted it is recorded as
                // missed, the same mode the 35-second timeout uses.
                if (isIncome && !isCallAccepted) {
                    DBController.getInstance().addToRecent(contact, true, Const.WIFI_CALL_MODE_MISSED);
                    NotificationManager.updateNotification(this, Const.WIFI_CALL_MODE_MISSED, contact);
                }
                delayedFinish();
            }
        }
        Logger.e("fono3", " E4");

        // The peer URI and the state text are written after every branch, including the disconnect
        // path that has already scheduled the close.
        tvPeer.setText(callInfo.getRemoteUri());
        tvState.setText(call_state);
    }

    /**
     * The remote URI is reduced to a number by parseIncome, then matched against saved contacts.
     * Without a match, a placeholder contact is built and a notification shown.
     */
    private void prepareContact(String income) {
        if (isIncome && contact == null) {
            Logger.e("fono3", " ON INCOME");
            String number = parseIncome(income);
            contact = PhoneUtil.findContactByPhone(number);

            if (contact != null) {
                ((TextView) findViewById(R.id.contactName)).setText(contact.getName());
                ((TextView) findViewById(R.id.contactCountry)).setText(contact.getCountryIso());
                ((TextView) findViewById(R.id.message)).setText(Const.formatNum(contact.getPhone()));
                int flag;
                if (contact.getCountryIso() != null) {
                    findViewById(R.id.flagImg).setVisibility(View.VISIBLE);
                    flag = PhoneUtil.getFlag(contact.getCountryIso());
                } else {
                    flag = R.drawable.flag_stroke;
                    findViewById(R.id.flagImg).setVisibility(View.GONE);
                }
                ((ImageView) findViewById(R.id.flagImg)).setImageResource(flag);

                // The photo is replaced only when the contact's image URI has text; otherwise the
                // layout's current image stays.
                if (contact.getImage().toString().length() > 0)
                    ((RoundedImageView) findViewById(R.id.userPhoto)).setImageURI(contact.getImage());

            } else {
                contact = new ContactItem();
                // A number that isAlpha accepts is shown as unknown, with no country and no flag.
                if (isAlpha(number)) {
                    contact.setName(getString(R.string.unknown));
                    contact.setPhone(getString(R.string.unknown));
                    ((TextView) findViewById(R.id.message)).setText("");
                    ((TextView) findViewById(R.id.contactName)).setText(getString(R.string.unknown));
                    ((TextView) findViewById(R.id.contactCountry)).setText("");
                    findViewById(R.id.flagImg).setVisibility(View.GONE);
                    NotificationManager.showNotification(this, contact);
                } else {
                    // A leading plus makes libphonenumber parse the number as international; for
                    // example, 12345 becomes +12345.
                    if (!number.startsWith("+")) {
                        number = "+" + number;
                    }
                    contact.setName(number);
                    contact.setPhone(number);
                    getRate(number);
                    try {
                        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                        // Because the number now starts with a plus, its region comes from the
                        // number itself rather than from Const.currentCountryIso. Only the first
                        // space of the INTERNATIONAL form is replaced, so +1 202-555-0100 becomes
                        // +1-202-555-0100. If parsing throws, the phone stays the plain
                        // plus-prefixed number.
                        Phonenumber.PhoneNumber phoneNumberProto = phoneUtil.parse(number, Const.currentCountryIso);
                        contact.setCountryIso(phoneUtil.getRegionCodeForNumber(phoneNumberProto).toLowerCase());
                        String formatedNumber = phoneUtil.format(phoneNumberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL).replaceFirst(" ", "-");
                        contact.setPhone(formatedNumber);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    ((TextView) findViewById(R.id.message)).setText(contact.getPhone());
                    ((TextView) findViewById(R.id.contactName)).setText(number);
                    ((TextView) findViewById(R.id.contactCountry)).setText(contact.getCountryIso() != null ? contact.getCountryIso().toUpperCase() : "");
                    ((ImageView) findViewById(R.id.flagImg)).setImageResource(PhoneUtil.getFlag(contact.getCountryIso()));

                    if (contact.getCountryIso() != null)
                        findViewById(R.id.flagImg).setVisibility(View.VISIBLE);
                    else
                        findViewById(R.id.flagImg).setVisibility(View.GONE);
                    NotificationManager.showNotification(this, contact);
                }
            }
        }
    }

    /**
     * Stops ringing and releases the wake lock right away, then calls finish after QUIT_DELAY
     * milliseconds on a new main-thread Handler.
     */
    private void delayedFinish() {
        statusText.setText(R.string.callEnded);
        if (ringtone != null)
            ringtone.stop();

        if (wakeLock.isHeld())
            wakeLock.release();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, QUIT_DELAY);
    }

    /**
     * The back button is ignored, so the screen closes only through hang-up, reject, disconnect or
     * the missed-call timeout.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * The dialpad's drop control fades out its own view and then ends the call through hangupCall.
     */
    public void onNumpadDrop(View view) {
        fadeOutView(findViewById(R.id.drop));
        hangupCall(view);
    }
}
