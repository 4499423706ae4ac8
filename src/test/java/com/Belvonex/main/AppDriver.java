package com.Belvonex.main;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import android.support.design.widget.TabLayout;

import com.Belvonex.main.activities.FNRegistration;
import com.Belvonex.main.activities.FNSplashActivity;
import com.Belvonex.main.activities.FNTabActivity;
import com.facebook.accountkit.ui.AccountKitActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, as Android would do it: launches activities, follows the ones the app starts,
 * runs the main looper until the app's replies are in, and shows what a screen holds.
 */
public class AppDriver {

    /** Starts the backend stand-in and points the app at it; must run before Const loads. */
    public static void startBackend() {
        // A class loads only once per process, so this has to happen before Const is first
        // touched.
        System.setProperty("server", backend.BackendServer.start());
    }

    /** The device: its contacts provider, with the given contacts (name, number, ...). */
    public static void startDevice(String... contacts) throws Exception {
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        // Arguments go in name, number pairs; an odd last name has no number and is skipped, so
        // ("Ann Lee", "+14155550199", "Bob") adds one contact.
        for (int i = 0; i + 1 < contacts.length; i += 2) {
            DeviceContacts.add(RuntimeEnvironment.getApplication(), contacts[i], contacts[i + 1]);
        }
    }

