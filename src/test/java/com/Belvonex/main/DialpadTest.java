package com.Belvonex.main;

import android.view.View;
import android.widget.TextView;

import com.Belvonex.main.activities.FNTabActivity;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static com.Belvonex.main.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The dialpad on the recent tab: a typed number is priced by GET_RATE and the call button opens
 * the call modes popup with that rate; the callback button there asks the backend to call back.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DialpadTest extends AppCase {

    /** A UK mobile number: rates.json prices prefix 447 at 0.05 local, 0 internet, 0.07 callback. */
    private static final String NUMBER = "+447911123456";

    @Before
    public void setUp() throws Exception {
        AppDriver.startDevice("Ann Lee", "+14155550199");
    }

    @Test
    public void dialledNumberShowsItsRateInTheCallModes() throws Exception {
        FNTabActivity tabs = AppDriver.startSignedUp();
        View popup = AppDriver.dialAndCall(tabs, NUMBER);
        // The dialled digits come back with the country code split off and grouped.
        assertEquals("+44-7911 123456", text(popup, R.id.contactPhone));
        assertEquals("0.05 $", text(popup, R.id.localCallRate));
        // An internet rate of 0 shows as the free string, not "0.00 $".
        assertEquals(tabs.getString(R.string.free), text(popup, R.id.inetCallRate));
        assertEquals("0.07 $", text(popup, R.id.backCallRate));
    }

    @Test
    public void callbackAsksTheBackendAndSaysItWillCallBack() throws Exception {
        FNTabActivity tabs = AppDriver.startSignedUp();
        View popup = AppDriver.dialAndCall(tabs, NUMBER);
        popup.findViewById(R.id.backCallBtn).performClick();
        // The callback request is sent in the background, so wait for it before checking.
        assertTrue(waitFor(10000, () -> !backend.BackendServer.callbacks().isEmpty()));
        List<Map<String, String>> callbacks = backend.BackendServer.callbacks();
        assertEquals(1, callbacks.size());
        assertEquals("14155550123", callbacks.get(0).get("login"));
        // The destination is the dialled number without its "+".
        assertEquals("447911123456", callbacks.get(0).get("destination"));
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.cbOverlay).getVisibility());
        assertTrue(AppDriver.visibleTexts(tabs).contains(
                tabs.getString(R.string.will_call_you_back, Const.appName)));
    }

    /** After the session ends, the lookup signs in again and is answered once, with no error shown. */
    @Test
    public void afterTheSessionEndedTheRateShowsWithNoError() throws Exception {
        FNTabActivity tabs = AppDriver.startSignedUp();
        // With its session gone, the rate lookup has to sign in again first. The wait allows for
        // that extra round trip.
        backend.BackendServer.endSessions();
        View popup = AppDriver.dialAndCall(tabs, NUMBER);
        assertTrue(waitFor(10000, () -> "0.05 $".equals(text(popup, R.id.localCallRate))));
        // No toast at all means the failed first request was not shown to the user.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** A number whose rate request fails shows no rate, not the last number's; an Italian number keeps its 0. */
    @Test
    public void failedRateIsNotTheLastOneAndAnItalianNumberFindsItsContact() throws Exception {
        // The contact is added before the app starts, so it is in the contact list the app reads.
        DeviceContacts.add(RuntimeEnvironment.getApplication(), "Marco Rossi", "+390669821234");
        FNTabActivity tabs = AppDriver.startSignedUp();
        assertEquals("0.05 $", text(AppDriver.dialAndCall(tabs, NUMBER), R.id.localCallRate));
        backend.BackendServer.failNext("getRateByNumber");
        // failNext makes only the next getRateByNumber fail. An empty rate shows that the popup
        // did not keep the UK 0.05.
        assertEquals("", text(AppDriver.dialAndCall(tabs, "+14155550188"), R.id.localCallRate));
        // The name shows only if the 0 after 39 survives, since the phone lookup matches data1
        // exactly.
        assertEquals("Marco Rossi", text(AppDriver.dialAndCall(tabs, "+390669821234"), R.id.contactName));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
