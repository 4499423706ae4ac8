// Stand-in for the pjsua2 SWIG bindings of the pjsip SIP stack (no SIP server or audio device here):
// a list of strings (an account's outbound proxies).
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class StringVector {
    final List<String> items = new ArrayList<>();

    public void clear() {
        items.clear();
    }

    public void add(String x) {
        items.add(x);
    }
}
