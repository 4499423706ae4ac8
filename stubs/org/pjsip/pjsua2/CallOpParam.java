// Stand-in for the pjsua2 SWIG bindings of the pjsip SIP stack (no SIP server or audio device here):
// parameters of makeCall, answer, hangup and update.
package org.pjsip.pjsua2;

public class CallOpParam {
    pjsip_status_code statusCode;
    long options;

    public CallOpParam() {
    }

    /**
     * The flag is ignored here; pjsua2 fills in the default call settings when it is true.
     */
    public CallOpParam(boolean useDefaultCallSetting) {
    }

    public void setStatusCode(pjsip_status_code value) {
        statusCode = value;
    }

    public void setOptions(long value) {
        options = value;
    }
}
