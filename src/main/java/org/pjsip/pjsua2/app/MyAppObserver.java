/*
 * Receiver contract for SIP events: registration outcome with status code, reason and expiry,
 * incoming calls, call and media state changes, and buddy status.
 */
package org.pjsip.pjsua2.app;

import org.pjsip.pjsua2.pjsip_status_code;

/**
 * Callback released from sip stack.
 * 
 */
interface MyAppObserver {
    public void notifyRegState(pjsip_status_code code, String reason, int expiration);
    public void notifyIncomingCall(MyCall call);
    public void notifyCallState(MyCall call);
    public void notifyCallMediaState(MyCall call);
    public void notifyBuddyState(MyBuddy buddy);
}
