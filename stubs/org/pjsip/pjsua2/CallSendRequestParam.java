// Stand-in for the pjsua2 SWIG bindings of the pjsip SIP stack (no SIP server or audio device here):
// parameters of an in-call request; the app only makes one.
package org.pjsip.pjsua2;

public class CallSendRequestParam {
    public CallSendRequestParam() {
    }
}
