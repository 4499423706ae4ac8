package com.Belvonex.main;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.widget.EditText;
import android.widget.TextView;

import com.Belvonex.main.activities.FNTabActivity;
import com.Belvonex.main.activities.PermissionActivity;
import com.facebook.accountkit.ui.AccountKitActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import backend.BackendServer;

import static com.Belvonex.main.AppDriver.follow;
import static com.Belvonex.main.AppDriver.launch;
import static com.Belvonex.main.AppDriver.nextStarted;
import static com.Belvonex.main.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-up by e-mail with a referrer's code (job 2). The app keeps its customer in statics for as
 * long as the process lives, so the other sign-ups run in their own classes (StartTest,
 * VerificationTest).
 */
public class RegistrationTest extends AppCase {

    /**
     * Each test starts from a fresh device with one contact, so earlier tests cannot leave state
     * on it.
     */
    @Before
    public void setUp() throws Exception {
        AppDriver.startDevice("Ann Lee", "+14155550199");
    }

    /** Job 2: e-mail sign-in with a referrer's code -> REG_CUSTOMER_AK -> AUTH_USER -> permissions -> tabs. */
    @Test
    public void emailSignUpWithAReferrersCodeReachesTheTabs() throws Exception {
        // Permissions are granted first, so the permission screen starts the tabs by itself; the
        // waits below expect no taps on it.
        AppDriver.grantPermissions();
        // The referrer must be an existing customer whose referId is the code typed below;
        // otherwise no 1.00 referral bonus.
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
        // Hands the sign-in screen's result back to the registration as the answer to the request
        // it started.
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
        // Credits load after the tab is selected, so this waits; 1.50 = 0.50 sign-up + 1.00
        // referral.
        assertTrue(waitFor(10000, () -> "1.50".equals(text(tabs, R.id.tvFreeCreditEarned))));
        assertEquals("ann.lee@example.com", text(tabs, R.id.myAcc));
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // Returns null while the view is not inflated, so a waitFor condition reads false instead
        // of throwing.
        return view == null ? null : view.getText().toString();
    }
}
