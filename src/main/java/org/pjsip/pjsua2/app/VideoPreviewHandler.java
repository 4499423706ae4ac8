/*
 * Ties a camera preview for MainActivity.currentCall to the life of a SurfaceHolder. Each surface
 * change starts or stops the preview according to videoPreviewActive, and destroying the surface
 * stops it. Errors from the video calls are printed rather than passed up, so they do not escape
 * the surface callbacks.
 */
package org.pjsip.pjsua2.app;

import android.view.SurfaceHolder;

import org.pjsip.pjsua2.VideoPreviewOpParam;
import org.pjsip.pjsua2.VideoWindowHandle;

/**
 * Shows the current call's camera preview in the preview surface while videoPreviewActive; a call
 * without video (vidWin or vidPrev null) is left alone.
 */
class VideoPreviewHandler implements SurfaceHolder.Callback {
    /**
     * This flag is read only when updateVideoPreview runs, so changing it does nothing until the
     * surface changes again or the method is called directly.
     */
    public boolean videoPreviewActive = false;

    public void updateVideoPreview(SurfaceHolder holder) {
        if (MainActivity.currentCall == null || MainActivity.currentCall.vidWin == null || MainActivity.currentCall.vidPrev == null)
            return;
        try {
            if (videoPreviewActive) {
                // The preview is drawn on this holder's surface: the surface is wrapped in a
                // window handle, and that handle goes into the start parameters.
                VideoWindowHandle vidWH = new VideoWindowHandle();
                vidWH.getHandle().setWindow(holder.getSurface());
                VideoPreviewOpParam vidPrevParam = new VideoPreviewOpParam();
                vidPrevParam.setWindow(vidWH);
                MainActivity.currentCall.vidPrev.start(vidPrevParam);
            } else {
                MainActivity.currentCall.vidPrev.stop();
            }
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Nothing starts here, because Android calls surfaceChanged with the surface's size after
     * creation, and that call does the work.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        updateVideoPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only vidPrev is checked here, unlike updateVideoPreview, so the preview is stopped even
        // when vidWin is null.
        if (MainActivity.currentCall == null || MainActivity.currentCall.vidPrev == null)
            return;
        try {
            MainActivity.currentCall.vidPrev.stop();
        } catch (Exception e) {
            System.out.println(e);
        }
    }
}
