/*
 * Drives the services and account tabs end to end under Robolectric, with BackendServer standing
 * as the server. Each test signs up, seeds balances, saved cards, extra customers or one-off
 * failures on the server, taps through the screens, and checks both what the dialogs and lists
 * show and the balance the server ends with. The methods share one process, so later ones read
 * what earlier ones left: job 20's lists hold job 19's top-ups, and job 21's second purchase finds
 * the first in My numbers. The helpers below wrap their waits in assertTrue(waitFor(10000, ...)),
 * so a screen that never reaches the expected state fails at that step instead of hanging.
 */
package com.Belvonex.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.ColorFilter;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.Belvonex.main.activities.FNTabActivity;
import com.Belvonex.main.activities.SelectUserForPayment;
import com.Belvonex.main.activities.services.BuyCardActivity;
import com.Belvonex.main.activities.services.BuyNumberActivity;
import com.Belvonex.main.activities.services.BuyPremNumbersActivity;
import com.Belvonex.main.activities.services.TransferBalance;
import com.Belvonex.main.model.Payment;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;

import static com.Belvonex.main.AppDriver.follow;
import static com.Belvonex.main.AppDriver.nextStarted;
import static com.Belvonex.main.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The services tab: an international mobile top-up paid with the balance (job 19) and the recent
 * top-ups (job 20), buying and cancelling a number (job 21) and a premium number (job 22), and a
 * gift card (job 23), a balance transfer from the account tab (job 24), and the grid with a service
 * off, for a customer who signs up and lands on the tab screen (IM on). The methods run in name
 * order as the same customer; each sets the balance it pays from.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServicesTest extends AppCase {

    /**
     * Zero-based positions in the TabLayout: 3 is the fourth tab, 4 the fifth.
     */
    private static final int SERVICES_TAB = 3;
    private static final int ACCOUNT_TAB = 4;
    /** A Mexican mobile: catalogue.json offers Azteca Movil, 100 MXN for 6.00 USD preselected, no fee. */
    private static final String MEXICO = "525512345678";
    /** A British mobile: its top-ups are domestic, so each gives a PIN. */
    private static final String BRITAIN = "447700900123";

    /**
     * Runs before every method, so the device's contacts are the same four each time even though
     * the server state carries over between methods.
     */
    @Before
    public void setUp() throws Exception {
        // Name and number pairs. Rosa Diaz sits at MEXICO and Sam Hale at BRITAIN, so their
        // top-ups are listed under a name. Luis Ortiz is the contact that job 24 picks and then
        // removes.
        AppDriver.startDevice("Ann Lee", "+14155550199", "Rosa Diaz", "+" + MEXICO, "Luis Ortiz", "+14155550166", "Sam Hale", "+" + BRITAIN);
    }

    @Test
    public void job19_topUpAMobileAbroadWithTheBalance() throws Exception {
        // Each method signs up again. The customer and the server keep the state from earlier
        // methods.
        final FNTabActivity tabs = AppDriver.startSignedUp();
        String login = Const.getLogin();
        BackendServer.setBalance(login, 10);
        // openTopup opens the top-up view only after the grid holds exactly four services.
        final View topup = openTopup(tabs);

        EditText number = topup.findViewById(R.id.search);
        number.setText(MEXICO);
        // The number is only looked up on the IME "done" action; setText alone does not load the
        // networks.
        number.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(waitFor(10000, () -> topup.findViewById(R.id.networksContainer).isShown()));
        // The amount shown is the preselected ticket for Mexico; min and max are the limits of the
        // bar that choosing the network fills.
        assertEquals("100", text(topup, R.id.amount));
        assertEquals("MXN 50", text(topup, R.id.min));
        assertEquals("MXN 200", text(topup, R.id.max));

        // Send -> the summary with the payment methods from LOAD_CARDS, the balance first.
        topup.findViewById(R.id.sendCredits).performClick();
        // Waits for the summary dialog, which is the one that holds a payment-method spinner. The
        // spinner is filled from the cards request, so it only shows once that call has returned.
        AlertDialog summary = dialogWith(R.id.paymentMethod);
        assertEquals(MEXICO, text(summary, R.id.number));
        assertEquals("100 MXN", text(summary, R.id.receive));
        assertEquals("6.00 USD", text(summary, R.id.amount));
        Spinner methods = summary.findViewById(R.id.paymentMethod);
        assertEquals(tabs.getString(R.string.balance), methods.getSelectedItem());
        summary.findViewById(R.id.send).performClick();

        assertTrue(waitFor(10000, () -> shows(ShadowAlertDialog.getLatestAlertDialog(), tabs.getString(R.string.acc_credits_sent))));
        // 10 minus the 6.00 USD on the summary, with no fee, leaves 4.0 on the server.
        assertEquals(4.0, BackendServer.getBalance(login), 0.001);
    }

    @Test
    public void job19_laterTopUpsPayTheTicketOnScreen() throws Exception {
        // Mexico leaves the amount bar at ticket 1; the United States preselects ticket 1 as well
        // (20 USD, fee 1.00), Germany ticket 0 (15 EUR, fee 2.5%). None is a device contact.
        FNTabActivity tabs = AppDriver.startSignedUp();
        String login = Const.getLogin();
        // 50 covers the three payments below, which total 6 + 21 + 16.91 = 43.91.
        BackendServer.setBalance(login, 50);
        View topup = openTopup(tabs);
        assertEquals("100 MXN", topUp(tabs, topup, "525598765432"));
        assertEquals("20 USD", topUp(tabs, topup, "12125550147"));
        assertEquals("15 EUR", topUp(tabs, topup, "4915112345678"));
        // 21 is the 20 USD ticket plus its 1.00 fee, and 16.91 is what the 15 EUR ticket with its
        // 2.5% fee costs in USD. 50 minus these leaves 6.09.
        assertEquals(50 - 6 - 21 - 16.91, BackendServer.getBalance(login), 0.001);
    }

    @Test
    public void job19_aFailedCardsRequestOrCardPaymentShowsTheFailure() throws Exception {
        FNTabActivity tabs = AppDriver.startSignedUp();
        // Gives the customer a saved card that ends in 4242, so the payment-method spinner has an
        // entry after the balance.
        BackendServer.addCard(Const.getLogin(), "4242");
        final View topup = openTopup(tabs);
        EditText number = topup.findViewById(R.id.search);
        number.setText(MEXICO);
        number.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(waitFor(10000, () -> topup.findViewById(R.id.networksContainer).isShown()));
        // Only the next getCustomerCreditCards call fails, so the first Send gets the failure
        // dialog and the second Send loads the card.
        BackendServer.failNext("getCustomerCreditCards");
        topup.findViewById(R.id.sendCredits).performClick();
        // The failure dialog is recognised by its tryAgain view. It is dismissed so the next
        // summary becomes the latest showing dialog.
        dialogWith(R.id.tryAgain).dismiss();

        // The saved card, paid on the native screen (service 4's repeatPaymentNativeScreen).
        topup.findViewById(R.id.sendCredits).performClick();
        AlertDialog summary = dialogWith(R.id.paymentMethod);
        // select requires the match to sit above position 0, and the card follows the balance.
        select(summary.findViewById(R.id.paymentMethod), "4242");
        // Set after the summary has loaded, so only the payment with the saved card fails.
        BackendServer.failNext("makeInternationalTopupWithExistingCard");
        summary.findViewById(R.id.send).performClick();
        // Passes once a dialog with tryAgain shows. Nothing else is checked.
        dialogWith(R.id.tryAgain);
    }

    /**
     * Runs after the job19_ methods in name order. Of the numbers they topped up, only MEXICO is
     * one of the device contacts from setUp, and the list must hold exactly one row.
     */
    @Test
    public void job20_recentTopUpsShowThatTopUp() throws Exception {
        // The top-up of job 19, to a number that is a device contact.
        FNTabActivity tabs = AppDriver.startSignedUp();
        View topup = openTopup(tabs);
        topup.findViewById(R.id.recentTopupBtn).performClick();
        // listIn waits until the adapter and the laid-out children both count exactly 1.
        ListView recent = listIn(topup, R.id.recentList, 1);
        View row = recent.getChildAt(0);
        assertEquals("Rosa Diaz", text(row, R.id.contactName));
        assertEquals("100", text(row, R.id.amount));
        assertEquals("Azteca Movil", text(row, R.id.network));
    }

    @Test
    public void job20_rowsOfTopUpsWithoutAPinShowNone() throws Exception {
        // Newest first: six to Sam Hale, with PINs, then job 19's to Rosa Diaz, without one.
        FNTabActivity tabs = AppDriver.startSignedUp();
        // 100 pays for six British top-ups. Their price is not checked here.
        BackendServer.setBalance(Const.getLogin(), 100);
        View topup = openTopup(tabs);
        for (int i = 0; i < 6; i++) {
            // topUp dismisses each result, here the PIN dialog of a domestic top-up, before the
            // next round.
            topUp(tabs, topup, BRITAIN);
        }
        topup.findViewById(R.id.recentTopupBtn).performClick();
        // Waits on the adapter's count of 7, not on the children, because the rows do not all fit
        // on the screen at once.
        assertTrue(waitFor(10000, () -> {
            ListView list = topup.findViewById(R.id.recentList);
            return list != null && list.isShown() && list.getAdapter() != null && list.getAdapter().getCount() == 7;
        }));
        ListView recent = topup.findViewById(R.id.recentList);
        // More than a screenful: scrolling down gives Rosa's row a row that showed a PIN.
        assertTrue(recent.getChildCount() < 7);
        // Scrolls by half a list height at a time until row 6, the seventh and oldest, is laid
        // out. It stops after 7 steps either way.
        for (int i = 0; i < 7 && recent.getLastVisiblePosition() < 6; i++) {
            recent.scrollListBy(recent.getHeight() / 2);
        }
        View last = recent.getChildAt(recent.getChildCount() - 1);
        assertEquals("Rosa Diaz", text(last, R.id.contactName));
        // The recycled row must come back with an empty PIN field. If a PIN were left over from an
        // earlier row, this would fail.
        assertEquals("", text(last, R.id.pin));
    }

    @Test
    public void job21_buyANumberSeeItInMyNumbersAndCancelIt() throws Exception {
        FNTabActivity tabs = AppDriver.startSignedUp();
        String login = Const.getLogin();
        BackendServer.setBalance(login, 10);
        // Tile 1 of the full four-tile grid opens BuyNumberActivity.
        Activity numbers = openService(tabs, 1, BuyNumberActivity.class, 4);

        // United Kingdom, local: one number at 2.50 a month.
        ListView offers = chooseCountryAndType(numbers, "United Kingdom", "local", 1);
        assertEquals("442079460701", text(offers.getChildAt(0), R.id.number));
        offers.getChildAt(0).findViewById(R.id.getBtn).performClick();
        AlertDialog confirm = dialogWith(R.id.send);
        assertEquals("442079460701", text(confirm, R.id.number));
        assertEquals("2.50 USD", text(confirm, R.id.amount));
        confirm.findViewById(R.id.send).performClick();
        assertTrue(waitFor(10000, () -> shows(ShadowAlertDialog.getLatestAlertDialog(), numbers.getString(R.string.acc_number_bought))));
        // 10 minus 2.50 leaves 7.5.
        assertEquals(7.5, BackendServer.getBalance(login), 0.001);

        // My numbers lists it as active; a tap asks to cancel it, OK cancels it.
        numbers.findViewById(R.id.recentTopupBtn).performClick();
        // My numbers is searched from the decor view, since its list is not under the offers list.
        final ListView mine = listIn(numbers.getWindow().getDecorView(), R.id.numbersList, 1);
        assertEquals("442079460701", text(mine.getChildAt(0), R.id.message));
        assertEquals(numbers.getString(R.string.statusActive), text(mine.getChildAt(0), R.id.active));
        // A tap on row 0 raises the cancel question. Its positive button confirms the cancel, and
        // the row's status then changes to inactive without reopening the list.
        mine.performItemClick(mine.getChildAt(0), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(10000, () -> numbers.getString(R.string.statusInactive).equals(text(mine.getChildAt(0), R.id.active))));
    }

    @Test
    public void job21_aServerErrorOnBuyingANumberShowsTheErrorMessage() throws Exception {
        // No balance is set here. The purchase fails on the server before any payment.
        Activity numbers = openService(AppDriver.startSignedUp(), 1, BuyNumberActivity.class, 4);
        ListView offers = chooseCountryAndType(numbers, "United States", "mobile", 1);
        offers.getChildAt(0).findViewById(R.id.getBtn).performClick();
        // Armed after the offer is tapped but before Send, so only the buyNumber call fails.
        BackendServer.failNext("buyNumber");
        dialogWith(R.id.send).findViewById(R.id.send).performClick();
        // The purchase's own message, with its "try again".
        dialogWith(R.id.tryAgain);
    }

    @Test
    public void job21_onlyWhatANumberOffersShowsGreen() throws Exception {
        FNTabActivity tabs = AppDriver.startSignedUp();
        BackendServer.setBalance(Const.getLogin(), 10);
        final Activity numbers = openService(tabs, 1, BuyNumberActivity.class, 4);
        // United States, local: 15550107001 without SMS, then 15550107002 with it.
        ListView offers = chooseCountryAndType(numbers, "United States", "local", 2);
        // A null colour filter means the SMS icon has no tint, which is the case for a number
        // without SMS.
        assertNull(smsTint(offers, "15550107001"));
        // Row 1 is 15550107002, the offer with SMS.
        offers.getChildAt(1).findViewById(R.id.getBtn).performClick();
        dialogWith(R.id.send).findViewById(R.id.send).performClick();
        assertTrue(waitFor(10000, () -> shows(ShadowAlertDialog.getLatestAlertDialog(), numbers.getString(R.string.acc_number_bought))));

        // My numbers: this one and job 21's from the United Kingdom, without SMS.
        numbers.findViewById(R.id.recentTopupBtn).performClick();
        // The United Kingdom number bought by the earlier job21_ method is still listed after its
        // cancel, which makes two rows.
        assertNull(smsTint(listIn(numbers.getWindow().getDecorView(), R.id.numbersList, 2), "442079460701"));
    }

    @Test
    public void job22_buyAPremiumNumber() throws Exception {
        FNTabActivity tabs = AppDriver.startSignedUp();
        String login = Const.getLogin();
        BackendServer.setBalance(login, 10);
        // Tile 3 of the four opens the premium numbers.
        Activity premium = openService(tabs, 3, BuyPremNumbersActivity.class, 4);
        ListView offers = chooseCountryAndType(premium, "United Kingdom", "premium", 1);
        offers.getChildAt(0).findViewById(R.id.getBtn).performClick();
        AlertDialog confirm = dialogWith(R.id.send);
        assertEquals("449098790701", text(confirm, R.id.number));
        confirm.findViewById(R.id.send).performClick();
        // The exact comparison works because 10 − 8 gives 2.0 exactly in a double, so the premium
        // number costs 8.00.
        assertTrue(waitFor(10000, () -> BackendServer.getBalance(login) == 2.0));

        premium.findViewById(R.id.recentTopupBtn).performClick();
        ListView mine = listIn(premium.getWindow().getDecorView(), R.id.numbersList, 1);
        // The row is matched by any shown text, not by a view id.
        assertTrue(texts(mine.getChildAt(0)).contains("449098790701"));
    }

    @Test
    public void job23_buyAGiftCardAndSeeItInMyCards() throws Exception {
        final FNTabActivity tabs = AppDriver.startSignedUp();
        String login = Const.getLogin();
        BackendServer.setBalance(login, 30);
        final Activity cards = openService(tabs, 2, BuyCardActivity.class, 4);

        // United Kingdom: High Street, 20 GBP for 26.00 USD preselected, no fee.
        Spinner countries = cards.findViewById(R.id.countrySpinner);
        // More than one entry means the countries have loaded.
        assertTrue(waitFor(10000, () -> countries.getAdapter() != null && countries.getAdapter().getCount() > 1));
        select(countries, "United Kingdom");
        assertTrue(waitFor(10000, () -> cards.findViewById(R.id.networksContainer).isShown()));
        assertEquals("20", text(cards.getWindow().getDecorView(), R.id.amount));
        // getCard and then getBtn lead to the confirm dialog. Only the dialog's contents are
        // checked.
        cards.findViewById(R.id.getCard).performClick();
        cards.findViewById(R.id.getBtn).performClick();
        AlertDialog confirm = dialogWith(R.id.send);
        assertEquals("High Street", text(confirm, R.id.number));
        assertEquals("20 GBP", text(confirm, R.id.receive));
        assertEquals("26.00 USD", text(confirm, R.id.amount));
        confirm.findViewById(R.id.send).performClick();

        // The purchase ends on a dialog with the card's PIN, not on a plain success message.
        assertTrue(waitFor(10000, () -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.pinNumber) != null));
        String pin = text(ShadowAlertDialog.getLatestAlertDialog(), R.id.pinNumber);
        assertTrue(pin.length() > 0);
        // 30 minus 26.00 leaves 4.0.
        assertEquals(4.0, BackendServer.getBalance(login), 0.001);

        cards.findViewById(R.id.recentTopupBtn).performClick();
        ListView recent = listIn(cards.getWindow().getDecorView(), R.id.recentList, 1);
        List<String> row = texts(recent.getChildAt(0));
        assertTrue(row.toString(), row.contains("High Street"));
        // The recent row shows the same PIN as the purchase dialog, with a "PIN: " prefix.
        assertTrue(row.toString(), row.contains("PIN: " + pin));
    }

    @Test
    public void job24_aTransferToAnotherCustomerThenItsHistory() throws Exception {
        FNTabActivity tabs = AppDriver.startSignedUp();
        String login = Const.getLogin();
        BackendServer.setBalance(login, 10);
        String friend = "14155550142";
        // The recipient must exist on the server to receive the transfer.
        BackendServer.addCustomer(friend);
        // openTransfer waits for "10.00" on the add-credits screen, which is why the balance is
        // set to 10 just above.
        final Activity transfer = openTransfer(tabs);
        View screen = transfer.getWindow().getDecorView();
        transfer.findViewById(R.id.recentTopupBtn).performClick();
        // Before any transfer, the history list shows with zero rows. topupBtn then goes back to
        // the form, which is ready once its confirm button exists.
        listIn(screen, R.id.numbersList, 0);
        transfer.findViewById(R.id.topupBtn).performClick();
        assertTrue(waitFor(10000, () -> transfer.findViewById(R.id.confirm) != null));

        // The recipient typed in the picker; 0.50 a step: the fourth step of the bar sends 2.00.
        transfer.findViewById(R.id.confirm).performClick();
        // The recipient picker is started for a result. It is launched by hand with that intent,
        // and its result is fed back to the transfer screen.
        ShadowActivity.IntentForResult request = nextStarted(transfer);
        Activity picker = AppDriver.launch(SelectUserForPayment.class, request.intent);
        ((EditText) picker.findViewById(R.id.search)).setText(friend);
        picker.findViewById(R.id.confirm).performClick();
        AppDriver.deliverResult(transfer, request, picker);
        ((SeekBar) transfer.findViewById(R.id.toTransfer)).setProgress(3);
        assertEquals("8.00", text(screen, R.id.currentBalance));
        transfer.findViewById(R.id.redeem).performClick();
        AlertDialog confirm = dialogWith(R.id.send);
        assertEquals(friend, text(confirm, R.id.number));
        assertEquals("2.00 USD", text(confirm, R.id.amount));
        confirm.findViewById(R.id.send).performClick();
        // Waits on the recipient's balance first, since the sender's balance is checked only after
        // the transfer has landed.
        assertTrue(waitFor(10000, () -> BackendServer.getBalance(friend) == 2.0));
        assertEquals(8.0, BackendServer.getBalance(login), 0.001);
        // The screen takes the sent amount off: the bar now ends at what is left.
        assertTrue(waitFor(10000, () -> "8.00".equals(text(screen, R.id.maxValue))));

        transfer.findViewById(R.id.recentTopupBtn).performClick();
        // After one transfer, the history holds one row with both the recipient and the amount.
        ListView history = listIn(screen, R.id.numbersList, 1);
        assertTrue(texts(history.getChildAt(0)).containsAll(Arrays.asList(friend, "2.00 USD")));
    }

    @Test
    public void job24_removedContactThenATypedNumberPaysThatNumber() throws Exception {
        FNTabActivity tabs = AppDriver.startSignedUp();
        BackendServer.setBalance(Const.getLogin(), 10);
        String luis = "14155550166";
        String typed = "14155550177";
        BackendServer.addCustomer(luis);
        BackendServer.addCustomer(typed);
        Activity transfer = openTransfer(tabs);
        EditText search = transfer.findViewById(R.id.search);
        search.setText(luis);
        // The IME action looks up Luis, and the screen shows his contact name.
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Luis Ortiz", text(transfer.getWindow().getDecorView(), R.id.contactName));
        // After remove, the typed text is used without an IME action. The payment must go to that
        // number and not to Luis.
        transfer.findViewById(R.id.remove).performClick();
        search.setText(typed);
        transfer.findViewById(R.id.redeem).performClick();
        AlertDialog confirm = dialogWith(R.id.send);
        assertEquals(typed, text(confirm, R.id.number));
        confirm.findViewById(R.id.send).performClick();
        // The bar is left where it opened, so the typed number receives 5.0. The check that Luis
        // received nothing comes after.
        assertTrue(waitFor(10000, () -> BackendServer.getBalance(typed) == 5.0));
        assertEquals(0.0, BackendServer.getBalance(luis), 0.001);
    }

    @Test
    public void servicesGridWithNumbersInactiveOpensEachTilesOwnService() throws Exception {
        // Turns service setting "6" off on the server before sign-up, so the grid loads with three
        // tiles.
        BackendServer.setServiceSetting("6", "active", "0");
        // The finally block turns the setting back on even when an assertion fails, so the server
        // does not keep it off afterwards.
        try {
            FNTabActivity tabs = AppDriver.startSignedUp();
            // With three tiles, positions 1 and 2 open the screens that positions 2 and 3 open in
            // the full grid.
            openService(tabs, 1, BuyCardActivity.class, 3);
            openService(tabs, 2, BuyPremNumbersActivity.class, 3);
        } finally {
            BackendServer.setServiceSetting("6", "active", "1");
        }
    }

    /** The services tab and its grid of that many services, once the tab shows it. */
    private static GridView services(final FNTabActivity tabs, int count) {
        ((TabLayout) tabs.findViewById(R.id.tabs)).getTabAt(SERVICES_TAB).select();
        // servicesFragment is null or has no view until the tab has built it, so both are polled.
        assertTrue(waitFor(10000, () -> tabs.servicesFragment != null && tabs.servicesFragment.getView() != null));
        final GridView grid = tabs.servicesFragment.getView().findViewById(R.id.paymentGrid);
        // Fails if the grid never settles on exactly count services, which also checks how many
        // services are active.
        assertTrue(waitFor(10000, () -> grid.getAdapter() != null && grid.getAdapter().getCount() == count));
        return grid;
    }

    /** Taps the top-up (first) service; gives the top-up tab's view once it shows. */
    private static View openTopup(final FNTabActivity tabs) {
        GridView grid = services(tabs, 4);
        // Tile 0 opens the top-up view inside the services tab, not a new activity.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertTrue(waitFor(10000, () -> tabs.paymentTab != null && tabs.paymentTab.getView() != null
                && tabs.paymentTab.getView().isShown()));
        // The top-up view is found under the services fragment's view, not under the payment
        // tab's.
        return tabs.servicesFragment.getView().findViewById(R.id.topupFragContainer);
    }

    /** The account tab's credits box -> add credits -> transfer, for a customer with 10.00. */
    private static Activity openTransfer(FNTabActivity tabs) throws Exception {
        ((TabLayout) tabs.findViewById(R.id.tabs)).getTabAt(ACCOUNT_TAB).select();
        // The credits box starts the add-credits activity, which is followed so it runs.
        tabs.findViewById(R.id.credit_layout).performClick();
        final Activity addCredits = follow(nextStarted(tabs).intent);
        // The callers' 10.00 balance has to show here before the gateways are used.
        assertTrue(waitFor(10000, () -> "10.00".equals(text(addCredits.getWindow().getDecorView(), R.id.amount))));
        GridView gateways = addCredits.findViewById(R.id.paymentGrid);
        for (int i = 0; i < gateways.getAdapter().getCount(); i++) {
            // Every gateway whose slug is transferBalance gets a click, by its position in the
            // grid.
            if ("transferBalance".equals(((Payment) gateways.getAdapter().getItem(i)).getSlug())) {
                gateways.performItemClick(gateways.getChildAt(i), i, i);
            }
        }
        final Activity transfer = follow(nextStarted(addCredits).intent);
        assertEquals(TransferBalance.class, transfer.getClass());
        // Waits for "5.00" on the transfer screen, so callers start on a loaded form.
        assertTrue(waitFor(10000, () -> "5.00".equals(text(transfer.getWindow().getDecorView(), R.id.currentBalance))));
        return transfer;
    }

    /**
     * Tops up the number with the balance, as job 19 does, once its networks show; gives what the
     * summary says it receives. A domestic top-up ends on its PIN.
     */
    private static String topUp(FNTabActivity tabs, final View topup, String destination) {
        EditText number = topup.findViewById(R.id.search);
        number.setText(destination);
        number.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Each round waits for its own network lookup before it sends.
        assertTrue(waitFor(10000, () -> topup.findViewById(R.id.networksContainer).isShown()));
        topup.findViewById(R.id.sendCredits).performClick();
        AlertDialog summary = dialogWith(R.id.paymentMethod);
        // Read before Send, while the summary is still the latest dialog.
        String receive = text(summary, R.id.receive);
        summary.findViewById(R.id.send).performClick();
        // Either result counts: the success message for a top-up abroad, or a PIN dialog for a
        // domestic one.
        assertTrue(waitFor(10000, () -> shows(ShadowAlertDialog.getLatestAlertDialog(), tabs.getString(R.string.acc_credits_sent))
                || ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.pinNumber) != null));
        // Dismissed so the screen is uncovered for the next number, and the next dialogWith waits
        // for a new summary.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        return receive;
    }

    /** Taps a service of the grid of that many that opens its own screen, and follows it. */
    private static Activity openService(FNTabActivity tabs, int position, Class<?> screen, int count) throws Exception {
        GridView grid = services(tabs, count);
        // The item click is given the position as both its position and its id.
        grid.performItemClick(grid.getChildAt(position), position, position);
        // The tile must start an activity, and that activity must be the expected class.
        Activity activity = follow(nextStarted(tabs).intent);
        assertEquals(screen, activity.getClass());
        return activity;
    }

    /** Picks the country and the number type as a user does; gives the list of numbers offered. */
    private static ListView chooseCountryAndType(Activity screen, String country, String type, int offered) {
        final Spinner countries = screen.findViewById(R.id.countrySpinner);
        // Waits for more than one country, which means the spinner has loaded.
        assertTrue(waitFor(10000, () -> countries.getAdapter() != null && countries.getAdapter().getCount() > 1));
        select(countries, country);
        final Spinner types = screen.findViewById(R.id.typeSpinner);
        // The type spinner is shown only once a country is set, and it must hold more than one
        // entry.
        assertTrue(waitFor(10000, () -> types.isShown() && types.getAdapter().getCount() > 1));
        select(types, type);
        return listIn(screen.getWindow().getDecorView(), R.id.numbersList, offered);
    }

    /** Selects the spinner's item with that text and waits until its listener has been told. */
    private static void select(final Spinner spinner, String item) {
        // Stays at -1 when nothing matches. If several items match, the last one wins.
        int position = -1;
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            items.add(spinner.getAdapter().getItem(i).toString());
            if (item.equals(spinner.getAdapter().getItem(i).toString())) {
                position = i;
            }
        }
        // The check is position > 0, so an item at position 0 fails as if absent. The message
        // lists every item so the failure shows what was offered.
        assertTrue(item + " in " + items, position > 0);
        spinner.setSelection(position);
        // Gives the spinner's listener time to run and start its loading.
        AppDriver.settle(300);
    }

    /** The list with that id, once one shows the given number of rows. */
    private static ListView listIn(final View root, final int id, final int rows) {
        assertTrue(waitFor(10000, () -> {
            ListView list = root.findViewById(id);
            // Needs both counts to equal rows, so every row is laid out as a child and can be read
            // with getChildAt.
            return list.isShown() && list.getAdapter().getCount() == rows && list.getChildCount() == rows;
        }));
        return root.findViewById(id);
    }

    /** The colour filter on the SMS icon of the list's row for that number. */
    private static ColorFilter smsTint(ListView list, String number) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(number)) {
                // Returns the filter of the first row whose shown texts contain the number.
                return ((ImageView) list.getChildAt(i).findViewById(R.id.typeSms)).getDrawable().getColorFilter();
            }
        }
        // A number with no row fails the test here instead of returning null, which would pass
        // assertNull.
        throw new AssertionError(number + " not listed");
    }

    /** The latest dialog, once one that holds the view shows. */
    private static AlertDialog dialogWith(final int id) {
        // Requires the latest dialog to be showing and to contain the view, so a dismissed or
        // older dialog does not count.
        assertTrue(waitFor(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(id) != null));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static boolean shows(AlertDialog dialog, String text) {
        // Compares whole trimmed texts, so a partial match does not count.
        return dialog != null && dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text);
    }

    private static String text(View parent, int id) {
        // A missing view fails with a NullPointerException, not an assertion.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Only shown TextViews count, and their text is trimmed. Hidden ones add nothing.
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString().trim());
        }
        // Goes depth-first in child order, so the texts come in layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
