// Stand-in for the pjsua2 SWIG bindings of the pjsip SIP stack (no SIP server or audio device here):
// the settings of a transport made by Endpoint.transportCreate (any local port).
package org.pjsip.pjsua2;

public class TransportConfig {
    public TransportConfig() {
    }
}
