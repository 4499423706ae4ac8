package com.Belvonex.main;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.Belvonex.main.activities.FNTabActivity;
import com.Belvonex.main.activities.FNVerification;
import com.Belvonex.main.activities.PermissionActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static com.Belvonex.main.AppDriver.follow;
import static com.Belvonex.main.AppDriver.nextStarted;
import static com.Belvonex.main.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Verify by call (job 3), for a new user who has not met the permission screens: Done on the
 * phone field -> REG_CUSTOMER -> FNVerification -> "Call now" -> VERIFY_CUSTOMER, the call,
 * CHECK_CUSTOMER -> the customer signed in -> permissions -> the tab screen.
 */
public class VerificationTest extends AppCase {

    @Test
    public void callVerificationSignsTheCustomerInAndReachesTheTabs() throws Exception {
        AppDriver.startDevice("Ann Lee", "+14155550199");
        AppDriver.grantPermissions();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        final Activity registration = AppDriver.startToSignUp();
        EditText phone = registration.findViewById(R.id.phoneNumber);
        phone.setText("4155550123");
        // Done on the phone field starts REG_CUSTOMER. The dialog's positive button confirms the
        // number.
        phone.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(10000, () -> shadowOf(registration).peekNextStartedActivity() != null));
        final Activity verification = follow(nextStarted(registration).intent);
        assertEquals(FNVerification.class, verification.getClass());

        // "Call now" asks for the call permission; once it is allowed, the call goes to the
        // number REG_CUSTOMER gave for the US (settings.json access.us).
        ((ViewGroup) verification.findViewById(R.id.makeCallMode)).getChildAt(2).performClick();
        AppDriver.answerPermissions(verification, true);
        // getNextStartedActivity consumes the call intent, so the peek below sees only starts that
        // come after it.
        Intent call = shadowOf(verification).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+15550100200", call.getDataString());

        // CHECK_CUSTOMER is polled 5 s + 3 s later: let the screen's clock run on.
        assertTrue(waitFor(10000, () -> {
            // Each round moves the main looper's clock on by 500 ms: 10 rounds reach the poll at 5
            // s and 16 reach the one at 8 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return shadowOf(verification).peekNextStartedActivity() != null;
        }));
        final Activity permissions = follow(nextStarted(verification).intent);
        assertEquals(PermissionActivity.class, permissions.getClass());
        assertTrue(waitFor(10000, () -> shadowOf(permissions).peekNextStartedActivity() != null));
        final Activity tabs = follow(nextStarted(permissions).intent);
        assertEquals(FNTabActivity.class, tabs.getClass());
        assertEquals("14155550123", Const.getLogin());
        ((TabLayout) tabs.findViewById(R.id.tabs)).getTabAt(4).select();
        // The account page fills in later, so the test waits until the field is shown.
        assertTrue(waitFor(10000, () -> tabs.findViewById(R.id.myAcc).isShown()));
        // The login 14155550123 is displayed formatted as +1-415-555-0123.
        assertEquals("+1-415-555-0123", ((TextView) tabs.findViewById(R.id.myAcc)).getText().toString());
    }
}
