package com.Belvonex.main;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.view.View;

import com.Belvonex.main.activities.FNTabActivity;
import com.Belvonex.main.activities.PermissionActivity;
import com.Belvonex.main.frag.permission.Permission1;
import com.Belvonex.main.frag.permission.Permission2;
import com.Belvonex.main.frag.permission.Permission3;
import com.Belvonex.main.frag.permission.Permission4;

import org.junit.Before;
import org.junit.Test;

import static com.Belvonex.main.AppDriver.follow;
import static com.Belvonex.main.AppDriver.nextStarted;
import static com.Belvonex.main.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Permission onboarding (job 4): a new user who has granted nothing signs up by phone and goes
 * through Permission1-4, allowing some and not allowing others, to the tab screen. Each page asks
 * Android as it shows; the test answers those requests as the system dialog would.
 */
public class PermissionsTest extends AppCase {

    @Before
    public void setUp() throws Exception {
        AppDriver.startDevice("Ann Lee", "+14155550199");
    }

    @Test
    public void permissionPagesMoveOnWhenAllowedAndWhenNotAllowed() throws Exception {
        final Activity registration = AppDriver.startToSignUp();
        AppDriver.signInByPhone(registration, "4155550123", false);
        // Signing up starts the next screen asynchronously.
        assertTrue(waitFor(10000, () -> shadowOf(registration).peekNextStartedActivity() != null));
        final PermissionActivity permissions = (PermissionActivity) follow(nextStarted(registration).intent);

        // Contacts: no in the system dialog keeps the page; Allow on the page asks again, and yes
        // grants it and moves on.
        assertTrue(waitFor(5000, () -> page(permissions) instanceof Permission1));
        // This answers the request the page made as it showed. A no keeps Permission1 on screen.
        AppDriver.answerPermissions(permissions, false);
        assertTrue(page(permissions) instanceof Permission1);
        // Allow sends a second request; the yes answers that one.
        page(permissions).getView().findViewById(R.id.Allow).performClick();
        AppDriver.answerPermissions(permissions, true);
        assertTrue(granted(permissions, Manifest.permission.READ_CONTACTS));

        // Calls: no in the system dialog, then Not allow on the page and in the app's dialog.
        assertTrue(waitFor(5000, () -> page(permissions) instanceof Permission2));
        // Calls has no yes at all: notAllow alone has to move the flow to Permission3.
        notAllow(permissions);
        assertFalse(granted(permissions, Manifest.permission.CALL_PHONE));

        // Microphone: yes in the system dialog as the page shows.
        assertTrue(waitFor(5000, () -> page(permissions) instanceof Permission3));
        // No tap is needed: the page asked as it showed, and a yes moves on.
        AppDriver.answerPermissions(permissions, true);
        assertTrue(granted(permissions, Manifest.permission.RECORD_AUDIO));

        // Location, the last page: no in the system dialog, Allow on the page, and no again: on
        // to the tab screen without it.
        assertTrue(waitFor(5000, () -> page(permissions) instanceof Permission4));
        AppDriver.answerPermissions(permissions, false);
        assertTrue(page(permissions) instanceof Permission4);
        page(permissions).getView().findViewById(R.id.Allow).performClick();
        // A second no on the last page still leads on to the tab screen.
        AppDriver.answerPermissions(permissions, false);
        assertFalse(granted(permissions, Manifest.permission.ACCESS_FINE_LOCATION));
        assertTrue(waitFor(10000, () -> shadowOf(permissions).peekNextStartedActivity() != null));
        assertEquals(FNTabActivity.class, follow(nextStarted(permissions).intent).getClass());
    }

    private static Fragment page(Activity permissions) {
        // The current page is whichever fragment fills the container now, so this reads fresh
        // after each move.
        return permissions.getFragmentManager().findFragmentById(R.id.container);
    }

    private static boolean granted(Activity activity, String permission) {
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** No to the system dialog, then Not allow on the page and again in the app's "are you sure" dialog. */
    private static void notAllow(PermissionActivity permissions) {
        AppDriver.answerPermissions(permissions, false);
        page(permissions).getView().findViewById(R.id.notAllow).performClick();
        // dialogBack showing means the app's own confirm dialog is up, so dlgNotAllow can be
        // clicked.
        assertEquals(View.VISIBLE, permissions.findViewById(R.id.dialogBack).getVisibility());
        permissions.dlgNotAllow.performClick();
        // This gives the dialog time to close and the next page time to replace this one.
        AppDriver.settle(300);
    }
}
