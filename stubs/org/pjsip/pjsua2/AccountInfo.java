// Stand-in for the pjsua2 SWIG bindings of the pjsip SIP stack (no SIP server or audio device here):
// an account's state as Account.getInfo() finds it.
package org.pjsip.pjsua2;

public class AccountInfo {
    private final int regLastErr;

    AccountInfo(int regLastErr) {
        this.regLastErr = regLastErr;
    }

    /** 0 when the last registration succeeded, else the SIP status code the registrar answered. */
    public int getRegLastErr() {
        return regLastErr;
    }
}
