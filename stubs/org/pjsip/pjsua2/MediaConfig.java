// Stand-in for the pjsua2 SWIG bindings of the pjsip SIP stack (no SIP server or audio device here):
// media settings; the app only makes one.
package org.pjsip.pjsua2;

public class MediaConfig {
    public MediaConfig() {
    }
}
