// Stand-in for the pjsua2 SWIG bindings of the pjsip SIP stack (no SIP server or audio device here):
// what Call.onCallMediaState receives; the media is read with Call.getMedia().
package org.pjsip.pjsua2;

public class OnCallMediaStateParam {
    OnCallMediaStateParam() {
    }
}
