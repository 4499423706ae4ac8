// Stand-in for the pjsua2 SWIG bindings of the pjsip SIP stack (no SIP server or audio device here):
// the platform window (an Android Surface) a video window draws into.
package org.pjsip.pjsua2;

public class WindowHandle {
    Object window;

    WindowHandle() {
    }

    public void setWindow(Object value) {
        window = value;
    }
}
