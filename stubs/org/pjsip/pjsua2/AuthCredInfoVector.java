// Stand-in for the pjsua2 SWIG bindings of the pjsip SIP stack (no SIP server or audio device here):
// the credentials list of an account's SIP settings.
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class AuthCredInfoVector {
    final List<AuthCredInfo> items = new ArrayList<>();

    public void clear() {
        items.clear();
    }

    public void add(AuthCredInfo x) {
        items.add(x);
    }
}
