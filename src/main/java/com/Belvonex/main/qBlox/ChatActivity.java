/*
 * Hosts a one-to-one chat screen with a slide-up call-mode popup and a periodic online-status
 * poll. The call button resolves the other dialog participant to a phone contact, then
 * showCallModes either lets forceCall place the call directly or reveals the popup. Two flags gate
 * the popup so taps during its opening animation are ignored. onResume starts a new polling timer
 * and onPause cancels it, so the two must stay paired. The static chatFragment is read by back
 * handling and polling.
 */
package com.Belvonex.main.qBlox;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;

import com.Belvonex.main.Const;
import com.Belvonex.main.Interaction;
import com.Belvonex.main.R;
import com.Belvonex.main.activities.BaseActivity;
import com.Belvonex.main.activities.FNTabActivity;
import com.Belvonex.main.frag.CallModesFragment;
import com.Belvonex.main.model.ContactItem;
import com.Belvonex.main.model.IMUser;
import com.Belvonex.main.qBlox.frag.ChatFragment;
import com.Belvonex.main.utils.DBController;
import com.Belvonex.main.utils.PhoneUtil;
import com.quickblox.chat.QBRestChatService;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ChatActivity extends BaseActivity {

    /**
     * Container for the call-mode fragment; made visible 300 ms after the overlay when the popup
     * opens.
     */
    private View callModesView;
    /**
     * Lock that is true for 700 ms after the popup starts opening; showCallModes ignores every
     * request while it is set.
     */
    private boolean isShowing = false;
    /**
     * Whether the popup is currently open; a request matching this value is ignored.
     */
    private boolean isPopUpShown = false;
    private View popupOverlay;
    /**
     * Set in onCreate to the latest created activity, so getInstance returns null before any has
     * been created.
     */
    private static ChatActivity instance;
    /**
     * Expected to be assigned before the user presses back, since onBackPressed reads it without a
     * null check.
     */
    public static ChatFragment chatFragment;
    private Timer checkOnlineTimer;

    public static ChatActivity getInstance() {
        return instance;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_chat);
        callModesView = findViewById(R.id.popupContainer);
        popupOverlay = findViewById(R.id.popupOverlay);
    }


    public void onBackClick(View view) {
        this.onBackPressed();
    }


    /**
     * When the fragment sets blockBack, back is swallowed entirely; otherwise messages are marked
     * read and the fragment is notified before super closes the activity.
     */
    @Override
    public void onBackPressed() {
        if (!chatFragment.blockBack) {
            QBRestChatService.markMessagesAsRead(ChatHelper.getInstance().getDialog().getDialogId(), null);
            chatFragment.onBack();
            super.onBackPressed();
        }
    }

    /**
     * The keyboard is hidden first so it does not cover the popup.
     */
    public void onCallClick(View view) {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getCurrentFocus();
        if (v != null) {
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        int id;
        // Picks the occupant that is not the current user, e.g. occupants [5, 9] with own id 5
        // gives 9, otherwise the first entry.
        if (ChatHelper.getInstance().getDialog().getOccupants().get(0) == ChatHelper.getInstance().getUserId()) {
            id = ChatHelper.getInstance().getDialog().getOccupants().get(1);
        } else {
            id = ChatHelper.getInstance().getDialog().getOccupants().get(0);
        }
        IMUser user = DBController.getInstance().getIMUserById(id);
        ContactItem contactItem = null;
        if (user != null) {
            contactItem = PhoneUtil.findContactByPhone(user.getLogin());
        }
        // The popup opens only when both the chat user and a matching phone contact for its login
        // are found; otherwise the tap does nothing.
        if (contactItem != null) {
            getCallModesFragment().setSelectedContact(contactItem);
            showCallModes(true);
        }
    }

    public void onclickover(View v) {

    }


    public void showCallModes(boolean show) {
        if (isShowing || isPopUpShown == show) return;
        // A true result from forceCall means the call was placed or an error shown, so the popup
        // stays closed.
        if (show) {
            if (ChatActivity.this.forceCall()) {
                return;
            }
        }
        isPopUpShown = show;
        if (show) {
            isShowing = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    isShowing = false;
                }
            }, 700);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
            Animation animation2 = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
            popupOverlay.startAnimation(animation2);
            popupOverlay.setVisibility(View.VISIBLE);
            // The overlay fades in at once, while the call-mode container and fragment appear only
            // after a 300 ms delay.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    callModesView.setVisibility(View.VISIBLE);
                    getCallModesFragment().show();
                }
            }, 300);

        } else {
            // Closing hides both views immediately and sets no lock, so the popup can be reopened
            // at once.
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.bottom_down);
            Animation animation2 = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
            popupOverlay.startAnimation(animation2);
            popupOverlay.setVisibility(View.GONE);
            callModesView.setVisibility(View.GONE);
        }
    }

    public CallModesFragment getCallModesFragment() {
        return (CallModesFragment) getSupportFragmentManager().findFragmentById(R.id.callModesFragment);
    }

    // Returns false only when several call modes are available and the user must choose;
    // with a single mode it is triggered directly, with none an error is shown.
    private boolean forceCall() {
        // Example: callback and Wi-Fi enabled gives 2 modes and returns false so the popup opens;
        // only Wi-Fi gives 1, clicks inetCall and returns true. Local counts only when the
        // fragment's isLocal is false.
        int selectedModes = 0;
        if (Const.isEnableCB()) selectedModes++;
        if (Const.isEnableLocal() && !getCallModesFragment().isLocal()) selectedModes++;
        if (Const.isEnableWifi()) selectedModes++;
        if (selectedModes == 0) Const.showErrorDialog(this, getString(R.string.selectCallMode));
        else if (selectedModes > 1) return false;
        else {
            if (Const.isEnableCB()) getCallModesFragment().callBack.performClick();
            if (Const.isEnableLocal() && !getCallModesFragment().isLocal())
                getCallModesFragment().localCall.performClick();
            if (Const.isEnableWifi()) getCallModesFragment().inetCall.performClick();
        }
        return true;
    }

    // Polls online status every 30 seconds and refreshes the dialog list and chat.
    private void onlineListener() {
        // A fresh timer is created on each resume, so the previous one must already be cancelled
        // by onPause.
        checkOnlineTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Interaction.getInstance().checkOnline(new Interaction.RequestListener() {
                    @Override
                    public void onReceived(JSONObject data) {
                        if (FNTabActivity.getInstance().dialogFragment != null) {
                            FNTabActivity.getInstance().dialogFragment.updateList();
                        }
                        if (chatFragment != null) {
                            chatFragment.updateOnline();
                        }
                    }
                });
            }
        };
        // Runs immediately, then every 30000 ms on the timer's background thread.
        checkOnlineTimer.schedule(task, 0, 30000);
    }


    public void stopTimer() {
        if (checkOnlineTimer != null) {
            try {
                checkOnlineTimer.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        onlineListener();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Assumes onResume has already created the timer.
        checkOnlineTimer.cancel();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Clears the tab activity's suspend flag each time this screen becomes visible.
        FNTabActivity.getInstance().isSuspend = false;
    }

}
