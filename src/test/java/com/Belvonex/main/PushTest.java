package com.Belvonex.main;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.Belvonex.main.activities.FNTabActivity;
import com.Belvonex.main.model.ContactItem;
import com.Belvonex.main.qBlox.ChatActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.utils.DialogUtils;
import com.quickblox.server.QBServer;
import com.quickblox.users.model.QBUser;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;

import static com.Belvonex.main.AppDriver.follow;
import static com.Belvonex.main.AppDriver.nextStarted;
import static com.Belvonex.main.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tab screen (job 5), pushes (job 31) and the settings, balance and rates sync on the tab
 * screen's CHECK_ONLINE timer (job 32), for a customer who signs up (IM on: 0 chat, 1 contacts,
 * 2 recent, 3 services, 4 account).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PushTest extends AppCase {

    /**
     * These are tab indexes with IM on. The services tab is 3 and is not used here.
     */
    private static final int CHAT = 0, CONTACTS = 1, RECENT = 2, ACCOUNT = 4;

    @Before
    public void setUp() throws Exception {
        AppDriver.startDevice("Ann Lee", "+14155550199", "Bob Ray", "+447911123456");
    }

    /** Runs last, on a later tab screen than the process's first. */
    @Test
    public void d_job32_checkOnlineFlagsBringSettingsBalanceAndRates() throws Exception {
        final FNTabActivity tabs = AppDriver.startSignedUp();
        String login = Const.getLogin();
        ((TabLayout) tabs.findViewById(R.id.tabs)).getTabAt(ACCOUNT).select();
        // Wait for the first balance, 0.00, so that the 7.00 below can only come from a later
        // sync.
        assertTrue(waitFor(10000, () -> shows(tabs, R.id.price_txt, "0.00")));

        // Turning callback calls off makes Const.isEnableCB false and hides the callback button.
        BackendServer.setCustomerSetting(login, "callbackCalls", "0");
        BackendServer.setBalance(login, 7);
        // The rates are local, internet and callback for prefix 447, so the internet rate 0.03
        // replaces 0.
        BackendServer.setRate("447", "0.04", "0.03", "0.06");
        // The tab screen asks CHECK_ONLINE every 30 s, on a java.util.Timer (the real clock).
        assertTrue(waitFor(60000, () -> shows(tabs, R.id.price_txt, "7.00")));
        // Settings and rates come in the same sync as the balance but are applied separately, so
        // they are waited for on their own.
        assertTrue(waitFor(10000, () -> !Const.isEnableCB()
                && "0.03".equals(Const.getRateItem("447911123456").getInetRate())));

        View popup = openCallModes(tabs, "Bob Ray");
        assertEquals(View.GONE, popup.findViewById(R.id.backCallBtn).getVisibility());
        assertEquals("0.03 $", ((TextView) popup.findViewById(R.id.inetCallRate)).getText().toString());
    }

    @Test
    public void b_job05_tabsPageAndBackClosesTheOpenLayersBeforeLeaving() throws Exception {
        final FNTabActivity tabs = AppDriver.startSignedUp();
        TabLayout tabLayout = (TabLayout) tabs.findViewById(R.id.tabs);
        ViewPager pager = (ViewPager) tabs.findViewById(R.id.container);
        // Five tabs shows that IM is on. The screen opens on contacts.
        assertEquals(5, tabLayout.getTabCount());
        assertEquals(CONTACTS, pager.getCurrentItem());

        tabLayout.getTabAt(ACCOUNT).select();
        assertEquals(ACCOUNT, pager.getCurrentItem());
        assertTrue(waitFor(10000, () -> tabs.findViewById(R.id.price_txt).isShown()));
        // Paging by the pager must move the tab bar too, as selecting a tab moved the pager.
        pager.setCurrentItem(CHAT);
        assertEquals(CHAT, tabLayout.getSelectedTabPosition());
        assertTrue(waitFor(10000, () -> tabs.findViewById(R.id.newGroup).isShown()));

        View popup = openCallModes(tabs, "Bob Ray");
        // A user's pause: the popup ignores a close in its first 700 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // This back only closes the popup; the activity stays.
        tabs.onBackPressed();
        assertEquals(View.GONE, popup.getVisibility());
        assertFalse(tabs.isFinishing());
        // On the recent tab a back closes the open dialpad first; on contacts it leaves at once.
        tabLayout.getTabAt(RECENT).select();
        assertTrue(waitFor(10000, () -> tabs.recentFragment != null && tabs.recentFragment.getView() != null));
        View dialpad = tabs.recentFragment.getView().findViewById(R.id.dialpad_container);
        // The dialpad may already be open, so open it only when hidden. That way the back below
        // always has one to close.
        if (!dialpad.isShown()) {
            tabs.recentFragment.getView().findViewById(R.id.showDialpad).performClick();
        }
        tabs.onBackPressed();
        assertFalse(dialpad.isShown());
        assertFalse(tabs.isFinishing());
        // With the dialpad open on recent, a back on contacts still leaves at once.
        tabs.recentFragment.getView().findViewById(R.id.showDialpad).performClick();
        tabLayout.getTabAt(CONTACTS).select();
        tabs.onBackPressed();
        assertTrue(tabs.isFinishing());
    }

    @Test
    public void c_job31_pushesNotifyAndOpenTheirScreenAndANewTokenReachesTheBackend() throws Exception {
        AppDriver.startSignedUp();
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Chat sign-in runs in the background. Peers need this id to build a private dialog with
        // the user.
        assertTrue(waitFor(10000, () -> QBServer.getChatUserId() != null));

        // A chat message and a screen push come in while the user is away from the app, and are
        // left in the tray: each tap opens its own screen, in either order (the screen push's tap
        // first with Ann's chat, the chat's first with Bob's). The chat's title, the sender's
        // number, shows as the contact's name.
        String annDialog = null;
        // Each entry is a name of exactly 7 characters, a space, then the number. "Bob Ray
        // 447911123456" gives the name "Bob Ray" and the number "447911123456".
        for (String sender : new String[] {"Ann Lee 14155550199", "Bob Ray 447911123456"}) {
            // With every screen closed, the user is away and the pushes stay in the tray.
            AppDriver.closeAll();
            boolean chatFirst = sender.startsWith("Bob");
            String name = sender.substring(0, 7), text = "Hi from " + name;
            // The peer's chat login is "3_" plus the number. The push title is that number, and it
            // shows as the device contact's name.
            QBServer.Peer peer = QBServer.as(QBServer.signUp(new QBUser("3_" + sender.substring(8), "secret")).getId());
            QBChatDialog dialog = peer.createDialog(DialogUtils.buildPrivateDialog(QBServer.getChatUserId()));
            // Only Ann's pass stores its dialog. Bob's pass keeps Ann's id for the last step.
            annDialog = chatFirst ? annDialog : dialog.getDialogId();
            peer.sendMessage(dialog.getDialogId(), text);
            FirebaseMessagingService.deliver(app, "backend", push("type", "im", "title", sender.substring(8),
                    "message", text, "parameters", "{\"dialogId\":\"" + dialog.getDialogId() + "\"}"), null);
            FirebaseMessagingService.deliver(app, "backend", push("screenID", "myaccount", "title", "Credit",
                    "message", "Top up now"), null);
            // Both pushes use the tag "fono2": a chat push takes id 1000 and a screen push 1001,
            // so both stay in the tray together.
            Notification chat = shadowOf(notifications).getNotification("fono2", 1000);
            Notification screen = shadowOf(notifications).getNotification("fono2", 1001);
            assertEquals(name, chat.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals(text, chat.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            if (chatFirst) {
                opensChat(chat, text);
            }
            // The screen push "myaccount" opens the tab screen on the account tab.
            assertEquals(ACCOUNT, ((ViewPager) open(screen).findViewById(R.id.container)).getCurrentItem());
            if (!chatFirst) {
                opensChat(chat, text);
            }
        }

        // Ann's chat push left unopened, then one from Cy: the tray's notification opens Cy's chat.
        AppDriver.closeAll();
        QBServer.Peer cy = QBServer.as(QBServer.signUp(new QBUser("3_14155550100", "secret")).getId());
        String cyDialog = cy.createDialog(DialogUtils.buildPrivateDialog(QBServer.getChatUserId())).getDialogId();
        cy.sendMessage(cyDialog, "Hi from Cy");
        // Ann's push and then Cy's push both take id 1000, so Cy's replaces Ann's. The chat shows
        // the message sent over chat, not the push text.
        for (String[] sent : new String[][] {{"14155550199", annDialog}, {"14155550100", cyDialog}}) {
            FirebaseMessagingService.deliver(app, "backend", push("type", "im", "title", sent[0],
                    "message", "Hi again", "parameters", "{\"dialogId\":\"" + sent[1] + "\"}"), null);
        }
        opensChat(shadowOf(notifications).getNotification("fono2", 1000), "Hi from Cy");

        // A new push token goes to the backend in UPDATE_SETTINGS.
        FirebaseInstanceIdService.refreshToken(app);
        final String token = FirebaseInstanceId.getInstance().getToken();
        // The token reaches the backend in the background.
        assertTrue(waitFor(10000, () -> token.equals(BackendServer.getPushId(Const.getLogin()))));
    }

    /** Taps the notification; gives the tab screen that the launcher opens. */
    private static FNTabActivity open(Notification notification) throws Exception {
        // The tap opens a first screen, which then starts the tab screen.
        notification.contentIntent.send();
        final Activity splash = follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(waitFor(10000, () -> shadowOf(splash).peekNextStartedActivity() != null));
        return (FNTabActivity) follow(nextStarted(splash).intent);
    }

    /** Taps the chat's notification: the tab screen opens that chat, which shows the message. */
    private static void opensChat(Notification chat, String text) throws Exception {
        final FNTabActivity tabs = open(chat);
        // The tab screen starts the chat screen itself, after it opens.
        assertTrue(waitFor(10000, () -> shadowOf(tabs).peekNextStartedActivity() != null));
        final Activity chatScreen = follow(nextStarted(tabs).intent);
        assertEquals(ChatActivity.class, chatScreen.getClass());
        assertTrue(waitFor(10000, () -> AppDriver.visibleTexts(chatScreen).contains(text)));
    }

    /** Taps the contact on the contacts tab; gives the call modes popup once it shows. */
    private static View openCallModes(final FNTabActivity tabs, String name) {
        ((TabLayout) tabs.findViewById(R.id.tabs)).getTabAt(CONTACTS).select();
        final ListView list = (ListView) tabs.findViewById(R.id.contact_list);
        // Contacts load in the background; the row index is -1 until the name is listed.
        assertTrue(waitFor(10000, () -> row(list, name) >= 0));
        int row = row(list, name);
        // The click needs a row view, so a fresh one is made from the adapter.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
        final View popup = tabs.findViewById(R.id.popupContainer);
        assertTrue(waitFor(10000, () -> popup.getVisibility() == View.VISIBLE));
        return popup;
    }

    private static int row(ListView list, String name) {
        // A missing adapter counts as not found.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (name.equals(((ContactItem) list.getAdapter().getItem(i)).getName())) {
                return i;
            }
        }
        return -1;
    }

    private static boolean shows(Activity activity, int id, String text) {
        TextView view = (TextView) activity.findViewById(id);
        // A view not yet built counts as not showing, so waitFor keeps polling.
        return view != null && text.equals(view.getText().toString());
    }

    private static Map<String, String> push(String... pairs) {
        Map<String, String> data = new HashMap<>();
        // Pairs are key then value; an odd last key is dropped, so push("a", "1", "b") gives
        // {a=1}.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        return data;
    }
}
