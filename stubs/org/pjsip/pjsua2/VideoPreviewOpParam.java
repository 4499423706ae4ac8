// Stand-in for the pjsua2 SWIG bindings of the pjsip SIP stack (no SIP server or audio device here):
// parameters of VideoPreview.start: the window to show the preview in.
package org.pjsip.pjsua2;

public class VideoPreviewOpParam {
    VideoWindowHandle window;

    public VideoPreviewOpParam() {
    }

    public void setWindow(VideoWindowHandle value) {
        window = value;
    }
}
