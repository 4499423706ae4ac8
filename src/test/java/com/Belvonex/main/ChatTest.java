/*
 * Seeds a backend customer and a chat user under the device contact's number, signs up, and drives
 * the dialogs tab through the user picker into a chat screen. It checks sent text from the peer's
 * side of the dialog and in the backend's pushes, and checks received text on screen. It then logs
 * the chat out to get the connection error alert, and opens a second chat from a number typed in
 * the picker. Actions come first and asserts poll with waitFor, because replies arrive
 * asynchronously.
 */
package com.Belvonex.main;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.widget.EditText;
import android.widget.ListView;

import com.Belvonex.main.activities.FNTabActivity;
import com.Belvonex.main.qBlox.ChatActivity;
import com.Belvonex.main.qBlox.SelectUser;
import com.Belvonex.main.utils.DBController;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.server.QBServer;
import com.quickblox.users.model.QBUser;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

import static com.Belvonex.main.AppDriver.follow;
import static com.Belvonex.main.AppDriver.nextStarted;
import static com.Belvonex.main.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Chat: a new 1:1 chat with a device contact who is a chat user, whose history does not load, text
 * sent (its push too) and received, a text sent with the connection lost; a new chat with a typed
 * number.
 */
public class ChatTest extends AppCase {

    @Test
    public void newChatSendsAndReceivesText() throws Exception {
        AppDriver.startDevice("Ann Lee", "+14155550199");
        BackendServer.addCustomer("14155550199");
        // The peer handle lets the test read and send in that user's dialogs as the other party.
        QBServer.Peer ann = QBServer.as(QBServer.signUp(new QBUser("3_14155550199", "secret")).getId());
        final FNTabActivity tabs = AppDriver.startSignedUp();

        ((TabLayout) tabs.findViewById(R.id.tabs)).getTabAt(0).select();
        // The picker is only useful once the chat login has set a chat user id and the local store
        // holds chat users, so all of these are awaited before new chat is tapped.
        assertTrue(waitFor(10000, () -> tabs.dialogFragment != null && tabs.dialogFragment.getView() != null
                && QBServer.getChatUserId() != null && !DBController.getInstance().getIMUsers().isEmpty()));
        tabs.dialogFragment.getView().findViewById(R.id.newGroup).performClick();
        ShadowActivity.IntentForResult request = nextStarted(tabs);
        final Activity select = follow(request.intent);
        assertEquals(SelectUser.class, select.getClass());
        final ListView users = select.findViewById(R.id.usersList);
        // Of the device contacts, one is expected: the contact signed up as a chat user.
        assertTrue(waitFor(5000, () -> users.getChildCount() == 1));
        users.performItemClick(users.getChildAt(0), 0, 0);
        // Hands the picker's result back to the tab screen for the request it was started with,
        // which then starts the chat screen.
        AppDriver.deliverResult(tabs, request, select);
        assertTrue(waitFor(10000, () -> shadowOf(tabs).peekNextStartedActivity() != null));
        // the history does not load: a text is sent all the same
        QBServer.failNext("getMessages");
        final Activity chat = follow(nextStarted(tabs).intent);
        assertEquals(ChatActivity.class, chat.getClass());
        assertTrue(AppDriver.visibleTexts(chat).contains("Ann Lee"));

        // Reads the dialog id from the peer's side, taking the first dialog listed for it.
        final String dialogId = ann.getDialogs().get(0).getDialogId();
        ((EditText) chat.findViewById(R.id.messageText)).setText("Tea & cake at 5?");
        chat.findViewById(R.id.sendMsgBtn).performClick();
        assertTrue(waitFor(5000, () -> bodies(ann, dialogId).contains("Tea & cake at 5?")));
        // The first push recorded by the backend must carry the sent text as its short text.
        assertTrue(waitFor(5000, () -> "Tea & cake at 5?".equals(BackendServer.pushes().get(0).get("shortText"))));

        ann.sendMessage(dialogId, "Hello from Ann");
        assertTrue(waitFor(5000, () -> AppDriver.visibleTexts(chat).contains("Hello from Ann")));

        // the chat connection is lost: a text sent then says so
        QBServer.chatLogout();
        ((EditText) chat.findViewById(R.id.messageText)).setText("Still there?");
        chat.findViewById(R.id.sendMsgBtn).performClick();
        // Sending with the chat logged out should raise an alert whose message is the connection
        // error string.
        assertEquals(chat.getString(R.string.connectionError), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // a number typed in the picker, a contact with no photo: a chat opens
        tabs.dialogFragment.getView().findViewById(R.id.newGroup).performClick();
        request = nextStarted(tabs);
        SelectUser typed = (SelectUser) follow(request.intent);
        ((EditText) typed.findViewById(R.id.search)).setText("+14155550100");
        // Confirms with no row picked, so the typed number is used as the chat partner.
        typed.onOkClick(null);
        AppDriver.deliverResult(tabs, request, typed);
        assertTrue(waitFor(10000, () -> shadowOf(tabs).peekNextStartedActivity() != null));
        assertEquals(ChatActivity.class, follow(nextStarted(tabs).intent).getClass());
    }

    /**
     * Gives the bodies of the dialog's messages as the peer sees them, fetched again on each call
     * so a waitFor poll sees new arrivals.
     */
    private static List<String> bodies(QBServer.Peer peer, String dialogId) throws Exception {
        List<String> bodies = new ArrayList<>();
        for (QBChatMessage message : peer.getMessages(dialogId)) {
            bodies.add(message.getBody());
        }
        return bodies;
    }
}
