package org.pjsip.pjsua2.app;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnRegStateParam;

/**
 * The SIP account: registration results and incoming calls are passed to the observer. call is the
 * account's incoming call while it lasts.
 */
class MyAccount extends Account {
    public MyCall call;

    @Override
    public void onRegState(OnRegStateParam prm) {
        // observer must be set by MyApp.init before this account registers.
        MyApp.observer.notifyRegState(prm.getCode(), prm.getReason(), prm.getExpiration());
    }

    @Override
    public void onIncomingCall(OnIncomingCallParam prm) {
        // A later incoming call replaces call. MyCall clears call only while it is still this
        // call.
        call = new MyCall(this, prm.getCallId());
        MyApp.observer.notifyIncomingCall(call);
    }
}
