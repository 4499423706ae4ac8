package com.Belvonex.main;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.Belvonex.main.activities.FNTabActivity;
import com.Belvonex.main.model.ContactItem;
import com.Belvonex.main.utils.DBController;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.SipPeer;
import org.pjsip.pjsua2.app.CallActivityT2;
import org.pjsip.pjsua2.app.HelpActivity;
import org.pjsip.pjsua2.app.MainActivity;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import static com.Belvonex.main.AppDriver.follow;
import static com.Belvonex.main.AppDriver.nextStarted;
import static com.Belvonex.main.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Calls through the pjsua2 stand-in, which plays the registrar and the far end: incoming calls
 * after a call push, one rejected and one answered (the new customer signs up first), then an
 * internet call to a number typed on the dialpad, hung up (the customer starts the app again). The
 * SIP stack is set up once per process with the first SIP screen as its observer, so the incoming
 * calls run first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@Config(shadows = CallsTest.ShadowRingtoneManager.class)
public class CallsTest extends AppCase {

    /** The host's ringtone: Robolectric gives none, and the call screen plays it. */
    @Implements(RingtoneManager.class)
    public static class ShadowRingtoneManager {
        @Implementation
        protected static Ringtone getRingtone(Context context, Uri uri) {
            // Any uri gets a fresh ringtone, so the call screen never gets null.
            return new Ringtone(context, false);
        }
    }

