package org.pjsip.pjsua2.app;

import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.VideoPreview;
import org.pjsip.pjsua2.VideoWindow;
import org.pjsip.pjsua2.pjsip_inv_state;

/**
 * A call: state changes go to the observer; when the media is up, the call's audio (media 0) is
 * connected to the speaker and the microphone to the call. vidWin and vidPrev stay null while the
 * call has no video.
 */
class MyCall extends Call {
    public VideoWindow vidWin;
    public VideoPreview vidPrev;
    private MyAccount account;

    MyCall(MyAccount acc, int call_id) {
        super(acc, call_id);
        account = acc;
    }

    @Override
    public void onCallState(OnCallStateParam prm) {
        // The observer is told first, so it sees the disconnected state before call is cleared.
        MyApp.observer.notifyCallState(this);
        // getInfo may throw. Then the account's call is left set.
        try {
            // An ended call is no longer the account's current call.
            if (getInfo().getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED && account != null && account.call == this)
                account.call = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCallMediaState(OnCallMediaStateParam prm) {
        try {
            // Media 0 is taken as the audio stream. If it is not, the typecast or the transmit
            // throws and the audio stays unconnected.
            AudioMedia am = AudioMedia.typecastFromMedia(getMedia(0));
            am.startTransmit(MyApp.ep.audDevManager().getPlaybackDevMedia());
            MyApp.ep.audDevManager().getCaptureDevMedia().startTransmit(am);
        } catch (Exception e) {
            System.out.println(e);
        }
        // The observer hears of the media change even when connecting the audio failed.
        MyApp.observer.notifyCallMediaState(this);
    }
}
