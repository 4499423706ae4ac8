// Stand-in for the pjsua2 SWIG bindings of the pjsip SIP stack (no SIP server or audio device here):
// a SIP account. create and modify take a copy of the settings; with a registrar set, the stand-in's
// registrar (SipPeer.addUser) answers the REGISTER and onRegState reports it from the stack's thread.
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class Account {
    boolean isCreated;
    String idUri;
    String registrarUri;
    int transportId;
    List<AuthCredInfo> creds = new ArrayList<>();
    List<String> proxies = new ArrayList<>();
    int regLastErr;

    public Account() {
    }

    public void create(AccountConfig cfg) throws Exception {
        synchronized (SipStack.lock) {
            if (isCreated)
                throw new Exception("create: account already created");
            if (!SipStack.initialised)
                throw new Exception("create: library not initialised");
            apply(cfg);
            isCreated = true;
        }
        register();
    }

    public void modify(AccountConfig cfg) throws Exception {
        synchronized (SipStack.lock) {
            if (!isCreated)
                throw new Exception("modify: account not created");
            apply(cfg);
        }
        register();
    }

    public AccountInfo getInfo() throws Exception {
        synchronized (SipStack.lock) {
            if (!isCreated)
                throw new Exception("getInfo: account not created");
            return new AccountInfo(regLastErr);
        }
    }

    /** Called from the stack's thread with the registrar's answer. */
    public void onRegState(OnRegStateParam prm) {
    }

    /** Called from the stack's thread when a call arrives; bind it with new Call(this, prm.getCallId()). */
    public void onIncomingCall(OnIncomingCallParam prm) {
    }

    private void apply(AccountConfig cfg) throws Exception {
        if (!SipStack.isSipUri(cfg.idUri))
            throw new Exception("invalid id URI: " + cfg.idUri);
        String registrar = cfg.regConfig.registrarUri;
        if (!registrar.isEmpty() && !SipStack.isSipUri(registrar))
            throw new Exception("invalid registrar URI: " + registrar);
        int tp = cfg.sipConfig.transportId;
        if (tp != -1 && (tp < 0 || tp >= SipStack.transports.size()))
            throw new Exception("invalid transport id: " + tp);
        idUri = cfg.idUri;
        registrarUri = registrar;
        transportId = tp;
        creds = new ArrayList<>(cfg.sipConfig.authCreds.items);
        proxies = new ArrayList<>(cfg.sipConfig.proxies.items);
    }

    /** An account without a registrar does not register (and is no longer reached by calls). */
    private void register() {
        synchronized (SipStack.lock) {
            if (registrarUri.isEmpty()) {
                if (SipStack.registered == this)
                    SipStack.registered = null;
                return;
            }
        }
        SipStack.post(() -> SipStack.register(this));
    }
}
