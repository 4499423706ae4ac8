/*
 * Drives the app under Robolectric from the account tab into each screen it opens, and checks what
 * each screen shows or sends against the records BackendServer keeps. Each test signs up, selects
 * the account tab and taps one box. The open helpers then launch the activity that tap started, so
 * each tap must start exactly one activity. Payments are checked by comparing the server's balance
 * before and after. A dialog is recognised as new by comparing the latest AlertDialog before and
 * after a tap.
 */
package com.Belvonex.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.Belvonex.main.activities.FNPaymentActivity;
import com.Belvonex.main.activities.FNTabActivity;
import com.Belvonex.main.activities.myAccount.AddCredits;
import com.Belvonex.main.activities.myAccount.CallSetup;
import com.Belvonex.main.activities.myAccount.FreeCredits;
import com.Belvonex.main.activities.myAccount.PaySafe;
import com.Belvonex.main.activities.myAccount.ShareActivity;
import com.Belvonex.main.activities.myAccount.Support;
import com.Belvonex.main.activities.myAccount.Voucher;
import com.Belvonex.main.model.Payment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import backend.BackendServer;

import static com.Belvonex.main.AppDriver.follow;
import static com.Belvonex.main.AppDriver.nextStarted;
import static com.Belvonex.main.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens the account tab opens: add credits (job 14), call setup (15), share (16), support
 * (17) and free credits (18), for a customer who signs up and lands on the tab screen (IM on).
 */
public class AccountScreensTest extends AppCase {

    /**
     * This is the index of the account tab in the TabLayout.
     */
    private static final int ACCOUNT_TAB = 4;

    @Before
    public void setUp() throws Exception {
        // Each test starts from a device set up with this name and phone number.
        AppDriver.startDevice("Ann Lee", "+14155550199");
    }

    @Test
    public void addCreditsByVoucherPaysafecardAndCard() throws Exception {
        Activity addCredits = openFromAccountTab(R.id.credit_layout);
        assertEquals(AddCredits.class, addCredits.getClass());
        List<String> slugs = new ArrayList<>();
        GridView grid = addCredits.findViewById(R.id.paymentGrid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            slugs.add(((Payment) grid.getAdapter().getItem(i)).getSlug());
        }
        // asList equality compares position by position, so a reordered gateway grid fails the
        // test just as a missing gateway does.
        assertEquals(Arrays.asList("voucher", "paysafecard", "creditcardMipay", "transferBalance"), slugs);
        assertTrue(AppDriver.visibleTexts(addCredits).containsAll(Arrays.asList("Voucher", "paysafecard", "Card", "Transfer")));
        String login = Const.getLogin();
        // This is the balance before any payment. Later checks add the amounts paid: 5 from the
        // voucher, then 10 of the paysafecard's 20, which gives before + 15.
        double before = BackendServer.getBalance(login);

        // Voucher: an unknown PIN is not paid; a valid one is checked, shown and redeemed whole.
        final Activity voucher = openGateway(addCredits, "voucher");
        assertEquals(Voucher.class, voucher.getClass());
        // This PIN is not registered with validPin, so the redeem is refused and the try-again
        // dialog must appear.
        assertTrue(unpaid(dialogAfter(() -> enterPin(voucher, "111111111111"))));
        BackendServer.validPin("222222222222", 5);
        enterPin(voucher, "222222222222");
        // The check reply arrives asynchronously, so the test polls for up to 10 seconds until the
        // confirm block shows.
        assertTrue(waitFor(10000, () -> voucher.findViewById(R.id.confirmLayout).getVisibility() == View.VISIBLE));
        // The amount comes back formatted with two decimals and the currency, so 5 is shown as
        // 5.00 USD.
        assertEquals(voucher.getString(R.string.you_have, "5.00 USD"), text(voucher, R.id.yourBalance));
        assertFalse(unpaid(dialogAfter(() -> voucher.findViewById(R.id.confirm).performClick())));
        assertEquals(before + 5, BackendServer.getBalance(login), 0.001);

        // paysafecard: the same for an unknown PIN; a valid one offers its tickets and pays the one picked.
        final Activity paysafe = openGateway(addCredits, "paysafecard");
        assertEquals(PaySafe.class, paysafe.getClass());
        assertTrue(unpaid(dialogAfter(() -> enterPin(paysafe, "333333333333"))));
        BackendServer.validPin("444444444444", 20);
        enterPin(paysafe, "444444444444");
        final Spinner tickets = paysafe.findViewById(R.id.ticketSpinner);
        // The ticket list is filled only after the reply, so the test waits until the adapter
        // exists and holds 3 items before picking one.
        assertTrue(waitFor(10000, () -> tickets.getAdapter() != null && tickets.getAdapter().getCount() == 3));
        tickets.setSelection(1);
        // The spinner tells the screen its pick when it is laid out, on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("10", tickets.getSelectedItem());
        assertFalse(unpaid(dialogAfter(() -> paysafe.findViewById(R.id.confirm).performClick())));
        // Only the picked ticket of 10 is paid, not the PIN's whole 20, so the balance is before +
        // 5 + 10.
        assertEquals(before + 15, BackendServer.getBalance(login), 0.001);

        // Back on add credits, the balance there has grown.
        AppDriver.controller(addCredits).pause().resume();
        // The balance is shown with two decimals in US format, for example a starting balance of
        // 100 must show as 115.00.
        final String grown = String.format(Locale.US, "%.2f", before + 15);
        assertTrue(waitFor(10000, () -> grown.equals(text(addCredits, R.id.amount))));

        // The card gateway opens its web page.
        Activity card = openGateway(addCredits, "creditcardMipay");
        // The card gateway must open FNPaymentActivity, as loadedUrl asserts, on the server's card
        // page.
        assertEquals(BackendServer.getBaseUrl() + "/page/card", loadedUrl(card));
    }

