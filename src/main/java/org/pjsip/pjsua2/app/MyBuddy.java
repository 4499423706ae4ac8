package org.pjsip.pjsua2.app;

/**
 * A presence buddy, as MyAppObserver.notifyBuddyState names it; the app keeps no buddy list.
 */
class MyBuddy {
}
