// Stand-in for the pjsua2 SWIG bindings of the pjsip SIP stack (no SIP server or audio device here):
// an account's video settings (kept; there is no camera here).
package org.pjsip.pjsua2;

public class AccountVideoConfig {
    boolean autoTransmitOutgoing;
    boolean autoShowIncoming;

    public void setAutoTransmitOutgoing(boolean value) {
        autoTransmitOutgoing = value;
    }

    public void setAutoShowIncoming(boolean value) {
        autoShowIncoming = value;
    }
}
