// Stand-in for the pjsua2 SWIG bindings of the pjsip SIP stack (no SIP server or audio device here):
// the sound device: one capture and one playback port (no real audio here).
package org.pjsip.pjsua2;

public class AudDevManager {
    AudDevManager() {
    }

    public AudioMedia getCaptureDevMedia() throws Exception {
        return SipStack.capture;
    }

    public AudioMedia getPlaybackDevMedia() throws Exception {
        return SipStack.playback;
    }
}
