// Stand-in for the pjsua2 SWIG bindings of the pjsip SIP stack (no SIP server or audio device here):
// an audio port; it keeps the ports it transmits to, as the bridge's connections.
package org.pjsip.pjsua2;

import java.util.HashSet;
import java.util.Set;

public class AudioMedia extends Media {
    final Set<AudioMedia> sinks = new HashSet<>();

    AudioMedia() {
    }

    public static AudioMedia typecastFromMedia(Media media) {
        return (AudioMedia) media;
    }

    /**
     * A null sink throws Exception here, where the SWIG binding throws NullPointerException.
     */
    public void startTransmit(AudioMedia sink) throws Exception {
        if (sink == null)
            throw new Exception("startTransmit: no sink");
        synchronized (SipStack.lock) {
            sinks.add(sink);
        }
    }

    public void stopTransmit(AudioMedia sink) throws Exception {
        if (sink == null)
            throw new Exception("stopTransmit: no sink");
        synchronized (SipStack.lock) {
            sinks.remove(sink);
        }
    }
}
