/*
 * Base call screen that owns the in-call dialpad, the button pulse animations, volume-key handling
 * and a connectivity listener that keeps the active SIP call's media and addresses current.
 * onCreate loads shared animations and registers the connectivity receiver, and each broadcast
 * runs sendNewAddressToCall, which refreshes the call through the pjsua update request. Subclasses
 * must assign dialpad_background and endCall before initDialpad runs, since its skin and drop
 * button use them. The call field is shared by DTMF sending and the network refresh, and is taken
 * from MainActivity.account when that holds a call. Helpers for rate lookups, call-start notices
 * and caller-name parsing either send requests through Interaction or work on plain strings.
 */
package org.pjsip.pjsua2.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.Belvonex.main.Const;
import com.Belvonex.main.FNApplication;
import com.Belvonex.main.Interaction;
import com.Belvonex.main.Logger;
import com.Belvonex.main.R;
import com.Belvonex.main.adapters.FNDialAdapter;
import com.Belvonex.main.model.FNRateItem;
import com.Belvonex.main.utils.DBController;
import com.Belvonex.main.utils.FNskin;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.MediaConfig;
import org.pjsip.pjsua2.pjsua_call_flag;

public class HelpActivity extends Activity implements SensorEventListener{

    protected GridView vDialGrid; 			// Dialpad grid
    protected EditText vTxtNum; 			// Dial number input
    protected View dialpad_background;
    protected View endCall;
    /**
     * In this class it is assigned only in sendNewAddressToCall, so it can be null until a
     * connectivity change has been seen with a current account call.
     */
    MyCall call;

    private Animation fadeOut;
    private Animation fadeIn;
    private Animation move;
    private SensorManager mSensorManager;
    private Sensor mProximity;

    /**
     * Set by a long press on the 0 key so the click that follows it is skipped instead of also
     * inserting a 0.
     */
    protected boolean mIsLong;
    protected boolean isDialpadShown;


