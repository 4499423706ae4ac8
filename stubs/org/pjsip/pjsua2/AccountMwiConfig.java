// Stand-in for the pjsua2 SWIG bindings of the pjsip SIP stack (no SIP server or audio device here):
// an account's message-waiting settings (kept).
package org.pjsip.pjsua2;

public class AccountMwiConfig {
    boolean enabled;

    public void setEnabled(boolean value) {
        enabled = value;
    }
}
