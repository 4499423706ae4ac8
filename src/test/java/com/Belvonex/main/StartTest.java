/*
 * Drives the start screens through AppDriver. setUp starts the device before every test, and each
 * test opens the sign-up screen. The checks cover the country spinner, the drawn colour of the
 * country selector, and a phone sign-in that moves on through PermissionActivity to FNTabActivity
 * and sets Const.getLogin(). A cancelled sign-in must start nothing. The tests run in name order,
 * and signUpByPhoneReachesTheTabs sorts last of the four, so renaming a test can change which
 * tests run after the customer it leaves behind.
 */
package com.Belvonex.main;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.Spinner;

import com.Belvonex.main.activities.FNTabActivity;
import com.Belvonex.main.activities.PermissionActivity;
import com.Belvonex.main.utils.FNskin;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.annotation.GraphicsMode;

import static com.Belvonex.main.AppDriver.follow;
import static com.Belvonex.main.AppDriver.nextStarted;
import static com.Belvonex.main.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the launcher, sign-up through the sign-in stand-in, and the tab screen. The app's
 * statics live as long as the process, so the sign-up, which leaves a customer behind, runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends AppCase {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test starts from the same device name and number.
        AppDriver.startDevice("Ann Lee", "+14155550199");
    }

    @Test
    public void newUserReachesSignUpWithTheCountries() throws Exception {
        Activity registration = AppDriver.startToSignUp();
        Spinner countries = registration.findViewById(R.id.countriesList);
        assertEquals(Const.countries.size(), countries.getAdapter().getCount());
        // startsWith lets the item show more text after the country's name.
        assertTrue(countries.getAdapter().getItem(0).toString().startsWith(Const.countries.get(0).getName()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void selectedCountryReadsOnItsSelector() throws Exception {
        Activity registration = AppDriver.startToSignUp();
        View selector = registration.findViewById(R.id.countryContainer);
        // The NATIVE graphics mode makes draw() put real pixels into this bitmap; createBitmap
        // throws if the view's width or height is 0.
        Bitmap drawn = Bitmap.createBitmap(selector.getWidth(), selector.getHeight(), Bitmap.Config.ARGB_8888);
        selector.draw(new Canvas(drawn));
        int tint = FNskin.getColor("main", "country-selector-color");
        int tinted = 0;
        int[] pixels = new int[drawn.getWidth() * drawn.getHeight()];
        drawn.getPixels(pixels, 0, drawn.getWidth(), 0, 0, drawn.getWidth(), drawn.getHeight());
        for (int pixel : pixels) {
            // ORing in 0xFF000000 makes the test compare RGB only, and alpha > 0 skips fully clear
            // pixels. With a tint of 0xFF3366CC, the pixel 0x803366CC counts but 0x003366CC does
            // not.
            tinted += (pixel | 0xFF000000) == (tint | 0xFF000000) && Color.alpha(pixel) > 0 ? 1 : 0;
        }
        // the frame and the name take the colour; the inside stays clear behind the name
        assertTrue(tinted > 0);
        assertTrue("tinted " + tinted + " of " + pixels.length, tinted < pixels.length / 4);
    }

    @Test
    public void signUpByPhoneReachesTheTabs() throws Exception {
        AppDriver.grantPermissions();
        final Activity registration = AppDriver.startToSignUp();
        AppDriver.signInByPhone(registration, "4155550123", false);
        // peekNextStartedActivity leaves the intent in the queue, so nextStarted can still take it
        // on the next line.
        assertTrue(waitFor(10000, () -> shadowOf(registration).peekNextStartedActivity() != null));
        final Activity permissions = follow(nextStarted(registration).intent);
        assertEquals(PermissionActivity.class, permissions.getClass());
        assertTrue(waitFor(10000, () -> shadowOf(permissions).peekNextStartedActivity() != null));
        Activity tabs = follow(nextStarted(permissions).intent);
        assertEquals(FNTabActivity.class, tabs.getClass());
        // The test asks for at least four tabs because the count follows the services that are on;
        // TabsWithoutChatTest pins exactly four with service 5 off.
        assertTrue(((TabLayout) tabs.findViewById(R.id.tabs)).getTabCount() >= 4);
        // The login is the ten typed digits with the 1 of the device's +1 number in front:
        // 4155550123 becomes 14155550123.
        assertEquals("14155550123", Const.getLogin());
    }

    @Test
    public void cancelledSignInStaysOnSignUp() throws Exception {
        final Activity registration = AppDriver.startToSignUp();
        AppDriver.signInByPhone(registration, "4155550123", true);
        AppDriver.settle(1000);
        assertNull(shadowOf(registration).peekNextStartedActivity());
        assertNull(Const.getLogin());
    }
}
