package com.Belvonex.main;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.widget.TextView;

import com.Belvonex.main.activities.FNTabActivity;

import org.junit.Before;
import org.junit.Test;

import backend.BackendServer;

import static com.Belvonex.main.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The account: the balance on the account tab and its refresh (job 13), for a customer who signs
 * up and lands on the tab screen (IM on). A balance transfer (job 24) is in ServicesTest.
 */
public class AccountTest extends AppCase {

    /**
     * Index 4 of the tab bar is the account tab, as in AccountScreensTest.
     */
    private static final int ACCOUNT_TAB = 4;

    @Before
    public void setUp() throws Exception {
        AppDriver.startDevice("Ann Lee", "+14155550199");
    }

    private static boolean shows(Activity activity, int id, String text) {
        TextView view = activity.findViewById(id);
        // A missing view gives false, so waitFor keeps trying instead of failing.
        return view != null && text.equals(view.getText().toString());
    }

    @Test
    public void balanceOnTheAccountTab() throws Exception {
        final FNTabActivity tabs = AppDriver.startSignedUp();
        ((TabLayout) tabs.findViewById(R.id.tabs)).getTabAt(ACCOUNT_TAB).select();
        String login = Const.getLogin();
        // A new customer starts at 0.00.
        assertTrue(waitFor(10000, () -> shows(tabs, R.id.price_txt, "0.00")));
        assertEquals("USD", ((TextView) tabs.findViewById(R.id.currency_txt)).getText().toString());

        // Job 13: the user leaves the app with back and opens it again; the balance changes on
        // the server, the user switches away and comes back, and the new tab screen asks for the
        // balance again.
        tabs.onBackPressed();
        // The old screens are ended, so start opens a new tab screen that asks for the balance
        // itself.
        AppDriver.closeAll();
        final FNTabActivity again = (FNTabActivity) AppDriver.start();
        ((TabLayout) again.findViewById(R.id.tabs)).getTabAt(ACCOUNT_TAB).select();
        assertTrue(waitFor(10000, () -> shows(again, R.id.price_txt, "0.00")));
        // The change is made on the server only. The screen shows it only after it asks again.
        BackendServer.setBalance(login, 10);
        // Pausing and resuming is what makes the tab ask for the balance again. Without it, 10.00
        // would not appear.
        AppDriver.controller(again).pause().resume();
        assertTrue(waitFor(10000, () -> shows(again, R.id.price_txt, "10.00")));
    }
}