    /*
    * Check for the WiFi network's IP if it connects or reconnects. Inform the callers SIP stack about the new IP.
    * */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on every connectivity broadcast, including disconnects; the active-network
            // check inside decides whether anything is sent.
            sendNewAddressToCall();
        }
    };

    /*
    * Check for the main WiFi network's IP if it connects or reconnects. Inform the callers SIP stack about the new IP.
    * */
    private void sendNewAddressToCall(){
        // check for wifi network and ip
        WifiManager myWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo myWifiInfo = myWifiManager.getConnectionInfo();
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Nothing happens when there is no active network or its type is neither Wi-Fi nor mobile;
        // the address itself is always read from the Wi-Fi manager.
        if (activeNetwork != null && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)) {
            int myIp = myWifiInfo.getIpAddress();
            // getIpAddress packs the lowest octet first, so the split reverses the bytes:
            // 0x0101A8C0 gives intMyIp3 = 1, intMyIp2 = 1, intMyIp1 = 0xA8 = 168, intMyIp0 = 0xC0
            // = 192, written out as 192.168.1.1.
            int intMyIp3 = myIp / 0x1000000;
            int intTmp = myIp % 0x1000000;
            int intMyIp2 = intTmp / 0x10000;
            intTmp = intTmp % 0x10000;
            int intMyIp1 = intTmp / 0x100;
            int intMyIp0 = intTmp % 0x100;
            String mylocalIP = String.valueOf(intMyIp0) + "." + String.valueOf(intMyIp1) + "." + String.valueOf(intMyIp2) + "." + String.valueOf(intMyIp3);
            mylocalIP.replace("-", "");
            // The call refresh is skipped entirely when MyApp.isOld is true.
            if (!MyApp.isOld)
            {
                CallOpParam prm = new CallOpParam();
                // The combined flags ask the stack to reinitialise media and to rewrite the
                // Contact and Via headers with the new local address.
                prm.setOptions(pjsua_call_flag.PJSUA_CALL_REINIT_MEDIA.swigValue() | pjsua_call_flag.PJSUA_CALL_UPDATE_CONTACT.swigValue() | pjsua_call_flag.PJSUA_CALL_UPDATE_VIA.swigValue());
                try
                {
                    // The account's current call replaces the stored field when present; otherwise
                    // the previous value is reused, and a null call makes update throw, which the
                    // catch below logs.
                    if (MainActivity.account.call != null) {
                        call = MainActivity.account.call;
                    }
                    Logger.d("CALL is " + call);
                    MediaConfig media_cfg = new MediaConfig();
                    call.update(prm);
                } catch (Exception e) {
                    Logger.e(e.toString());
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        // Registration runs once per instance, in onCreate; onDestroy unregisters it.
        move = AnimationUtils.loadAnimation(this, R.anim.to_center);

        // Register the connectivity receiver
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void prepareOutComeAnim(){
        // The end-call view pulses in a loop: the first run starts at once, and each end restarts
        // the same animation with a 1200 ms start offset, so later pulses are spaced out.
        final Animation pulse = AnimationUtils.loadAnimation(this, R.anim.circle);
        View v = findViewById(R.id.end_call0);
        v.startAnimation(pulse);
        pulse.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override public void onAnimationEnd(Animation animation) {
                pulse.setStartOffset(1200);
                View v = findViewById(R.id.end_call0);
                v.startAnimation(pulse);
            }
        });
    }

    public void prepareIncomeAnim(){
        // One Animation object drives both the receive and reject views, so they pulse in step and
        // restart together when it ends.
        final Animation pulse = AnimationUtils.loadAnimation(this, R.anim.circle);
        View receiveView = findViewById(R.id.receive0);
        View rejectView = findViewById(R.id.reject0);
        receiveView.startAnimation(pulse);
        rejectView.startAnimation(pulse);
        pulse.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override public void onAnimationEnd(Animation animation) {
                pulse.setStartOffset(1200);
                View receiveView = findViewById(R.id.receive0);
                View rejectView = findViewById(R.id.reject0);
                receiveView.startAnimation(pulse);
                rejectView.startAnimation(pulse);
            }
        });
    }


    protected void initDialpad() {

        // The layout must contain dialpad_grid, dial_num_txt, drop and hideDialpad, or the lookups
        // below return null and the listener calls fail.
        vDialGrid = (GridView) findViewById(R.id.dialpad_grid);
        vDialGrid.setAdapter(new FNDialAdapter(this));
        vTxtNum = (EditText) findViewById(R.id.dial_num_txt);
        // On API 11 and above the field takes text and stays selectable; below that it gets no
        // input type and is only focusable, so digits can come only from the grid.
        if (Build.VERSION.SDK_INT >= 11) {
            vTxtNum.setRawInputType(InputType.TYPE_CLASS_TEXT);
            vTxtNum.setTextIsSelectable(true);
        } else {
            vTxtNum.setRawInputType(InputType.TYPE_NULL);
            vTxtNum.setFocusable(true);
        }
        findViewById(R.id.drop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hanging up from the dialpad reuses endCall's own click listener, so both paths
                // end the call the same way.
                endCall.performClick();
            }
        });
        findViewById(R.id.hideDialpad).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialpad(false);
                isDialpadShown = false;
            }
        });
        // applySkin colours dialpad_background and attaches the key-flash touch listener, so
        // dialpad_background must already be set.
        applySkin();
        vDialGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                hideKeyboard();
                // Because the long-click handler returns false, a click can still follow a long
                // press on 0; mIsLong makes that one click do nothing.
                if (mIsLong) {
                    mIsLong = false;
                } else {
                    StringBuffer sb = new StringBuffer(vTxtNum.getText());
                    // Grid positions 0 to 8 map to digits 1 to 9 through position + 1 (position 4
                    // inserts "5"); positions 9, 10 and 11 are "*", "0" and "#".
                    if (position == 9) { // "*" button
                        sb.insert(vTxtNum.getSelectionStart(), "*");
                    } else if (position == 10) {
                        sb.insert(vTxtNum.getSelectionStart(), "0");
                    } else if (position == 11) {
                        sb.insert(vTxtNum.getSelectionStart(), "#");
                    } else {
                        // default behavior
                        if (sb.length() == 0) {
                            // With empty text the digit goes to index 0 rather than to the
                            // selection start, which getSelectionStart reports as -1 when there is
                            // no cursor.
                            sb.insert(0, String.valueOf(position + 1));
                        } else {
                            sb.insert(vTxtNum.getSelectionStart(), String.valueOf(position + 1));
                        }
                    }

                    int pos = vTxtNum.getSelectionStart();
                    try {
                        // DTMF sends the buffer's last character, which is the key just pressed
                        // when the cursor was at the end; a failure is printed and the text is
                        // still updated.
                        call.dialDtmf(String.valueOf(sb.charAt(sb.length() - 1)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    vTxtNum.setText(sb);
                    try {
                        // This moves the cursor past the inserted character; an out-of-range index
                        // throws and is ignored, leaving the cursor where setText put it.
                        vTxtNum.setSelection(pos + 1);
                    } catch (Exception e) {

                    }
                }
            }
        });

        vDialGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                hideKeyboard();
                // If "0" button: insert a "+" at the cursor
                if (position == 10) {
                    mIsLong = true;
                    StringBuffer sb = new StringBuffer(vTxtNum.getText());
                    sb.insert(vTxtNum.getSelectionStart(), "+");
                    int pos = vTxtNum.getSelectionStart();
                    vTxtNum.setText(sb);
                    try {
                        vTxtNum.setSelection(pos + 1);
                    } catch (Exception e) {
                    }
                }
                // Returning false leaves the event unconsumed, which is why mIsLong is needed to
                // skip the click that follows.
                return false;
            }
        });
    }


    private void applySkin() {
        dialpad_background.setBackgroundColor(FNskin.padBGColor);
        vDialGrid.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent me) {
                me.getActionMasked();
                final float currentXPosition = me.getX();
                final float currentYPosition = me.getY();
                // pointToPosition returns -1 when the touch falls between keys, and getChildAt
                // then gives null, so the null check skips the flash.
                int position = vDialGrid.pointToPosition((int)currentXPosition, (int)currentYPosition);
                final View tv = vDialGrid.getChildAt(position);

                // highlight the pressed key briefly
                if(tv != null) {
                    // Only ACTION_DOWN flashes the key: it takes defaultBGColor and returns to
                    // padBGColor 80 ms later.
                    if (me.getAction() == MotionEvent.ACTION_DOWN) {
                        tv.setBackgroundColor(FNskin.defaultBGColor);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                tv.setBackgroundColor(FNskin.padBGColor);
                            }
                        }, 80);
                    }
                }
                // Returning false lets the grid keep handling the touch, so item clicks and long
                // clicks still fire.
                return false;
            }
        });
    }

    private void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        // Without a focused view there is no window token to pass, and the keyboard is left as it
        // is.
        if (view != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void showDialpad(boolean show) {
        isDialpadShown = show;

        dialpad_background.setBackgroundColor(FNskin.padBGColor);
        Animation bottomUp = AnimationUtils.loadAnimation(this,R.anim.bottom_up);
        Animation bottom_down = AnimationUtils.loadAnimation(this,R.anim.bottom_down);

        isDialpadShown = show;

        if(show) {
            // Opening the dialpad always clears the number field, so digits typed before it was
            // last closed are lost.
            vTxtNum.setText("");
            dialpad_background.startAnimation(bottomUp);
            dialpad_background.setVisibility(View.VISIBLE);
        } else {
            dialpad_background.startAnimation(bottom_down);
            // The slide-down animation is started before visibility is set to GONE.
            dialpad_background.setVisibility(View.GONE);
        }
    }

    public void getRate(String number){
        // The app id and the number fill the placeholders in Const.GET_RATE; the response writes
        // a rate into the local database only when "error" is false.
        String url = String.format(Const.GET_RATE, Const.APP_ID, number);
        Interaction.getInstance().sendRequestA(false,url,null, new Interaction.RequestListener() {
            @Override
            public void onReceived(JSONObject json) {
                try {
                    // A missing "error", "data" or "rates" key throws JSONException, which is
                    // printed, and nothing is stored.
                    if(!json.getBoolean("error")){
                        Gson gson = new Gson();
                        // The "rates" value is read as a string and then parsed by Gson into an
                        // FNRateItem.
                        FNRateItem rate = gson.fromJson(json.getJSONObject("data").getString("rates"),FNRateItem.class);
                        if(rate != null) {
                            DBController.getInstance().addRate(rate);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }


    @Override
    public void onSensorChanged(SensorEvent event) {

        // Only the first value of the event is logged; no other reaction is tied to it.
        float distance = event.values[0];
        Logger.e(FNApplication.get().getPackageName(), " SENSOR " + distance);

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(connectivityReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Both volume keys adjust the stream chosen by getInCallStream and show the system volume
        // panel.
        if(keyCode==KeyEvent.KEYCODE_VOLUME_DOWN) {
            //We handle the event here
            Logger.e("fono3"," volume down");
            AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            audioManager.adjustStreamVolume(getInCallStream(), AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
        }
        if(keyCode==KeyEvent.KEYCODE_VOLUME_UP) {
            //We handle the event here
            Logger.e("fono3"," volume down");
            AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            audioManager.adjustStreamVolume(getInCallStream(), AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
        }
        // Returning true for every key code means the activity consumes all key-down events, not
        // only the volume keys.
        return true;
    }


    public static int getInCallStream() {
        // One brand and device pair, matched case-insensitively, gets STREAM_MUSIC; every other
        // device gets STREAM_VOICE_CALL.
        return Build.BRAND.equalsIgnoreCase("archos") && Build.DEVICE.equalsIgnoreCase("g7a") ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL;
    }

    public String parseIncome(String in){
        // The text before the first space is kept with its double quotes removed, so "\"1001\"
        // <sip:1001@host>" gives 1001; input with no space makes indexOf return -1, and substring
        // throws.
        return in.substring(0,in.indexOf(" ")).replace("\"","");
    }

    public boolean isAlpha(String phone)
    {
        // This is true only for a non-empty run of ASCII letters: "abc" passes, while "" and
        // "abc1" fail.
        return phone.matches("[a-zA-Z]+");
    }

    public void fadeOutView(final View view){
        // A fresh animation is loaded on each call so the listener hides this view, not an earlier
        // one; the shared fadeOut field is replaced as a side effect.
        fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(fadeOut);
    }

    public void moveToCenter(final View view){

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The parent's left padding grows from 0 to a third of the screen width over 200 ms; on a
        // 1080 px wide screen it ends at 360. The other paddings are set to 0, and the parent must
        // be a View.
        int moveTo = size.x/3;

        ValueAnimator animator = ValueAnimator.ofInt(0, moveTo);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                ((View)view.getParent()).setPadding((Integer) valueAnimator.getAnimatedValue(), 0,0,0);
            }
        });
        animator.setDuration(200);
        animator.start();

    }

    public void fadeInView(View view){
        // This reuses the fadeIn animation loaded in onCreate and does not change visibility, so a
        // view hidden by fadeOutView stays gone.
        view.startAnimation(fadeIn);
    }

    protected void sendCallStart(String destination){
        // The app id and the destination fill Const.START_CALL; the response is only logged.
        String url = String.format(Const.START_CALL, Const.APP_ID, destination);
        Interaction.getInstance().sendRequestA(false,url, null, new Interaction.RequestListener() {
            @Override
            public void onReceived(JSONObject json) {
                Logger.e("update");
            }
        });
    }
}
