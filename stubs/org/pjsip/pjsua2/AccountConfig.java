// Stand-in for the pjsua2 SWIG bindings of the pjsip SIP stack (no SIP server or audio device here):
// an account's settings; Account.create and modify take a copy of them.
package org.pjsip.pjsua2;

public class AccountConfig {
    String idUri = "";
    final AccountRegConfig regConfig = new AccountRegConfig();
    final AccountSipConfig sipConfig = new AccountSipConfig();
    final AccountNatConfig natConfig = new AccountNatConfig();
    final AccountVideoConfig videoConfig = new AccountVideoConfig();
    final AccountMwiConfig mwiConfig = new AccountMwiConfig();

    public AccountConfig() {
    }

    public void setIdUri(String value) {
        idUri = value;
    }

    public AccountRegConfig getRegConfig() {
        return regConfig;
    }

    public AccountSipConfig getSipConfig() {
        return sipConfig;
    }

    public AccountNatConfig getNatConfig() {
        return natConfig;
    }

    public AccountVideoConfig getVideoConfig() {
        return videoConfig;
    }

    public AccountMwiConfig getMwiConfig() {
        return mwiConfig;
    }
}
