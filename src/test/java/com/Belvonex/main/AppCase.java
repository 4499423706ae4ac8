package com.Belvonex.main;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What every run of the app shares: the backend stand-in started and the app pointed at it before
 * Const loads, and the screens closed after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

    static {
        // Static, so the backend is up and the app pointed at it before any test here loads Const.
        AppDriver.startBackend();
    }

    @After
    public void closeScreens() {
        AppDriver.closeAll();
    }
}
