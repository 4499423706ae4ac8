// Stand-in for the pjsua2 SWIG bindings of the pjsip SIP stack (no SIP server or audio device here):
// what Call.onCallState receives; the call's state is read with Call.getInfo().
package org.pjsip.pjsua2;

public class OnCallStateParam {
    OnCallStateParam() {
    }
}
