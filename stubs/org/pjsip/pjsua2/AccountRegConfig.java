// Stand-in for the pjsua2 SWIG bindings of the pjsip SIP stack (no SIP server or audio device here):
// an account's registration settings.
package org.pjsip.pjsua2;

public class AccountRegConfig {
    String registrarUri = "";
    long retryIntervalSec;

    public void setRegistrarUri(String value) {
        registrarUri = value;
    }

    public void setRetryIntervalSec(long value) {
        retryIntervalSec = value;
    }
}
