/*
 * Signs up by phone, walking from the registration screen through the permissions screen to the
 * tab screen, and clears both mobile and Wi-Fi network info before the tab screen is created. It
 * then opens the search on the dialogs list, types a name and checks that no dialog rows come
 * back.
 */
package com.Belvonex.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.Belvonex.main.activities.FNTabActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static com.Belvonex.main.AppDriver.follow;
import static com.Belvonex.main.AppDriver.nextStarted;
import static com.Belvonex.main.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The dialogs list (job 25) set up with no stored chats and no network: it sets itself up once a
 * process, at the first tab screen, so this runs in a process of its own.
 */
public class ChatOfflineTest extends AppCase {

    @Test
    public void job25SearchWithNoStoredChatsOffline() throws Exception {
        AppDriver.startDevice("Ann Lee", "+14155550199");
        AppDriver.grantPermissions();
        final Activity registration = AppDriver.startToSignUp();
        AppDriver.signInByPhone(registration, "4155550123", false);
        // Registration starts the next screen only after the sign-in round trip, so the test polls
        // for it before following the permissions screen.
        assertTrue(waitFor(10000, () -> shadowOf(registration).peekNextStartedActivity() != null));
        final Activity permissions = follow(nextStarted(registration).intent);
        assertTrue(waitFor(10000, () -> shadowOf(permissions).peekNextStartedActivity() != null));
        Intent tabScreen = nextStarted(permissions).intent;
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both network types are cleared before the tab screen is followed, so the dialogs list is
        // set up with no connection at all.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        FNTabActivity tabs = (FNTabActivity) follow(tabScreen);

        View view = tabs.dialogFragment.getView();
        view.findViewById(R.id.searchBtn).performClick();
        ((EditText) view.findViewById(R.id.searchField)).setText("ann");
        // Gives the search text a moment to filter the list before the row count is read.
        AppDriver.settle(300);
        assertEquals(0, ((ListView) view.findViewById(R.id.dialogsList)).getAdapter().getCount());
    }
}
