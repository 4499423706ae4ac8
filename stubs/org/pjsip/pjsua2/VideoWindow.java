// Stand-in for the pjsua2 SWIG bindings of the pjsip SIP stack (no SIP server or audio device here):
// a window showing a call's incoming video. No call has video here (no camera), so none is made.
package org.pjsip.pjsua2;

public class VideoWindow {
    VideoWindowHandle window;

    VideoWindow() {
    }

    /**
     * Only stores the handle, whereas pjsua2 redirects rendering into it.
     */
    public void setWindow(VideoWindowHandle win) throws Exception {
        window = win;
    }
}
