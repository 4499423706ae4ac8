package com.Belvonex.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.design.widget.TabLayout;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Belvonex.main.activities.FNTabActivity;
import com.Belvonex.main.activities.myAccount.AddCredits;
import com.Belvonex.main.activities.services.TransferBalance;
import com.Belvonex.main.model.Payment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;

import static com.Belvonex.main.AppDriver.follow;
import static com.Belvonex.main.AppDriver.nextStarted;
import static com.Belvonex.main.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The account: the balance on the account tab and its refresh (job 13), and a balance transfer to
 * another customer (job 24), for a customer who signs up and lands on the tab screen (IM on).
 */
public class AccountTest extends AppCase {

    private static final int ACCOUNT_TAB = 4;

    @Before
    public void setUp() throws Exception {
        AppDriver.startDevice("Ann Lee", "+14155550199");
    }

    private static boolean shows(Activity activity, int id, String text) {
        TextView view = activity.findViewById(id);
        return view != null && text.equals(view.getText().toString());
    }

    /**
     * One customer for both jobs: the app keeps its session and fragments in statics, so a second
     * sign-up in the same process does not start from a new user.
     */
    @Test
    public void balanceOnTheAccountTabAndATransferToAnotherCustomer() throws Exception {
        final FNTabActivity tabs = AppDriver.startSignedUp();
        ((TabLayout) tabs.findViewById(R.id.tabs)).getTabAt(ACCOUNT_TAB).select();
        String login = Const.getLogin();
        assertTrue(waitFor(10000, () -> shows(tabs, R.id.price_txt, "0.00")));
        assertEquals("USD", ((TextView) tabs.findViewById(R.id.currency_txt)).getText().toString());

        // Job 13: the user leaves the app with back and opens it again; the balance changes on
        // the server, the user switches away and comes back, and the new tab screen asks for the
        // balance again.
        tabs.onBackPressed();
        AppDriver.closeAll();
        final FNTabActivity again = (FNTabActivity) AppDriver.start();
        ((TabLayout) again.findViewById(R.id.tabs)).getTabAt(ACCOUNT_TAB).select();
        assertTrue(waitFor(10000, () -> shows(again, R.id.price_txt, "0.00")));
        BackendServer.setBalance(login, 10);
        AppDriver.controller(again).pause().resume();
        assertTrue(waitFor(10000, () -> shows(again, R.id.price_txt, "10.00")));

        // Job 24: the credits box -> add credits -> transfer, to another customer.
        String friend = "14155550142";
        BackendServer.addCustomer(friend);
        again.findViewById(R.id.credit_layout).performClick();
        final Activity addCredits = follow(nextStarted(again).intent);
        assertEquals(AddCredits.class, addCredits.getClass());
        assertTrue(waitFor(10000, () -> shows(addCredits, R.id.amount, "10.00")));
        GridView gateways = addCredits.findViewById(R.id.paymentGrid);
        int transfer = -1;
        for (int i = 0; i < gateways.getAdapter().getCount(); i++) {
            if ("transferBalance".equals(((Payment) gateways.getAdapter().getItem(i)).getSlug())) {
                transfer = i;
            }
        }
        assertTrue(transfer >= 0);
        gateways.performItemClick(gateways.getChildAt(transfer), transfer, transfer);
        final Activity transferScreen = follow(nextStarted(addCredits).intent);
        assertEquals(TransferBalance.class, transferScreen.getClass());
        assertTrue(waitFor(10000, () -> shows(transferScreen, R.id.currentBalance, "5.00")));

        ((EditText) transferScreen.findViewById(R.id.search)).setText(friend);
        // 0.50 a step: the fourth step of the bar sends 2.00, leaving 8.00.
        ((SeekBar) transferScreen.findViewById(R.id.toTransfer)).setProgress(3);
        assertTrue(shows(transferScreen, R.id.shareAmount, "2.00"));
        assertTrue(shows(transferScreen, R.id.currentBalance, "8.00"));
        transferScreen.findViewById(R.id.redeem).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(friend, ((TextView) confirm.findViewById(R.id.number)).getText().toString());
        assertEquals("2.00 USD", ((TextView) confirm.findViewById(R.id.amount)).getText().toString());
        confirm.findViewById(R.id.send).performClick();

        assertTrue(waitFor(10000, () -> BackendServer.getBalance(friend) == 2.0));
        assertEquals(8.0, BackendServer.getBalance(login), 0.001);
        // The screen takes the sent amount off: the bar now ends at what is left.
        assertTrue(waitFor(10000, () -> shows(transferScreen, R.id.maxValue, "8.00")));
    }
}
