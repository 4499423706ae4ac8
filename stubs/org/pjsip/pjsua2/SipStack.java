// Stand-in for the pjsua2 SWIG bindings of the pjsip SIP stack (no SIP server or audio device here):
// the stack's state in this process (library, transports, accounts' registrar, calls, sound device)
// and its worker thread, on which every callback runs, as the real stack calls back from its own thread.
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class SipStack {
    static final Object lock = new Object();

    static boolean created;
    static boolean initialised;
    static boolean started;
    static final List<pjsip_transport_type_e> transports = new ArrayList<>();
    static final AudioMedia capture = new AudioMedia();
    static final AudioMedia playback = new AudioMedia();
    static final AudDevManager audDevManager = new AudDevManager();

    /** The registrar's users: user name -> password. */
    static final Map<String, String> users = new HashMap<>();
    /** The account the registrar holds the latest binding of; incoming calls go to it. */
    static Account registered;
    /** Whether the far end answers an outgoing call as soon as it rings. */
    static boolean autoAnswer = true;

    static final Map<Integer, Leg> legs = new HashMap<>();
    static int nextCallId;

    private static ExecutorService worker;
    private static int pending;

    private SipStack() {
    }

    /** One call as the stack holds it; a Call object is bound to it. */
    static final class Leg {
        final int id;
        final Account account;
        final pjsip_role_e role;
        final String remoteUri;
        Call call;
        pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
        String lastReason = "";
        AudioMedia media;
        final StringBuilder dtmf = new StringBuilder();
        int updates;

        Leg(int id, Account account, pjsip_role_e role, String remoteUri) {
            this.id = id;
            this.account = account;
            this.role = role;
            this.remoteUri = remoteUri;
        }

        boolean live() {
            return state != pjsip_inv_state.PJSIP_INV_STATE_NULL
                    && state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
        }

        CallInfo info() {
            return new CallInfo(remoteUri, role, state, lastReason);
        }
    }

    /** Called with lock held. */
    static Leg newLeg(Account account, pjsip_role_e role, String remoteUri) {
        Leg l = new Leg(nextCallId++, account, role, remoteUri);
        legs.put(l.id, l);
        return l;
    }

    /** Runs the task on the stack's worker thread, after the tasks posted before it. */
    static void post(final Runnable task) {
        synchronized (lock) {
            if (worker == null) {
                worker = Executors.newSingleThreadExecutor(r -> {
                    Thread t = new Thread(r, "pjsua worker");
                    t.setDaemon(true);
                    return t;
                });
            }
            pending++;
        }
        worker.execute(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                synchronized (lock) {
                    pending--;
                    lock.notifyAll();
                }
            }
        });
    }

    /** Waits until the worker has run every task posted so far and those they posted. */
    static void settle() throws InterruptedException {
        synchronized (lock) {
            while (pending > 0)
                lock.wait();
        }
    }

    /** A sip: URI, bare or in a name-addr such as "Name" <sip:user@host>. */
    static boolean isSipUri(String uri) {
        if (uri == null)
            return false;
        String s = uri.trim();
        int lt = s.indexOf('<');
        if (lt >= 0) {
            int gt = s.indexOf('>', lt);
            if (gt < 0)
                return false;
            s = s.substring(lt + 1, gt);
        }
        return s.startsWith("sip:") && s.length() > 4 && s.indexOf(' ') < 0;
    }

    static String reason(pjsip_status_code code) {
        switch (code) {
            case PJSIP_SC_RINGING: return "Ringing";
            case PJSIP_SC_OK: return "OK";
            case PJSIP_SC_UNAUTHORIZED: return "Unauthorized";
            case PJSIP_SC_FORBIDDEN: return "Forbidden";
            case PJSIP_SC_BUSY_HERE: return "Busy Here";
            case PJSIP_SC_REQUEST_TERMINATED: return "Request Terminated";
            case PJSIP_SC_DECLINE: return "Decline";
            default: return code.name();
        }
    }

    /** The status a hang-up without one gives: CANCEL for an unanswered outgoing call, decline for
     * an unanswered incoming one, BYE (OK) once answered. */
    static pjsip_status_code defaultHangupCode(Leg l) {
        if (l.state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED)
            return pjsip_status_code.PJSIP_SC_OK;
        return l.role == pjsip_role_e.PJSIP_ROLE_UAC ? pjsip_status_code.PJSIP_SC_REQUEST_TERMINATED
                : pjsip_status_code.PJSIP_SC_DECLINE;
    }

    /** Called with lock held: the call's media becomes active (a new bridge port). */
    static void activateMedia(Leg l) {
        dropMedia(l);
        l.media = new AudioMedia();
    }

    /** Called with lock held: the call's media port leaves the bridge with its connections. */
    static void dropMedia(Leg l) {
        if (l.media == null)
            return;
        l.media.sinks.clear();
        capture.sinks.remove(l.media);
        playback.sinks.remove(l.media);
        l.media = null;
    }

    /** Called with lock held. */
    static void end(Leg l, pjsip_status_code code) {
        l.state = pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
        l.lastReason = reason(code);
        dropMedia(l);
    }

    static void reportState(final Leg l) {
        post(() -> fireState(l));
    }

    static void reportMedia(final Leg l) {
        post(() -> fireMedia(l));
    }

    /** On the worker: tells the bound Call its state changed. */
    static void fireState(Leg l) {
        Call c;
        synchronized (lock) {
            c = l.call;
        }
        if (c != null)
            c.onCallState(new OnCallStateParam());
    }

    static void fireMedia(Leg l) {
        Call c;
        synchronized (lock) {
            c = l.call;
        }
        if (c != null)
            c.onCallMediaState(new OnCallMediaStateParam());
    }

    /** On the worker: the far end of an outgoing call rings, and answers at once when it does so. */
    static void farEndRings(Leg l) {
        boolean answer;
        synchronized (lock) {
            if (l.state != pjsip_inv_state.PJSIP_INV_STATE_CALLING)
                return;
            l.state = pjsip_inv_state.PJSIP_INV_STATE_EARLY;
            l.lastReason = reason(pjsip_status_code.PJSIP_SC_RINGING);
            answer = autoAnswer;
        }
        fireState(l);
        if (answer)
            farEndAnswers(l);
    }

    /** On the worker: the far end answers (200 OK) an outgoing call that has not ended. */
    static void farEndAnswers(Leg l) {
        synchronized (lock) {
            if (l.state != pjsip_inv_state.PJSIP_INV_STATE_CALLING
                    && l.state != pjsip_inv_state.PJSIP_INV_STATE_EARLY)
                return;
            l.state = pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED;
            l.lastReason = reason(pjsip_status_code.PJSIP_SC_OK);
            activateMedia(l);
        }
        fireState(l);
        fireMedia(l);
    }

    /** On the worker: the far end rejects, cancels or ends (BYE) a call with the given status. */
    static void farEndHangsUp(Leg l, pjsip_status_code code) {
        synchronized (lock) {
            if (!l.live())
                return;
            end(l, code);
        }
        fireState(l);
    }

    /** On the worker: the registrar answers a REGISTER of the account. */
    static void register(Account a) {
        pjsip_status_code code;
        synchronized (lock) {
            if (a.creds.isEmpty()) {
                code = pjsip_status_code.PJSIP_SC_UNAUTHORIZED;
            } else {
                code = pjsip_status_code.PJSIP_SC_FORBIDDEN;
                for (AuthCredInfo c : a.creds) {
                    if (users.containsKey(c.username) && Objects.equals(users.get(c.username), c.data))
                        code = pjsip_status_code.PJSIP_SC_OK;
                }
            }
            a.regLastErr = code == pjsip_status_code.PJSIP_SC_OK ? 0 : code.swigValue();
            if (code == pjsip_status_code.PJSIP_SC_OK)
                registered = a;
            else if (registered == a)
                registered = null;
        }
        // Expiration is fixed at 300 here, where a real registrar's answer sets it.
        a.onRegState(new OnRegStateParam(code, reason(code), code == pjsip_status_code.PJSIP_SC_OK ? 300 : 0));
    }
}
