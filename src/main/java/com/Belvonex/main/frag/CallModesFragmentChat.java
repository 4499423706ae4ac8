/*
 * Makes the call-mode pop-up close through the chat screen instead of the tab activity.
 */
package com.Belvonex.main.frag;

import com.Belvonex.main.qBlox.ChatActivity;

public class CallModesFragmentChat extends CallModesFragment {
    @Override
    public void selfHide() {
        ChatActivity.getInstance().showCallModes(false);
    }
}
