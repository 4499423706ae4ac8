package com.Belvonex.main;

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
import com.facebook.accountkit.ui.AccountKitActivity;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import backend.BackendServer;

import static com.Belvonex.main.AppDriver.follow;
import static com.Belvonex.main.AppDriver.launch;
import static com.Belvonex.main.AppDriver.nextStarted;
import static com.Belvonex.main.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-up by e-mail with a referrer's code (job 2) and the older verify-by-call path (job 3).
 * The app's statics live as long as the process: the call verification signs nobody in, so it
 * runs first; the e-mail sign-up, which leaves a customer behind, runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RegistrationTest extends AppCase {

    @Before
    public void setUp() throws Exception {
        AppDriver.startDevice("Ann Lee", "+14155550199");
    }

    /** Job 3: Done on the phone field -> REG_CUSTOMER -> FNVerification -> call -> VERIFY_CUSTOMER, CHECK_CUSTOMER. */
    @Test
    public void callVerificationCallsTheVerificationNumberAndChecksTheCustomer() throws Exception {
        AppDriver.grantPermissions();
        final Activity registration = AppDriver.startToSignUp();
        EditText phone = registration.findViewById(R.id.phoneNumber);
        phone.setText("4155550123");
        phone.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(waitFor(10000, () -> shadowOf(registration).peekNextStartedActivity() != null));
        Activity verification = follow(nextStarted(registration).intent);
        assertEquals(FNVerification.class, verification.getClass());
        ViewGroup callMode = verification.findViewById(R.id.makeCallMode);
        callMode.getChildAt(2).performClick();

        // The call to the number REG_CUSTOMER gave for the US (settings.json access.us).
        Intent call = shadowOf(verification).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+15550100200", call.getDataString());
        assertTrue(waitFor(10000, () -> ShadowToast.showedToast("verify error false")));

        // CHECK_CUSTOMER is polled 5 s + 3 s later: let the screen's clock run on.
        assertNull(Const.gPhoneNumer);
        assertTrue(waitFor(10000, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return ShadowToast.showedToast("CHECK_CUSTOMER error false");
        }));
        assertEquals("14155550123", Const.gPhoneNumer);
    }

    /** Job 2: e-mail sign-in with a referrer's code -> REG_CUSTOMER_AK -> AUTH_USER -> permissions -> tabs. */
    @Test
    public void emailSignUpWithAReferrersCodeReachesTheTabs() throws Exception {
        AppDriver.grantPermissions();
        BackendServer.addCustomer("14155550142");
        BackendServer.setCustomerSetting("14155550142", "referId", "FRIEND42");
        final Activity registration = AppDriver.startToSignUp();
        registration.findViewById(R.id.byEmail).performClick();
        registration.findViewById(R.id.promoCode).performClick();
        ((EditText) registration.findViewById(R.id.referrerCode)).setText("FRIEND42");

        registration.findViewById(R.id.FBLoginMail).performClick();
        ShadowActivity.IntentForResult request = nextStarted(registration);
        Activity signIn = launch(AccountKitActivity.class, request.intent);
        ((EditText) signIn.findViewById(AccountKitActivity.FIELD_ID)).setText("ann.lee@example.com");
        signIn.findViewById(AccountKitActivity.CONFIRM_ID).performClick();
        AppDriver.deliverResult(registration, request, signIn);

        assertTrue(waitFor(10000, () -> shadowOf(registration).peekNextStartedActivity() != null));
        final Activity permissions = follow(nextStarted(registration).intent);
        assertEquals(PermissionActivity.class, permissions.getClass());
        assertTrue(waitFor(10000, () -> shadowOf(permissions).peekNextStartedActivity() != null));
        final Activity tabs = follow(nextStarted(permissions).intent);
        assertEquals(FNTabActivity.class, tabs.getClass());
        assertEquals("ann.lee@example.com", Const.getLogin());

        // The account tab shows the e-mail, and the free credits: 0.50 on sign-up and 1.00 for the
        // referrer's code (settings.json signupFreeCredits, referralBonus).
        ((TabLayout) tabs.findViewById(R.id.tabs)).getTabAt(4).select();
        assertTrue(waitFor(10000, () -> "1.50".equals(text(tabs, R.id.tvFreeCreditEarned))));
        assertEquals("ann.lee@example.com", text(tabs, R.id.myAcc));
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? null : view.getText().toString();
    }
}
