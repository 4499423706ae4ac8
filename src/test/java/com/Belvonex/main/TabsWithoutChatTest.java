/*
 * Turns service 5 off in the backend before the device starts, signs up, and checks that there are
 * four tabs and the first page is shown. It then delivers a data push for "myaccount" and sends
 * the content intent of the notification that results. Finally it follows the splash activity this
 * opens to a new FNTabActivity and checks that page 3 is shown. assertOn checks both the pager's
 * current page and the colour filter on that tab's icon.
 */
package com.Belvonex.main;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.Belvonex.main.activities.FNTabActivity;
import com.Belvonex.main.utils.FNskin;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;

import static com.Belvonex.main.AppDriver.follow;
import static com.Belvonex.main.AppDriver.nextStarted;
import static com.Belvonex.main.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tab screen with the chat off (job 5): four tabs, 0 contacts, 1 recent, 2 services,
 * 3 account; a screen push's tap (job 31) opens its tab there too.
 */
public class TabsWithoutChatTest extends AppCase {

    @Test
    public void withoutTheChatTheScreenStartsOnContactsAndAScreenPushOpensTheAccount() throws Exception {
        // This is set before startDevice and startSignedUp, so service 5 is already off when the
        // tab screen is first built.
        BackendServer.setServiceSetting("5", "active", "0");
        AppDriver.startDevice("Ann Lee", "+14155550199");
        FNTabActivity tabs = AppDriver.startSignedUp();
        assertEquals(4, ((TabLayout) tabs.findViewById(R.id.tabs)).getTabCount());
        assertOn(tabs, 0);

        Application app = RuntimeEnvironment.getApplication();
        Map<String, String> push = new HashMap<>();
        push.put("screenID", "myaccount");
        push.put("title", "Credit");
        FirebaseMessagingService.deliver(app, "backend", push, null);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sending the content intent does what a tap on the notification would do.
        shadowOf(notifications).getNotification("fono2", 1001).contentIntent.send();
        // The pending intent starts its activity from the application, so the intent is taken from
        // the application's shadow rather than from an activity's.
        final Activity splash = follow(shadowOf(app).getNextStartedActivity());
        assertTrue(waitFor(10000, () -> shadowOf(splash).peekNextStartedActivity() != null));
        assertOn((FNTabActivity) follow(nextStarted(splash).intent), 3);
    }

    /** The pager shows the page, and its tab has the accent colour. */
    private static void assertOn(FNTabActivity tabs, int page) {
        assertEquals(page, ((ViewPager) tabs.findViewById(R.id.container)).getCurrentItem());
        assertEquals(new PorterDuffColorFilter(FNskin.defaultBGColor, PorterDuff.Mode.SRC_IN),
                ((TabLayout) tabs.findViewById(R.id.tabs)).getTabAt(page).getIcon().getColorFilter());
    }
}