    /** The app's preferences: Robolectric clears them after each test, a device keeps them. */
    private static final Map<String, Map<String, ?>> stored = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        // Puts back what the last test left before the app starts; the first test finds nothing
        // stored.
        restorePreferences();
        AppDriver.startDevice("Ann Lee", "+14155550199");
    }

    @After
    public void tearDown() {
        AppDriver.closeAll();
        // Saved after closeAll, so what screens write on closing is included; only these two files
        // carry over.
        for (String name : new String[]{RuntimeEnvironment.getApplication().getPackageName() + "_preferences", Const.SIP_PREFS}) {
            stored.put(name, RuntimeEnvironment.getApplication().getSharedPreferences(name, 0).getAll());
        }
    }

    @Test
    public void a_incomingCallsAfterAPushRejectedThenAnswered() throws Exception {
        FNTabActivity tabs = AppDriver.startSignedUp();
        SipPeer.addUser(Const.generalSettings.getSipUserName(), Const.getCode());
        incomingCall(tabs, "+442079460001").findViewById(R.id.reject).performClick();
        // Read right after the tap into a final local for the lambda; the next call replaces
        // currentCall.
        final Call rejected = MainActivity.currentCall;
        assertTrue(waitForSip(() -> rejected.getInfo().getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED));
        // The recent entry keeps the number formatted, not as it came in.
        assertTrue(isRecent("+44-20 7946 0001", 105, true));
        AppDriver.closeAll(); // the call screen and the SIP screen are gone once the call ends

        // A call left ringing for 35 s is missed: the caller is hung up on, and its notice stays
        // when the next call rings.
        incomingCall(tabs, "+442079460002");
        final Call missed = MainActivity.currentCall;
        // Moves the looper's clock 35 s at once, with no real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35));
        assertTrue(waitForSip(() -> missed.getInfo().getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED));
        assertTrue(isRecent("+44-20 7946 0002", 104, true));
        AppDriver.closeAll();

        final Activity call = incomingCall(tabs, "+442079460000");
        // The missed call's notice is still there when the third call rings.
        assertTrue(notified(tabs.getString(R.string.missed) + " +442079460002"));
        assertEquals("+442079460000", text(call, R.id.contactName));
        assertEquals(call.getString(R.string.IncomeCall), text(call, R.id.callingTitle));

        call.findViewById(R.id.receive).performClick();
        final Call far = MainActivity.currentCall;
        // Both must hold: SIP says confirmed and the screen shows its timer.
        assertTrue(waitForSip(() -> far.getInfo().getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED
                && call.findViewById(R.id.elapsedTime).getVisibility() == View.VISIBLE));
        assertTrue(isRecent("+44-20 7946 0000", 103, true));
    }

    @Test
    public void b_internetCallFromTheDialpadIsConfirmedHungUpAndRecent() throws Exception {
        FNTabActivity tabs = AppDriver.startSignedUp();
        ((TabLayout) tabs.findViewById(R.id.tabs)).getTabAt(2).select();
        AppDriver.settle(300);
        View recents = tabs.recentFragment.getView();
        if (recents.findViewById(R.id.dialpad_container).getVisibility() != View.VISIBLE) {
            recents.findViewById(R.id.showDialpad).performClick();
        }
        // Digits only, with no '+'; the +1 seen below comes from the app.
        dial(recents, "4155550188");
        final View rateLookup = recents.findViewById(R.id.ratesLoader);
        assertTrue(waitFor(10000, () -> rateLookup.getVisibility() != View.VISIBLE));
        recents.findViewById(R.id.call).performClick();
        AppDriver.settle(300);
        assertEquals(View.VISIBLE, tabs.callModesView.getVisibility());
        // The popup shows the number formatted, with its country code.
        assertEquals("+1-415-555-0188", text(tabs.getCallModesFragment().getView(), R.id.contactPhone));

        tabs.getCallModesFragment().inetCall.performClick();
        // An internet call starts the SIP screen, which then starts the call screen.
        Activity sip = follow(nextStarted(tabs).intent);
        assertEquals(MainActivity.class, sip.getClass());
        final Activity call = follow(nextStarted(sip).intent);
        assertEquals(CallActivityT2.class, call.getClass());
        assertEquals("+1-415-555-0188", text(call, R.id.contactPhone));
        final Call far = MainActivity.currentCall;
        assertTrue(waitForSip(() -> far.getInfo().getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED
                && call.findViewById(R.id.elapsedTime).getVisibility() == View.VISIBLE));
        // The SIP call goes to the digits with country code and no '+'.
        assertTrue(far.getInfo().getRemoteUri().startsWith("sip:14155550188@"));

        call.findViewById(R.id.end_call_bar).performClick();
        assertTrue(waitForSip(() -> far.getInfo().getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED));
        // Moves the clock 1.4 s so the call screen's delayed finish runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertTrue(call.isFinishing());
        assertTrue(isRecent("+1-415-555-0188", 101, false));
        AppDriver.closeAll(); // the call screen no longer listens for network changes once gone
        // No connectivity receiver left may be an inner class of HelpActivity.
        for (BroadcastReceiver r : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION))) {
            assertNotEquals(HelpActivity.class, r.getClass().getEnclosingClass());
        }
    }

    /** A call push opens the SIP screen, then the far end calls; gives the incoming call screen. */
    private static Activity incomingCall(FNTabActivity tabs, String caller) throws Exception {
        // A push of type call, delivered to the app's messaging service.
        FirebaseMessagingService.deliver(tabs, "push", Collections.singletonMap("type", "call"), null);
        // The push starts the SIP screen from the application, so the start is on the
        // application's shadow, not an activity's.
        Activity sip = follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(MainActivity.class, sip.getClass());
        // Lets the stack finish its pending work before the far end calls.
        SipPeer.settle();
        // The caller as display name and SIP URI at the app's SIP domain; a negative result means
        // the call was not placed.
        assertTrue(SipPeer.call("\"" + caller + "\" <sip:" + caller + "@" + Const.generalSettings.getSip() + ">") >= 0);
        assertTrue(waitForSip(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        // The incoming call screen is also started from the application.
        Activity call = follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(CallActivityT2.class, call.getClass());
        return call;
    }

    /** Types the digits on the dialpad's keys (1-9, then *, 0, #). */
    private static void dial(View recents, String digits) {
        GridView keys = recents.findViewById(R.id.dialpad_grid);
        for (char digit : digits.toCharArray()) {
            int key = digit == '0' ? 10 : digit - '1';
            keys.performItemClick(keys.getAdapter().getView(key, null, keys), key, key);
        }
    }

    /** Lets the SIP stack make its pending callbacks and the main looper run until the condition holds. */
    private static boolean waitForSip(Callable<Boolean> condition) {
        // The SIP stack's pending callbacks run before every check.
        return waitFor(10000, () -> {
            SipPeer.settle();
            return condition.call();
        });
    }

    /**
     * An entry counts only if number, mode and direction all match.
     */
    private static boolean isRecent(String phone, int mode, boolean incoming) {
        for (ContactItem item : DBController.getInstance().getRecentSet()) {
            if (phone.equals(item.getPhone()) && item.getCallMode() == mode && item.isIncome() == incoming) {
                return true;
            }
        }
        return false;
    }

    private static boolean notified(String title) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // A notice with no title compares as "null".
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return true;
            }
        }
        return false;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Only these value types are written back; any other is dropped. commit writes at once, before
     * the app starts.
     */
    @SuppressWarnings("unchecked")
    private static void restorePreferences() {
        for (Map.Entry<String, Map<String, ?>> file : stored.entrySet()) {
            SharedPreferences.Editor editor = RuntimeEnvironment.getApplication().getSharedPreferences(file.getKey(), 0).edit();
            for (Map.Entry<String, ?> e : file.getValue().entrySet()) {
                Object v = e.getValue();
                if (v instanceof String) editor.putString(e.getKey(), (String) v);
                else if (v instanceof Integer) editor.putInt(e.getKey(), (Integer) v);
                else if (v instanceof Long) editor.putLong(e.getKey(), (Long) v);
                else if (v instanceof Boolean) editor.putBoolean(e.getKey(), (Boolean) v);
                else if (v instanceof Float) editor.putFloat(e.getKey(), (Float) v);
                else if (v instanceof Set) editor.putStringSet(e.getKey(), (Set<String>) v);
            }
            editor.commit();
        }
    }
}
