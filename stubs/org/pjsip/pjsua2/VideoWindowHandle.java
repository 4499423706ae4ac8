// Stand-in for the pjsua2 SWIG bindings of the pjsip SIP stack (no SIP server or audio device here):
// wraps the platform window given to a video window or preview.
package org.pjsip.pjsua2;

public class VideoWindowHandle {
    private final WindowHandle handle = new WindowHandle();

    public VideoWindowHandle() {
    }

    public WindowHandle getHandle() {
        return handle;
    }
}
