// Stand-in for the pjsua2 SWIG bindings of the pjsip SIP stack (no SIP server or audio device here):
// the library settings given to Endpoint.libInit (the stand-in's defaults are all it has).
package org.pjsip.pjsua2;

public class EpConfig {
    public EpConfig() {
    }
}
