// Stand-in for the pjsua2 SWIG bindings of the pjsip SIP stack (no SIP server or audio device here):
// a port of the conference bridge (a call's media or a sound device).
package org.pjsip.pjsua2;

public class Media {
    Media() {
    }
}
