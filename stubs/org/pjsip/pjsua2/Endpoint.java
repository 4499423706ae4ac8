// Stand-in for the pjsua2 SWIG bindings of the pjsip SIP stack (no SIP server or audio device here):
// the library: created, initialised and started once, with the transports made on it.
package org.pjsip.pjsua2;

public class Endpoint {
    public Endpoint() {
    }

    public void libCreate() throws Exception {
        synchronized (SipStack.lock) {
            if (SipStack.created)
                throw new Exception("libCreate: library already created");
            SipStack.created = true;
        }
    }

    public void libInit(EpConfig prm) throws Exception {
        synchronized (SipStack.lock) {
            if (!SipStack.created || SipStack.initialised)
                throw new Exception("libInit: library not created or already initialised");
            SipStack.initialised = true;
        }
    }

    /** Returns the new transport's id: transports are numbered from 0 in the order they are made. */
    public int transportCreate(pjsip_transport_type_e type, TransportConfig cfg) throws Exception {
        // cfg is ignored here and no socket is bound, unlike the real call, which binds per its
        // settings.
        synchronized (SipStack.lock) {
            if (!SipStack.initialised)
                throw new Exception("transportCreate: library not initialised");
            SipStack.transports.add(type);
            return SipStack.transports.size() - 1;
        }
    }

    public void libStart() throws Exception {
        synchronized (SipStack.lock) {
            if (!SipStack.initialised)
                throw new Exception("libStart: library not initialised");
            SipStack.started = true;
        }
    }

    public AudDevManager audDevManager() {
        return SipStack.audDevManager;
    }
}
