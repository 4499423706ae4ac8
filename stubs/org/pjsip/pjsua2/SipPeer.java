// Stand-in for the pjsua2 SWIG bindings of the pjsip SIP stack (no SIP server or audio device here):
// the one place that plays the other side: the registrar's users and the far end of the calls, for tests.
// Everything it does reaches the app through the stack's thread, like a real server's requests would.
package org.pjsip.pjsua2;

public final class SipPeer {
    private SipPeer() {
    }

    /** Lets the registrar accept a REGISTER with this digest user and password. */
    public static void addUser(String user, String password) {
        synchronized (SipStack.lock) {
            SipStack.users.put(user, password);
        }
    }

    /** true (the start): the far end answers outgoing calls as soon as they ring; false: they ring
     * until answer() or hangup(). */
    public static void setAutoAnswer(boolean answer) {
        synchronized (SipStack.lock) {
            SipStack.autoAnswer = answer;
        }
    }

    /** A call from fromUri (e.g. "\"Name\" <sip:+4420123456@host>") arrives for the account
     * registered last, through its onIncomingCall. Returns the call id, or -1 when no account is
     * registered (nothing arrives). */
    public static int call(String fromUri) {
        final SipStack.Leg l;
        synchronized (SipStack.lock) {
            if (!SipStack.isSipUri(fromUri))
                throw new IllegalArgumentException("not a SIP URI: " + fromUri);
            if (SipStack.registered == null || !SipStack.started)
                return -1;
            l = SipStack.newLeg(SipStack.registered, pjsip_role_e.PJSIP_ROLE_UAS, fromUri);
            l.state = pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
        }
        SipStack.post(() -> l.account.onIncomingCall(new OnIncomingCallParam(l.id)));
        return l.id;
    }

    /** The far end answers an outgoing call that is still calling or ringing. */
    public static void answer(int callId) {
        final SipStack.Leg l = leg(callId);
        synchronized (SipStack.lock) {
            if (l.role != pjsip_role_e.PJSIP_ROLE_UAC || !l.live()
                    || l.state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED)
                throw new IllegalStateException("call " + callId + " is not waiting for the far end");
        }
        SipStack.post(() -> SipStack.farEndAnswers(l));
    }

    /** The far end ends the call with this status: it rejects an outgoing call still ringing (e.g.
     * PJSIP_SC_BUSY_HERE), cancels an incoming one not answered (PJSIP_SC_REQUEST_TERMINATED), or
     * hangs up a confirmed one (PJSIP_SC_OK). */
    public static void hangup(int callId, final pjsip_status_code code) {
        final SipStack.Leg l = leg(callId);
        synchronized (SipStack.lock) {
            if (!l.live())
                throw new IllegalStateException("call " + callId + " is not active");
        }
        SipStack.post(() -> SipStack.farEndHangsUp(l, code));
    }

    /** The id of the latest call made or received, -1 before any. */
    public static int lastCallId() {
        synchronized (SipStack.lock) {
            return SipStack.nextCallId - 1;
        }
    }

    /** The DTMF digits the far end has received on the call. */
    public static String dtmf(int callId) {
        SipStack.Leg l = leg(callId);
        synchronized (SipStack.lock) {
            return l.dtmf.toString();
        }
    }

    /** How many re-INVITEs (Call.update) the far end has received on the call. */
    public static int updates(int callId) {
        SipStack.Leg l = leg(callId);
        synchronized (SipStack.lock) {
            return l.updates;
        }
    }

    /** Waits until the stack's thread has made every pending callback (then idle the main looper). */
    public static void settle() throws InterruptedException {
        SipStack.settle();
    }

    private static SipStack.Leg leg(int callId) {
        synchronized (SipStack.lock) {
            SipStack.Leg l = SipStack.legs.get(callId);
            if (l == null)
                throw new IllegalArgumentException("no call " + callId);
            return l;
        }
    }
}
