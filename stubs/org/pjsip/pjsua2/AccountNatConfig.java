// Stand-in for the pjsua2 SWIG bindings of the pjsip SIP stack (no SIP server or audio device here):
// an account's NAT settings (kept; no NAT is crossed here).
package org.pjsip.pjsua2;

public class AccountNatConfig {
    boolean iceEnabled;
    pjsua_stun_use mediaStunUse = pjsua_stun_use.PJSUA_STUN_USE_DEFAULT;
    boolean turnEnabled;

    public void setIceEnabled(boolean value) {
        iceEnabled = value;
    }

    public void setMediaStunUse(pjsua_stun_use value) {
        mediaStunUse = value;
    }

    public void setTurnEnabled(boolean value) {
        turnEnabled = value;
    }
}
