package com.Belvonex.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Belvonex.main.activities.FNTabActivity;
import com.Belvonex.main.model.ContactItem;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import io.realm.Realm;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static com.Belvonex.main.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The contacts tab (job 6), the recent calls (job 7) and a local call through the number that
 * GET_DSD gives (job 9), for a US customer (+1) with a US and a UK contact on the device.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsTest extends AppCase {

    /** A UK mobile: rates.json prices prefix 447, so it has local, internet and callback rates. */
    private static final String UK = "+447911123456";

    /**
     * Each test starts from a US contact (Ann, +1 like the customer) and a UK contact (Bob).
     */
    @Before
    public void setUp() throws Exception {
        AppDriver.startDevice("Ann Lee", "+14155550199", "Bob Smith", UK);
    }

    @Test
    public void job6ContactsFilterSearchInfoAndCallModes() throws Exception {
        final FNTabActivity tabs = AppDriver.startSignedUp();
        View contacts = contactsTab(tabs);
        final ListView list = contacts.findViewById(R.id.contact_list);

        // International is the first choice; Local holds the +1 contacts, All both.
        assertEquals(Arrays.asList("Bob Smith"), names(list));
        contacts.findViewById(R.id.allContacts).performClick();
        assertTrue(names(list).containsAll(Arrays.asList("Ann Lee", "Bob Smith")));
        contacts.findViewById(R.id.localContacts).performClick();
        assertTrue(names(list).contains("Ann Lee"));
        assertFalse(names(list).contains("Bob Smith"));

        // Search by name, on all contacts.
        contacts.findViewById(R.id.allContacts).performClick();
        contacts.findViewById(R.id.searchBtn).performClick();
        EditText search = contacts.findViewById(R.id.search_edit);
        // The search field gets a touch first, as the user's tap would give it, before the text is
        // typed.
        search.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        search.setText("ann");
        // The filter may apply later, so the adapter is polled until only the match remains.
        assertTrue(waitFor(10000, () -> names(list).equals(Arrays.asList("Ann Lee"))));

        // The match is highlighted in the row.
        assertTrue(waitFor(10000, () -> list.getChildCount() == 1));
        Spanned name = (Spanned) ((TextView) list.getChildAt(0).findViewById(R.id.contactName)).getText();
        BackgroundColorSpan[] marks = name.getSpans(0, name.length(), BackgroundColorSpan.class);
        // "ann" matches case-insensitively, and exactly one highlight must cover "Ann" in "Ann
        // Lee".
        assertEquals(1, marks.length);
        assertEquals("Ann", name.subSequence(name.getSpanStart(marks[0]), name.getSpanEnd(marks[0])).toString());

        // The info button shows the contact's details over the tabs.
        list.getChildAt(0).findViewById(R.id.contactInfo).performClick();
        View info = tabs.getSupportFragmentManager().findFragmentById(R.id.contactInfo).getView();
        assertTrue(info.isShown());
        assertEquals("Ann Lee", text(info, R.id.contactDetailName));
        assertEquals("+1-415-555-0199", text(info, R.id.contactDetailPhone));
        info.findViewById(R.id.contactDetailBack).performClick();
        assertFalse(info.isShown());

        // A tap on the row opens the call modes for it; a local number has no local-call button.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        final View popup = tabs.findViewById(R.id.popupContainer);
        assertTrue(waitFor(10000, () -> popup.getVisibility() == View.VISIBLE));
        assertEquals("Ann Lee", text(popup, R.id.contactName));
        // Ann shares the customer's +1 code, so she gets no local-call button.
        assertEquals(View.GONE, popup.findViewById(R.id.localCallBtn).getVisibility());
    }

    /** The tab screen opened again in the same process links the kept contacts tab; a row slid open slides back. */
    @Test
    public void job6ContactsTabAfterARestartSlidRowClosesAgain() throws Exception {
        final FNTabActivity tabs = AppDriver.startSignedUp();
        View contacts = contactsTab(tabs);
        contacts.findViewById(R.id.cancel_btn).performClick();
        contacts.findViewById(R.id.allContacts).performClick();
        final ListView list = contacts.findViewById(R.id.contact_list);
        // All contacts with no search gives two rows: Ann and Bob.
        assertTrue(waitFor(10000, () -> list.getChildCount() == 2));

        // A tap on the photo of the second row slides it open; it slides back by itself.
        View row = list.getChildAt(1).findViewById(R.id.itemContainer);
        list.getChildAt(1).findViewById(R.id.localCallImg).performClick();
        // Half a second after the tap, the row is shifted by the shift dimension; about 4 s after
        // the tap it is back at 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(tabs.getResources().getDimensionPixelSize(R.dimen.shift), row.getPaddingLeft());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(0, row.getPaddingLeft());
    }

    /** A slid row of a country whose time zone is not known (Ascension, AC) shows no local time. */
    @Test
    public void job6SlidRowOfACountryWithNoKnownZoneHasNoLocalTime() throws Exception {
        // The contact is added before sign-in so that it is in the list.
        DeviceContacts.add(RuntimeEnvironment.getApplication(), "Free Line", "+24762889");
        final FNTabActivity tabs = AppDriver.startSignedUp();
        View contacts = contactsTab(tabs);
        contacts.findViewById(R.id.cancel_btn).performClick();
        contacts.findViewById(R.id.allContacts).performClick();
        final ListView list = contacts.findViewById(R.id.contact_list);
        assertTrue(waitFor(10000, () -> list.getChildCount() == 3));
        // The row is picked by its adapter position. This only works while all three rows are on
        // screen from position 0.
        View row = list.getChildAt(names(list).indexOf("Free Line"));
        row.findViewById(R.id.localCallImg).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("", text(row, R.id.localTime));
    }

    /** The app's own device contact holds the callback number: made once, its number follows the settings. */
    @Test
    public void job6TheAppContactIsKeptOnceWithTheCallbackNumber() throws Exception {
        AppDriver.startSignedUp();
        // Exactly one number must be kept: the setting's digits with a leading +, e.g. 15550100999
        // gives +15550100999.
        assertTrue(waitFor(10000, () -> appContactNumbers().equals(Arrays.asList("+15550100999"))));
        backend.BackendServer.setGeneralSetting("callbackNumber", "15550100998");
        AppDriver.closeAll();
        AppDriver.startSignedUp();
        assertTrue(waitFor(10000, () -> appContactNumbers().equals(Arrays.asList("+15550100998"))));
        // The first value is put back, since the first check expects it after a fresh start.
        backend.BackendServer.setGeneralSetting("callbackNumber", "15550100999");
    }

    @Test
    public void job7RecentCallListedRedialledAndCleared() throws Exception {
        // Calls from earlier days: yesterday, and a year ago on this day and the day before.
        oldCall("+14155550101", 0, 1);
        // The list shows the newest first: the callback, then yesterday, then a year ago, then a
        // year and a day ago.
        Calendar yearAgo = oldCall("+14155550102", 1, 0);
        Calendar yearAndDayAgo = oldCall("+14155550103", 1, 1);
        final FNTabActivity tabs = AppDriver.startSignedUp();
        View popup = AppDriver.dialAndCall(tabs, UK);
        // The typed number is the UK contact's.
        assertEquals("Bob Smith", text(popup, R.id.contactName));
        popup.findViewById(R.id.backCallBtn).performClick();
        View recent = tabs.recentFragment.getView();
        final ListView list = recent.findViewById(R.id.contactsList);
        // Four entries means the callback just made plus the three stored calls.
        assertTrue(waitFor(10000, () -> list.getAdapter().getCount() == 4 && list.getChildCount() > 0));

        // Older calls are dated by the calendar: "Yesterday", then the date.
        assertEquals(tabs.getString(R.string.yesterday), text(list.getAdapter().getView(1, null, list), R.id.contactDate));
        assertEquals(DateFormat.format("MMM dd", yearAgo).toString(), text(list.getAdapter().getView(2, null, list), R.id.contactDate));
        assertEquals(DateFormat.format("MMM dd", yearAndDayAgo).toString(), text(list.getAdapter().getView(3, null, list), R.id.contactDate));

        // The callback is listed: the contact, an outgoing call's icon and when ("0 min ago").
        View row = list.getChildAt(0);
        // The name carries the count of calls in the entry.
        assertEquals("Bob Smith (1)", text(row, R.id.contactName));
        assertEquals("+44-7911 123456", text(row, R.id.contactPhone));
        assertEquals(R.drawable.out_call, shadowOf(((ImageView) row.findViewById(R.id.callMode)).getDrawable())
                .getCreatedFromResId());
        assertEquals("0 " + tabs.getString(R.string.minAgo), text(row, R.id.contactDate));

        // With the typed number gone and the dialpad closed, the call button re-dials the top entry.
        closeLayers(tabs);
        // A long press clears the whole typed number, not one digit.
        recent.findViewById(R.id.clearPhone).performLongClick();
        // The dialpad was open, so this press closes it.
        recent.findViewById(R.id.showDialpad).performClick();
        assertEquals(View.GONE, recent.findViewById(R.id.dialpad_container).getVisibility());
        // With no number typed, the call button takes the top recent entry.
        recent.findViewById(R.id.call).performClick();
        assertTrue(waitFor(10000, () -> popup.getVisibility() == View.VISIBLE));
        assertEquals("+44-7911 123456", text(popup, R.id.contactPhone));

        // Options -> clear, confirmed, empties the list.
        closeLayers(tabs);
        recent.findViewById(R.id.del_btn).performClick();
        recent.findViewById(R.id.clearRecent).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(tabs.getString(R.string.removeRecent), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(10000, () -> list.getAdapter().getCount() == 0));
    }

    @Test
    public void job9LocalCallDialsTheNumberGivenByGetDsd() throws Exception {
        final FNTabActivity tabs = AppDriver.startSignedUp();
        View popup = AppDriver.dialAndCall(tabs, UK);
        popup.findViewById(R.id.localCallBtn).performClick();
        // A one-element array lets the lambda keep the intent it found.
        final Intent[] call = new Intent[1];
        assertTrue(waitFor(10000, () -> {
            // Taking started activities one by one skips any that are not a call.
            Intent started = shadowOf(tabs).getNextStartedActivity();
            if (started != null && Intent.ACTION_CALL.equals(started.getAction())) {
                call[0] = started;
            }
            return call[0] != null;
        }));
        // A direct number from the US customer's access range (settings.json: dsdPrefix 1555020).
        assertTrue(call[0].getData().toString(), call[0].getData().toString().matches("tel:\\+1555020\\d{4}"));
        assertEquals(View.GONE, tabs.findViewById(R.id.localOverlay).getVisibility());

        // The next local call dials the direct number stored with the recent entry at once, and
        // hides the overlay too.
        AppDriver.dialAndCall(tabs, UK).findViewById(R.id.localCallBtn).performClick();
        // The second local call is started at once, with no wait, and dials the same direct
        // number.
        assertEquals(call[0].getData(), shadowOf(tabs).getNextStartedActivity().getData());
        assertEquals(View.GONE, tabs.findViewById(R.id.localOverlay).getVisibility());
    }

    /** A call stored in the recents some years and days back, as an earlier run of the app left it. */
    private static Calendar oldCall(String phone, int years, int days) {
        Calendar when = Calendar.getInstance();
        when.add(Calendar.YEAR, -years);
        when.add(Calendar.DATE, -days);
        ContactItem call = new ContactItem();
        call.setName(phone);
        call.setPhone(phone);
        call.setCallMode(104);
        call.setIncome(true);
        call.setCallTime(when.getTimeInMillis());
        // The calls are stored before sign-in so the recents list loads them.
        Realm.getDefaultInstance().executeTransaction(realm -> realm.insert(call));
        return when;
    }

    /** Opens the contacts tab (the second with chat off, the third with chat on) and gives its view once linked. */
    private static View contactsTab(final FNTabActivity tabs) {
        TabLayout tabLayout = (TabLayout) tabs.findViewById(R.id.tabs);
        // Five tabs means chat is on, which puts contacts third.
        tabLayout.getTabAt(tabLayout.getTabCount() == 5 ? 2 : 1).select();
        assertTrue(waitFor(10000, () -> tabs.contactsFragment != null && tabs.contactsFragment.getView() != null));
        return tabs.contactsFragment.getView();
    }

    /** Back, as the user presses it, until the callback overlay and the call modes are gone. */
    private static void closeLayers(final FNTabActivity tabs) {
        final View overlay = tabs.findViewById(R.id.cbOverlay);
        final View popup = tabs.findViewById(R.id.popupContainer);
        // Back is pressed at most once per poll until both layers are gone, or the 10 s run out.
        assertTrue(waitFor(10000, () -> {
            if (overlay.getVisibility() == View.VISIBLE || popup.getVisibility() == View.VISIBLE) {
                tabs.onBackPressed();
            }
            return overlay.getVisibility() != View.VISIBLE && popup.getVisibility() != View.VISIBLE;
        }));
    }

    private static List<String> appContactNumbers() {
        List<String> numbers = new ArrayList<>();
        // The cursor is closed by try-with-resources. "data1" holds the number for phone rows of
        // the app's own contact.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{"data1"}, "display_name = ? AND mimetype = ?",
                new String[]{Const.appName, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}, null)) {
            while (c.moveToNext()) {
                numbers.add(c.getString(0));
            }
        }
        return numbers;
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Names are read from the adapter, so rows that are not on screen count too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((ContactItem) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
