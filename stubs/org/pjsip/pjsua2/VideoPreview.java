// Stand-in for the pjsua2 SWIG bindings of the pjsip SIP stack (no SIP server or audio device here):
// the camera preview. There is no camera here, so none is made.
package org.pjsip.pjsua2;

public class VideoPreview {
    VideoWindowHandle window;

    VideoPreview() {
    }

    /**
     * Only records the window, whereas pjsua2 starts the camera preview.
     */
    public void start(VideoPreviewOpParam param) throws Exception {
        window = param.window;
    }

    public void stop() throws Exception {
        window = null;
    }
}