    @Test
    public void callSetupSwitchesReachTheBackendWhenTheScreenStops() throws Exception {
        Activity setup = openFromAccountTab(R.id.settings);
        assertEquals(CallSetup.class, setup.getClass());
        // The local and inet switches are tapped once each, but the backend is checked only after
        // pause and stop, when the screen is expected to send its settings.
        setup.findViewById(R.id.local).performClick();
        setup.findViewById(R.id.inet).performClick();
        AppDriver.controller(setup).pause().stop();
        assertTrue(waitFor(10000, () -> "0".equals(setting("localCalls"))));
        assertEquals("0", setting("wifiCalls"));
        // callback was not tapped, so it must still read 1 while the two tapped switches read 0.
        assertEquals("1", setting("callbackCalls"));

        // The user comes back to the screen and turns callback off too.
        AppDriver.controller(setup).restart().resume();
        setup.findViewById(R.id.cb).performClick();
        AppDriver.controller(setup).pause().stop();
        assertTrue(waitFor(10000, () -> "0".equals(setting("callbackCalls"))));
        assertEquals("0", setting("localCalls"));
    }

    @Test
    public void shareGivesTheReferLinkWithTheCustomersReferId() throws Exception {
        Activity share = openFromAccountTab(R.id.invite_layout);
        assertEquals(ShareActivity.class, share.getClass());
        // The expected link is built from the referId the server holds for this login, so it
        // differs for each customer.
        String link = BackendServer.getBaseUrl() + "/page/invite?ref=" + setting("referId");
        assertEquals(link, text(share, R.id.shareLink));
        share.findViewById(R.id.shareButton).performClick();
        // The started intent carries the real send intent in EXTRA_INTENT, as a chooser does, so
        // the test unwraps it before checking the action and text.
        Intent sent = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Call abroad for less with Belvonex. Join with my link: " + link,
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void supportMailsSupportAndOpensTheTermsFaqAndPrivacyPages() throws Exception {
        Activity support = openFromAccountTab(R.id.support);
        assertEquals(Support.class, support.getClass());
        support.findViewById(R.id.contactSupport).performClick();
        Intent mail = shadowOf(support).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail must use the mailto scheme, and the scheme-specific part holds the bare
        // address.
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("support@belvonex.example", mail.getData().getSchemeSpecificPart());
        String base = BackendServer.getBaseUrl();
        // Each link goes through open, so each tap must start FNPaymentActivity loading the
        // matching page under the server's base URL.
        assertEquals(base + "/page/terms", loadedUrl(open(support, R.id.terms)));
        assertEquals(base + "/page/faq", loadedUrl(open(support, R.id.help)));
        assertEquals(base + "/page/privacy", loadedUrl(open(support, R.id.privacy)));
    }

    @Test
    public void freeCreditsScreenShowsTheCustomersFreeCredits() throws Exception {
        Activity free = openFromAccountTab(R.id.freeCreditsBtn);
        assertEquals(FreeCredits.class, free.getClass());
        // The count must equal the server's freeCredits setting exactly as text, with no
        // formatting applied.
        assertEquals(setting("freeCredits"), text(free, R.id.freeCreditCount));
        assertEquals("USD", text(free, R.id.freeCreditCurrency));
    }

    /** Signs up (or comes back as the customer), opens the account tab and taps the given box there. */
    private static Activity openFromAccountTab(int button) throws Exception {
        final FNTabActivity tabs = AppDriver.startSignedUp();
        ((TabLayout) tabs.findViewById(R.id.tabs)).getTabAt(ACCOUNT_TAB).select();
        // The tab's content is built after the tab is selected, so the test waits for the box to
        // exist before tapping it.
        assertTrue(waitFor(10000, () -> tabs.findViewById(button) != null));
        return open(tabs, button);
    }

    private static Activity open(Activity from, int button) throws Exception {
        return open(from, from.findViewById(button));
    }

    private static Activity open(Activity from, View button) throws Exception {
        button.performClick();
        // nextStarted takes the intent the click produced and follow launches it. A click that
        // starts nothing makes the helper fail.
        return follow(nextStarted(from).intent);
    }

    private static Activity openGateway(Activity addCredits, String slug) throws Exception {
        GridView grid = addCredits.findViewById(R.id.paymentGrid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (slug.equals(((Payment) grid.getAdapter().getItem(i)).getSlug())) {
                // Every item whose slug matches is clicked, and the position is passed as both
                // position and id. Since each slug appears once in the grid, there is one click
                // per call.
                grid.performItemClick(grid.getChildAt(i), i, i);
            }
        }
        return follow(nextStarted(addCredits).intent);
    }

    private static void enterPin(Activity screen, String pin) {
        ((EditText) screen.findViewById(R.id.codeView)).setText(pin);
        screen.findViewById(R.id.redeem).performClick();
    }

    /** Does the tap and gives the dialog that answers it. */
    private static AlertDialog dialogAfter(Runnable tap) {
        // The dialog shown before the tap is kept, so the wait ends only once a different dialog
        // has become the latest.
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tap.run();
        assertTrue(waitFor(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != before));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The "credits not sent" answer, with its try-again button, rather than "credits sent". */
    private static boolean unpaid(AlertDialog dialog) {
        assertNotNull(dialog);
        return dialog.findViewById(R.id.tryAgain) != null;
    }

    private static String loadedUrl(Activity page) {
        // The test fails unless the page is FNPaymentActivity. The URL its WebView last loaded is
        // returned.
        assertEquals(FNPaymentActivity.class, page.getClass());
        return shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The customer's setting as the backend stand-in keeps it. */
    private static String setting(String key) {
        // The login is read at call time, so the setting follows whichever customer the sign-up
        // produced.
        return BackendServer.getCustomerSetting(Const.getLogin(), key);
    }
}
