// Stand-in for the pjsua2 SWIG bindings of the pjsip SIP stack (no SIP server or audio device here):
// the call flags the app sets on a re-INVITE, in the real order with their swig values.
package org.pjsip.pjsua2;

public enum pjsua_call_flag {
    PJSUA_CALL_UPDATE_CONTACT(2),
    PJSUA_CALL_REINIT_MEDIA(16),
    PJSUA_CALL_UPDATE_VIA(32);

    private final int swigValue;

    pjsua_call_flag(int swigValue) {
        this.swigValue = swigValue;
    }

    public final int swigValue() {
        return swigValue;
    }
}
