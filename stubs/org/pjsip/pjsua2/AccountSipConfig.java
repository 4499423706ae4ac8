// Stand-in for the pjsua2 SWIG bindings of the pjsip SIP stack (no SIP server or audio device here):
// an account's SIP settings: transport, credentials, proxies.
package org.pjsip.pjsua2;

public class AccountSipConfig {
    int transportId = -1;
    final AuthCredInfoVector authCreds = new AuthCredInfoVector();
    final StringVector proxies = new StringVector();

    public void setTransportId(int value) {
        transportId = value;
    }

    public AuthCredInfoVector getAuthCreds() {
        return authCreds;
    }

    public StringVector getProxies() {
        return proxies;
    }
}
