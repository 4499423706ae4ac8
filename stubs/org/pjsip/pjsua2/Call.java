// Stand-in for the pjsua2 SWIG bindings of the pjsip SIP stack (no SIP server or audio device here):
// a call. makeCall on a sip: URI goes CALLING, then EARLY when the far end rings and CONFIRMED when it
// answers (at once unless SipPeer.setAutoAnswer(false)); an incoming call (SipPeer.call) is bound with
// new Call(account, id) and answered with answer(). Local actions change the state at once; every
// change is reported through onCallState / onCallMediaState from the stack's thread.
package org.pjsip.pjsua2;

public class Call {
    private final Account account;
    private SipStack.Leg leg;
    private boolean deleted;

    /** call_id -1 makes a new outgoing call; an id given to onIncomingCall binds that call. */
    public Call(Account acc, int call_id) {
        account = acc;
        if (call_id >= 0) {
            synchronized (SipStack.lock) {
                leg = SipStack.legs.get(call_id);
                if (leg != null)
                    leg.call = this;
            }
        }
    }

    /**
     * prm is unread here, while pjsua2 takes the call settings and extra headers from it.
     */
    public void makeCall(String dst_uri, CallOpParam prm) throws Exception {
        SipStack.Leg l;
        synchronized (SipStack.lock) {
            if (deleted || leg != null)
                throw new Exception("makeCall: call object already used");
            if (!SipStack.started)
                throw new Exception("makeCall: library not started");
            if (account == null || !account.isCreated)
                throw new Exception("makeCall: account not created");
            if (!SipStack.isSipUri(dst_uri))
                throw new Exception("makeCall: invalid URI " + dst_uri);
            l = SipStack.newLeg(account, pjsip_role_e.PJSIP_ROLE_UAC, dst_uri);
            l.call = this;
            l.state = pjsip_inv_state.PJSIP_INV_STATE_CALLING;
            leg = l;
        }
        SipStack.reportState(l);
        final SipStack.Leg called = l;
        SipStack.post(() -> SipStack.farEndRings(called));
    }

    /** 1xx rings (EARLY), 2xx confirms, 3xx-6xx rejects an incoming call not yet answered. */
    public void answer(CallOpParam prm) throws Exception {
        SipStack.Leg l;
        boolean media = false;
        synchronized (SipStack.lock) {
            l = liveLeg("answer");
            if (l.role != pjsip_role_e.PJSIP_ROLE_UAS || l.state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED)
                throw new Exception("answer: not an incoming call waiting for an answer");
            if (prm.statusCode == null)
                throw new Exception("answer: no status code");
            int code = prm.statusCode.swigValue();
            if (code < 200) {
                l.state = pjsip_inv_state.PJSIP_INV_STATE_EARLY;
                l.lastReason = SipStack.reason(prm.statusCode);
            } else if (code < 300) {
                l.state = pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED;
                l.lastReason = SipStack.reason(prm.statusCode);
                SipStack.activateMedia(l);
                media = true;
            } else {
                SipStack.end(l, prm.statusCode);
            }
        }
        SipStack.reportState(l);
        if (media)
            SipStack.reportMedia(l);
    }

    /** Ends the call with the status given (CANCEL, reject or BYE by its state). */
    public void hangup(CallOpParam prm) throws Exception {
        SipStack.Leg l;
        synchronized (SipStack.lock) {
            l = liveLeg("hangup");
            SipStack.end(l, prm.statusCode != null ? prm.statusCode : SipStack.defaultHangupCode(l));
        }
        SipStack.reportState(l);
    }

    public CallInfo getInfo() throws Exception {
        synchronized (SipStack.lock) {
            if (deleted || leg == null)
                throw new Exception("getInfo: no call");
            return leg.info();
        }
    }

    /** Media 0 is the call's audio, there while the call is confirmed. */
    public Media getMedia(long med_idx) throws Exception {
        synchronized (SipStack.lock) {
            SipStack.Leg l = liveLeg("getMedia");
            if (med_idx != 0 || l.media == null)
                throw new Exception("getMedia: no active media " + med_idx);
            return l.media;
        }
    }

    /** Re-INVITE of a confirmed call; REINIT_MEDIA makes new media (its connections are dropped). */
    public void update(CallOpParam prm) throws Exception {
        SipStack.Leg l;
        synchronized (SipStack.lock) {
            l = liveLeg("update");
            if (l.state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED)
                throw new Exception("update: call not confirmed");
            // pjsua2's update() sends a SIP UPDATE (its reinvite() sends a re-INVITE); here only
            // this count changes.
            l.updates++;
            if ((prm.options & pjsua_call_flag.PJSUA_CALL_REINIT_MEDIA.swigValue()) != 0)
                SipStack.activateMedia(l);
        }
        SipStack.reportMedia(l);
    }

    /** Sends the digits (0-9, *, #, A-D) to the far end of a confirmed call. */
    public void dialDtmf(String digits) throws Exception {
        synchronized (SipStack.lock) {
            SipStack.Leg l = liveLeg("dialDtmf");
            if (l.media == null)
                throw new Exception("dialDtmf: call has no media");
            if (digits == null || !digits.matches("[0-9*#A-Da-d]+"))
                throw new Exception("dialDtmf: invalid digits " + digits);
            l.dtmf.append(digits);
        }
    }

    /** Frees the call object; a call still going on is ended without a report. */
    public void delete() {
        synchronized (SipStack.lock) {
            deleted = true;
            if (leg != null) {
                if (leg.call == this)
                    leg.call = null;
                if (leg.live())
                    SipStack.end(leg, SipStack.defaultHangupCode(leg));
            }
        }
    }

    /** Called from the stack's thread when the call's state changed. */
    public void onCallState(OnCallStateParam prm) {
    }

    /** Called from the stack's thread when the call's media became active or changed. */
    public void onCallMediaState(OnCallMediaStateParam prm) {
    }

    private SipStack.Leg liveLeg(String op) throws Exception {
        if (deleted || leg == null || !leg.live())
            throw new Exception(op + ": call is not active");
        return leg;
    }
}
