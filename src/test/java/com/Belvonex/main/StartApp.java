package com.Belvonex.main;

import android.app.Activity;

import com.Belvonex.main.activities.FNRegistration;
import com.Belvonex.main.activities.FNSplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its users do (see the README): the launcher, then each screen that the app
 * opens, printed with its visible texts and drawn to target/screens/. With -Dcustomer=true the
 * user has granted the permissions and signs up by phone on the sign-in stand-in.
 * Not part of the test run: mvn -B test -Dtest=StartApp [-Dcustomer=true]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    static {
        // Runs once when the class loads, before the runner starts the test.
        AppDriver.startBackend();
    }

    @Test
    public void start() throws Exception {
        // False unless the system property customer is "true".
        boolean customer = Boolean.getBoolean("customer");
        AppDriver.startDevice("Ann Lee", "+14155550199", "Ben Cole", "+442079460000");
        if (customer) {
            AppDriver.grantPermissions();
        }
        Activity screen = AppDriver.launch(FNSplashActivity.class, null);
        int count = 0;
        while (screen != null) {
            final Activity current = screen;
            // The result is ignored: the last screen starts nothing, and after 8000 ms the loop
            // ends on a null next screen.
            AppDriver.waitFor(8000, () -> shadowOf(current).peekNextStartedActivity() != null);
            // Lets the screen finish drawing before it is printed and captured.
            AppDriver.settle(1000);
            show(screen, ++count);
            // Signs in only when the registration screen has not moved on by itself.
            if (customer && screen instanceof FNRegistration && shadowOf(screen).peekNextStartedActivity() == null) {
                show(AppDriver.signInByPhone(screen, "4155550123", false), ++count);
                // Waits on the registration screen for the screen that follows the sign-in.
                AppDriver.waitFor(8000, () -> shadowOf(current).peekNextStartedActivity() != null);
            }
            ShadowActivity.IntentForResult next = AppDriver.nextStarted(screen);
            screen = next == null ? null : AppDriver.follow(next.intent);
        }
    }

    private static void show(Activity screen, int count) throws Exception {
        String name = screen.getClass().getSimpleName();
        System.out.println("== " + name);
        for (String text : AppDriver.visibleTexts(screen)) {
            System.out.println("   " + text);
        }
        // The count prefix keeps the files in the order the screens appeared.
        AppDriver.png(screen, new File("target/screens/" + count + "-" + name + ".png"));
    }
}