    /**
     * Every controller that launch made, so closeAll can end each screen; emptied after each test.
     */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    /**
     * Creates, starts and resumes the screen, then runs the looper 300 ms so its first background
     * replies are in before the test looks. The controller is kept before setup, so a screen that
     * fails while starting is still closed.
     */
    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        started.add(controller);
        T activity = controller.setup().get();
        settle(300);
        return activity;
    }

    /** The controller of a screen that was started, to pause, resume or close it. */
    public static ActivityController<?> controller(Activity activity) {
        // Matches by identity; null for an activity that did not come through launch.
        for (ActivityController<?> controller : started) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        return null;
    }

    /** Grants what the permission screens ask for, as a user who allows them all. */
    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Answers the screen's permission request as the system dialog does: the result goes back
     * through the activity, which ends the request.
     */
    public static void answerPermissions(Activity activity, boolean granted) {
        // A permission request shows up as a started activity with this action; answering takes it
        // off the queue.
        Intent request = nextStarted(activity).intent;
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // Every permission asked for gets the same answer.
        int[] results = new int[names.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granted in the shadow before the result goes back, so a check the screen makes on
        // getting it sees the grant.
        if (granted) {
            shadowOf(activity).grantPermissions(names);
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        settle(300);
    }

    /** The launcher, and the screen that it opens once the settings are in. */
    public static Activity start() throws Exception {
        // The splash screen moves on once the settings are in; up to 10 s of looper runs are
        // allowed for that.
        final FNSplashActivity splash = launch(FNSplashActivity.class, null);
        assertTrue(waitFor(10000, () -> shadowOf(splash).peekNextStartedActivity() != null));
        return follow(nextStarted(splash).intent);
    }

    /** A new user's start: the sign-up screen, once its country list is in. */
    public static Activity startToSignUp() throws Exception {
        Activity registration = start();
        assertEquals(FNRegistration.class, registration.getClass());
        final Spinner countries = registration.findViewById(R.id.countriesList);
        // An empty adapter means the country list is not in yet.
        assertTrue(waitFor(10000, () -> countries.getAdapter() != null && countries.getAdapter().getCount() > 0));
        return registration;
    }

    /**
     * The start up to the tab screen, the permissions allowed: a new user signs up by phone as
     * StartTest shows; the app's statics outlive a test, so later in the same process the start
     * comes back as that customer.
     */
    public static FNTabActivity startSignedUp() throws Exception {
        // Granted up front, as the flow below expects the permissions screen to move on by itself.
        grantPermissions();
        // A login left from an earlier test in this process means the start leads straight to the
        // tab screen; the cast fails if it does not.
        if (Const.getLogin() != null) {
            return (FNTabActivity) start();
        }
        final Activity registration = startToSignUp();
        // false: the sign-in is confirmed, not cancelled.
        signInByPhone(registration, "4155550123", false);
        assertTrue(waitFor(10000, () -> shadowOf(registration).peekNextStartedActivity() != null));
        // The screen the sign-up opens is the permissions screen, which in turn starts the tab
        // screen.
        final Activity permissions = follow(nextStarted(registration).intent);
        assertTrue(waitFor(10000, () -> shadowOf(permissions).peekNextStartedActivity() != null));
        return (FNTabActivity) follow(nextStarted(permissions).intent);
    }

    /** Closes every screen that was started, as the system does when the app goes away. */
    public static void closeAll() {
        // Closes in the order the system would: pause, stop, destroy.
        for (ActivityController<?> controller : started) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already closed by the app
            }
        }
        // Cleared so a test never closes the screens of the one before.
        started.clear();
    }

    /** Runs the main looper for the given time, letting background replies post back. */
    public static void settle(long ms) {
        // Real time passes here, so background threads get to post their replies between looper
        // runs.
        long end = System.currentTimeMillis() + ms;
        // The looper runs at least once even for 0 ms.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        } while (System.currentTimeMillis() < end);
        // Runs what was posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds or the time is out; tells which. */
    public static boolean waitFor(long ms, Callable<Boolean> condition) {
        // A condition that throws counts as not yet true, such as a view still missing; with ms of
        // 0 or less it is never checked and false comes back.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (condition.call()) {
                    return true;
                }
            } catch (Exception ignored) {
            }
            sleep(20);
        }
        return false;
    }

    /** The next activity that the app asked to start, or null. */
    public static ShadowActivity.IntentForResult nextStarted(Activity from) {
        // Each start is kept both as a for-result start and as a plain one; taking it from both
        // keeps a later peekNextStartedActivity on the next start, not this one.
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        shadowOf(from).getNextStartedActivity();
        // Null when nothing was started; callers reading .intent then fail.
        return request;
    }

    /** Starts what the app asked for, the way Android would. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Intent intent) throws ClassNotFoundException {
        // Needs an explicit intent: one with no component throws here.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return launch(cls, intent);
    }

    /** Hands an activity's result back to the one that asked for it. */
    public static void deliverResult(Activity caller, ShadowActivity.IntentForResult request, Activity callee) {
        ShadowActivity shadow = shadowOf(callee);
        // Passes on whatever the callee set with setResult, a null intent included.
        shadowOf(caller).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
        settle(300);
    }

    /**
     * Texts of the screen in tree order, trimmed, blank ones left out; see collect for what counts
     * as visible.
     */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /**
     * A view that is not VISIBLE hides its whole subtree, so a visible view inside a gone parent
     * is never reached.
     */
    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG. */
    public static void png(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // At least 1 x 1, as createBitmap rejects a zero size, which a window not yet laid out
        // has.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file needs a parent directory; a bare name gives null here.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Signs up the way a user does on the sign-up screen: types the number, taps the phone sign-in,
     * confirms it on the sign-in stand-in and hands its answer back. Gives the sign-in screen.
     */
    public static Activity signInByPhone(Activity registration, String number, boolean cancel) {
        ((EditText) registration.findViewById(R.id.phoneNumber)).setText(number);
        // The tap starts the sign-in screen for a result; its request is kept to hand the answer
        // back.
        registration.findViewById(R.id.FBLogin).performClick();
        ShadowActivity.IntentForResult request = nextStarted(registration);
        Activity signIn = launch(AccountKitActivity.class, request.intent);
        ((EditText) signIn.findViewById(AccountKitActivity.FIELD_ID)).setText(number);
        signIn.findViewById(cancel ? AccountKitActivity.CANCEL_ID : AccountKitActivity.CONFIRM_ID).performClick();
        deliverResult(registration, request, signIn);
        return signIn;
    }

    /**
     * Opens the recent tab, types the number on the dialpad keys, waits for its rate and taps the
     * call button; gives the call modes popup once it shows.
     */
    public static View dialAndCall(final FNTabActivity tabs, String number) {
        TabLayout tabLayout = (TabLayout) tabs.findViewById(R.id.tabs);
        // With five tabs the recent tab is the third, otherwise the second.
        tabLayout.getTabAt(tabLayout.getTabCount() == 5 ? 2 : 1).select();
        assertTrue(waitFor(10000, () -> tabs.recentFragment != null && tabs.recentFragment.getView() != null));
        View recent = tabs.recentFragment.getView();
        if (!recent.findViewById(R.id.dialpad_container).isShown()) {
            recent.findViewById(R.id.showDialpad).performClick();
        }
        // Starts from an empty field, as the check below compares the whole number.
        recent.findViewById(R.id.clearPhone).performLongClick();
        GridView keys = recent.findViewById(R.id.dialpad_grid);
        // Keys: positions 0-8 are 1-9 and 10 is 0, so "41" taps 3 then 0; '+' is a long press on
        // the 0 key, followed by a tap on it. Only digits and '+' map to keys.
        for (char c : number.toCharArray()) {
            if (c == '+') {
                keys.getOnItemLongClickListener().onItemLongClick(keys, keys.getChildAt(10), 10, keys.getItemIdAtPosition(10));
            }
            int position = c == '+' || c == '0' ? 10 : c - '1';
            keys.performItemClick(keys.getChildAt(position), position, keys.getItemIdAtPosition(position));
            // Lets each key's effect show before the next key.
            settle(50);
        }
        // The field must hold exactly the typed number, nothing left over and no formatting.
        assertEquals(number, ((EditText) recent.findViewById(R.id.dial_num_txt)).getText().toString());
        final View loader = recent.findViewById(R.id.ratesLoader);
        // The call button is tapped only after the rate loader hides.
        assertTrue(waitFor(10000, () -> loader.getVisibility() != View.VISIBLE));
        recent.findViewById(R.id.call).performClick();
        // The popup is looked up on the activity, not in the recent tab's view.
        final View popup = tabs.findViewById(R.id.popupContainer);
        assertTrue(waitFor(10000, () -> popup.getVisibility() == View.VISIBLE));
        return popup;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
    }
}
