// Stand-in for the pjsua2 SWIG bindings of the pjsip SIP stack (no SIP server or audio device here):
// a call's state as Call.getInfo() found it (a copy, like the real one).
package org.pjsip.pjsua2;

public class CallInfo {
    private final String remoteUri;
    private final pjsip_role_e role;
    private final pjsip_inv_state state;
    private final String lastReason;

    CallInfo(String remoteUri, pjsip_role_e role, pjsip_inv_state state, String lastReason) {
        this.remoteUri = remoteUri;
        this.role = role;
        this.state = state;
        this.lastReason = lastReason;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public pjsip_role_e getRole() {
        return role;
    }

    public pjsip_inv_state getState() {
        return state;
    }

    /** The state's name without its prefix, e.g. "CALLING", "EARLY", "CONFIRMED". */
    public String getStateText() {
        // Here DISCONNECTED gives "DISCONNECTED", while pjsip's own name for that state is
        // "DISCONNCTD".
        return state.name().substring("PJSIP_INV_STATE_".length());
    }

    /** The reason phrase of the last status the call got, e.g. "Ringing", "Busy Here". */
    public String getLastReason() {
        return lastReason;
    }
}
