package com.Belvonex.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Belvonex.main.activities.FNTabActivity;
import com.Belvonex.main.qBlox.ChatActivity;
import com.Belvonex.main.qBlox.ChatContent;
import com.Belvonex.main.qBlox.ChatHelper;
import com.Belvonex.main.qBlox.CreateGroupDialog;
import com.Belvonex.main.qBlox.SelectUser;
import com.Belvonex.main.qBlox.SelectUsers;
import com.Belvonex.main.utils.DBController;
import com.facebook.accountkit.AccountKit;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.listeners.QBSystemMessageListener;
import com.quickblox.chat.model.QBAttachment;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.chat.utils.DialogUtils;
import com.quickblox.core.request.QBPagedRequestBuilder;
import com.quickblox.server.QBServer;
import com.quickblox.users.model.QBUser;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.stream.Collectors;

import backend.BackendServer;

import static com.Belvonex.main.AppDriver.follow;
import static com.Belvonex.main.AppDriver.nextStarted;
import static com.Belvonex.main.AppDriver.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Chat beyond a 1:1 text (ChatTest): the dialogs list with search and delete, a location, an image
 * and a voice message, group chats, SMS in chat and online status. Ann, Bob and Dee are contacts who use the chat, Cy
 * is a contact who does not. The dialogs list keeps its state for the process, so the methods run
 * in job order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatMoreTest extends AppCase {

    /**
     * Numbers without '+'; the device contacts get them with it, and chat logins are "3_" followed
     * by them.
     */
    private static final String ANN = "14155550199";
    private static final String BOB = "14155550177";
    private static final String CY = "14155550166";
    private static final String DEE = "14155550155";

    @Before
    public void setUp() throws Exception {
        AppDriver.startDevice("Ann Lee", "+" + ANN, "Bob Ray", "+" + BOB, "Cy Poe", "+" + CY,
                "Dee Hill", "+" + DEE);
    }

    @Test
    public void job25DialogsListShowsSearchesAndDeletes() throws Exception {
        QBServer.Peer ann = peer(ANN);
        QBServer.Peer dee = peer(DEE);
        FNTabActivity tabs = AppDriver.startSignedUp();
        View view = openChatTab(tabs);
        final ListView list = view.findViewById(R.id.dialogsList);
        writes(ann, "Are you there?", list, "Ann Lee");
        writes(dee, "Hi!", list, "Dee Hill");
        // Newest first: Dee wrote last, so her row is on top.
        assertEquals(Arrays.asList("Dee Hill", "Ann Lee"), rowNames(list));
        // Ann's row shows her last message.
        assertTrue(texts(list.getChildAt(1)).contains("Are you there?"));

        view.findViewById(R.id.searchBtn).performClick();
        EditText search = view.findViewById(R.id.searchField);
        // Lower-case "ann" still finds "Ann Lee".
        search.setText("ann");
        assertTrue(waitFor(5000, () -> rowNames(list).equals(Arrays.asList("Ann Lee"))));
        // Clearing the search brings back the full list in the same order.
        search.setText("");
        assertTrue(waitFor(5000, () -> rowNames(list).equals(Arrays.asList("Dee Hill", "Ann Lee"))));
        // Filtered again, so the long press below hits Ann's row at position 0.
        search.setText("ann");
        assertTrue(waitFor(5000, () -> rowNames(list).equals(Arrays.asList("Ann Lee"))));

        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(tabs.getString(R.string.removeDialog), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The filtered list empties once the dialog is gone.
        assertTrue(waitFor(5000, () -> list.getAdapter().getCount() == 0));
        // On the server the chat lives on with Ann as its only occupant: the user left it rather
        // than deleting it for both.
        assertEquals(Arrays.asList(ann.getId()), ann.getDialogs().get(0).getOccupants());
        search.setText("");
        // Gone from the full list as well.
        assertTrue(waitFor(5000, () -> rowNames(list).equals(Arrays.asList("Dee Hill"))));
    }

    @Test
    public void job25NewChatRowKeepsNoFlagOfAnother() throws Exception {
        // Eve, a chat user who is no contact, starts a chat that the list learns of by a system
        // message: her row has no stored record and takes over the view of Dee's row
        QBServer.Peer dee = peer(DEE);
        QBServer.Peer eve = peer("14155550144");
        FNTabActivity tabs = AppDriver.startSignedUp();
        final ListView list = openChatTab(tabs).findViewById(R.id.dialogsList);
        writes(dee, "Lunch?", list, "Dee Hill");
        // Row count before Eve's chat, to see exactly one row added.
        final int rows = list.getChildCount();
        assertEquals("Dee Hill", rowNames(list).get(0));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.contactCountryFlag).getVisibility());
        QBChatMessage notice = new QBChatMessage();
        // Type "1" with the dialog id in "_id" tells the list of a new chat.
        notice.setProperty("notification_type", "1");
        notice.setProperty("_id", eve.createDialog(DialogUtils.buildPrivateDialog(QBServer.getChatUserId())).getDialogId());
        notice.setRecipientId(QBServer.getChatUserId());
        eve.sendSystemMessage(notice);
        assertTrue(waitFor(5000, () -> list.getChildCount() == rows + 1));
        // Eve's row is now on top and shows no flag, though its view showed Dee's.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.contactCountryFlag).getVisibility());
    }

    @Test
    public void job27LocationReachesThePeer() throws Exception {
        QBServer.Peer bob = peer(BOB);
        FNTabActivity tabs = AppDriver.startSignedUp();
        View view = openChatTab(tabs);
        final ListView list = view.findViewById(R.id.dialogsList);
        QBChatDialog dialog = writes(bob, "Where are you?", list, "Bob Ray");
        // A child index, used as the position too; the two match only while the list is not
        // scrolled.
        int row = rowNames(list).indexOf("Bob Ray");
        // the chat's reload of the dialog fails: the one at hand loads its history
        QBServer.failNext("getDialog");
        list.performItemClick(list.getChildAt(row), row, 0);
        Activity chat = follow(nextStarted(tabs).intent);
        assertEquals(ChatActivity.class, chat.getClass());
        // The spinner goes once the history has loaded.
        assertTrue(waitFor(5000, () -> chat.findViewById(R.id.progressBar).getVisibility() == View.GONE));
        // the camera refused before, as Android then tells: the photo option asks for it again
        shadowOf(chat.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        chat.findViewById(R.id.attachment).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.attachmentPhoto).performClick();
        // Refused; the location step below runs without the camera.
        AppDriver.answerPermissions(chat, false);

        // The passive provider's last fix is what the location option is checked to send.
        Location here = new Location(LocationManager.PASSIVE_PROVIDER);
        here.setLatitude(51.5);
        here.setLongitude(-0.12);
        shadowOf((LocationManager) chat.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, here);
        chat.findViewById(R.id.attachment).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.attachmentLocation).performClick();
        final String dialogId = dialog.getDialogId();
        // Two messages: Bob's question, then the location.
        assertTrue(waitFor(5000, () -> bob.getMessages(dialogId).size() == 2));
        QBChatMessage location = bob.getMessages(dialogId).get(1);
        assertEquals("location", location.getProperty("type"));
        // Coordinates arrive as strings in the message's properties.
        assertEquals("51.5", location.getProperty("latitude"));
        assertEquals("-0.12", location.getProperty("longitude"));

        // a gallery image through the photo screen, then a voice message from Bob, kept as one; the
        // host gives each test new storage, where the app made its folder at its first start
        new File(Environment.getExternalStorageDirectory(), ChatContent.contentFolder).mkdirs();
        // Three bytes, compared after the round trip through the server.
        byte[] bytes = {1, 2, 3};
        File picture = new File(chat.getCacheDir(), "picture.png");
        Files.write(picture.toPath(), bytes);
        chat.findViewById(R.id.attachment).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.attachmentImage).performClick();
        // The chat asks the photo screen for a result; that screen asks a picker in turn, answered
        // here with the file.
        ShadowActivity.IntentForResult pick = nextStarted(chat);
        Activity photo = follow(pick.intent);
        shadowOf(photo).receiveResult(nextStarted(photo).intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        photo.findViewById(R.id.send).performClick();
        // The photo screen's answer goes back to the chat, which uploads and sends.
        AppDriver.deliverResult(chat, pick, photo);
        assertTrue(waitFor(5000, () -> bob.getMessages(dialogId).size() == 3));
        QBAttachment image = bob.getMessages(dialogId).get(2).getAttachments().iterator().next();
        assertEquals("image", image.getType());
        // The server holds exactly the bytes picked.
        assertArrayEquals(bytes, QBServer.getFile(image.getId()));

        QBChatMessage voice = new QBChatMessage();
        voice.setBody("Audio message");
        voice.setSaveToHistory(true);
        QBAttachment audio = new QBAttachment("audio");
        audio.setId(QBServer.putFile(bytes));
        voice.addAttachment(audio);
        bob.sendMessage(dialogId, voice);
        // Downloads land in the content folder, named after the attachment id with .mp3.
        File stored = new File(Environment.getExternalStorageDirectory() + "/" + ChatContent.contentFolder, audio.getId() + ".mp3");
        assertTrue(waitFor(10000, stored::exists));
        AppDriver.settle(300);
        // The local chat has it under the id it was sent with.
        assertTrue(DBController.getInstance().loadChat(dialogId).stream().anyMatch(m -> m.getId().equals(voice.getId()) && m.getType() == 2));
        // the voice message plays, stops and plays on a new player, the one before released; an
        // image the server no longer has, and one whose upload fails, end their spinners; a clip
        // and an image in one message show, and a tap on that clip, which cannot be prepared, does
        // no harm
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(chat, Uri.fromFile(stored)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ListView messages = chat.findViewById(R.id.messagesList);
        List<MediaPlayer> players = new ArrayList<>();
        // Each new player is recorded, so the first can be checked once it is replaced.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        View play = messages.getChildAt(rowWith(messages, "Audio message")).findViewById(R.id.playPause);
        // Play, stop, play: the third tap makes a new player, and the first must be released by
        // then.
        play.performClick();
        play.performClick();
        play.performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        QBChatMessage lost = new QBChatMessage();
        lost.setBody("Lost photo");
        lost.setSaveToHistory(true);
        QBAttachment gone = new QBAttachment("image");
        // An id the server has no file for.
        gone.setId("gone");
        lost.addAttachment(gone);
        bob.sendMessage(dialogId, lost);
        // The incoming spinner must end even though the download fails.
        assertTrue(waitFor(5000, () -> texts(messages).contains("Lost photo") && messages.getChildAt(
                rowWith(messages, "Lost photo")).findViewById(R.id.loading_in).getVisibility() == View.GONE));
        // The next upload fails.
        QBServer.failNext("putFile");
        chat.findViewById(R.id.attachment).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.attachmentImage).performClick();
        pick = nextStarted(chat);
        photo = follow(pick.intent);
        shadowOf(photo).receiveResult(nextStarted(photo).intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ((EditText) photo.findViewById(R.id.editText)).setText("Not sent");
        photo.findViewById(R.id.send).performClick();
        AppDriver.deliverResult(chat, pick, photo);
        // The outgoing spinner must end although the upload failed.
        assertTrue(waitFor(5000, () -> texts(messages).contains("Not sent") && messages.getChildAt(
                rowWith(messages, "Not sent")).findViewById(R.id.loading_out).getVisibility() == View.GONE));
        QBChatMessage both = new QBChatMessage();
        both.setBody("Two files");
        both.setSaveToHistory(true);
        for (String type : Arrays.asList("audio", "image")) {
            QBAttachment file = new QBAttachment(type);
            file.setId(QBServer.putFile(bytes));
            both.addAttachment(file);
        }
        bob.sendMessage(dialogId, both);
        // The audio, added first; its download shows the message is in.
        String clip = both.getAttachments().iterator().next().getId();
        assertTrue(waitFor(10000, () -> new File(stored.getParentFile(), clip + ".mp3").exists()));
        AppDriver.settle(300);
        // The clip was never registered as media, so it cannot be prepared; the tap must not
        // throw.
        messages.getChildAt(rowWith(messages, "Two files")).findViewById(R.id.playPause).performClick();
    }

    @Test
    public void job28GroupChatHasItsMembersWhoAreTold() throws Exception {
        QBServer.Peer ann = peer(ANN);
        QBServer.Peer bob = peer(BOB);
        final List<QBChatMessage> toAnn = new ArrayList<>();
        // Collects every system message Ann gets, from before the group exists.
        ann.addSystemMessageListener(new QBSystemMessageListener() {
            @Override
            public void processMessage(QBChatMessage message) {
                toAnn.add(message);
            }

            @Override
            public void processError(QBChatException e, QBChatMessage message) {
            }
        });
        FNTabActivity tabs = AppDriver.startSignedUp();
        View view = openChatTab(tabs);

        view.findViewById(R.id.newDialogBtn).performClick();
        // Kept to hand the create screen's answer back to the tabs.
        ShadowActivity.IntentForResult groupRequest = nextStarted(tabs);
        Activity create = follow(groupRequest.intent);
        assertEquals(CreateGroupDialog.class, create.getClass());
        ((EditText) create.findViewById(R.id.dialogName)).setText("Weekend");
        clickText(create, create.getString(R.string.chat_next));
        ShadowActivity.IntentForResult membersRequest = nextStarted(create);
        Activity members = follow(membersRequest.intent);
        assertEquals(SelectUsers.class, members.getClass());
        final ListView users = members.findViewById(R.id.usersList);
        assertTrue(waitFor(5000, () -> texts(users).containsAll(Arrays.asList("Ann Lee", "Bob Ray"))));
        users.getChildAt(rowWith(users, "Ann Lee")).performClick();
        users.getChildAt(rowWith(users, "Bob Ray")).performClick();
        clickText(members, members.getString(R.string.chat_ok));
        // Innermost first: the create screen has its members before it answers the tabs.
        AppDriver.deliverResult(create, membersRequest, members);
        AppDriver.deliverResult(tabs, groupRequest, create);

        // The tabs start the new chat once the group is made.
        assertTrue(waitFor(10000, () -> shadowOf(tabs).peekNextStartedActivity() != null));
        // the members' lookup fails: the history loads all the same
        QBServer.failNext("getUsersByIds");
        Activity chat = follow(nextStarted(tabs).intent);
        assertEquals(ChatActivity.class, chat.getClass());
        assertTrue(waitFor(5000, () -> chat.findViewById(R.id.progressBar).getVisibility() == View.GONE));
        QBChatDialog group = null;
        // Found by name among Bob's chats; none found leaves null and fails below.
        for (QBChatDialog dialog : bob.getDialogs()) {
            if ("Weekend".equals(dialog.getName())) {
                group = dialog;
            }
        }
        assertEquals(QBDialogType.GROUP, group.getType());
        // Compared as sets, since the occupants come in no fixed order.
        assertEquals(new HashSet<>(Arrays.asList(QBServer.getChatUserId(), ann.getId(), bob.getId())),
                new HashSet<>(group.getOccupants()));
        final String groupId = group.getDialogId();
        assertTrue(waitFor(5000, () -> !toAnn.isEmpty()));
        // Ann's first notice is "1", a new chat, with the group's id.
        assertEquals("1", toAnn.get(0).getProperty("notification_type"));
        assertEquals(groupId, toAnn.get(0).getProperty("_id"));
        // leaving the group tells each member
        ChatHelper.getInstance().sendLeave();
        // Leaving sends type "2".
        assertTrue(waitFor(5000, () -> toAnn.stream().anyMatch(m -> "2".equals(m.getProperty("notification_type")))));
    }

    @Test
    public void job28GroupPhotoAsksForTheCameraAgainAndEndsAFailedUpload() throws Exception {
        FNTabActivity tabs = AppDriver.startSignedUp();
        openChatTab(tabs).findViewById(R.id.newDialogBtn).performClick();
        final Activity create = follow(nextStarted(tabs).intent);
        // the camera refused once, as Android then tells: the photo option asks for it again
        create.findViewById(R.id.photoSample).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.attachmentPhoto).performClick();
        // First refusal, with no rationale flag set yet.
        AppDriver.answerPermissions(create, false);
        // Set only after the first refusal, as Android does once a permission was refused.
        shadowOf(create.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        create.findViewById(R.id.photoSample).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.attachmentPhoto).performClick();
        // The second tap asks again instead of giving up.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted(create).intent.getAction());

        // a gallery picture whose upload fails: the loading indicator goes, the screen stays
        new File(Environment.getExternalStorageDirectory(), ChatContent.contentFolder).mkdirs();
        File picture = new File(create.getCacheDir(), "group.png");
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        create.findViewById(R.id.photoSample).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.attachmentImage).performClick();
        // The gallery answer goes straight to the create screen.
        shadowOf(create).receiveResult(nextStarted(create).intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ((EditText) create.findViewById(R.id.dialogName)).setText("Trip");
        QBServer.failNext("putFile");
        clickText(create, create.getString(R.string.chat_next));
        // The spinner ends though the upload failed.
        assertTrue(waitFor(5000, () -> create.findViewById(R.id.imageLoading).getVisibility() == View.GONE));
        // Nothing started: the screen stays open.
        assertEquals(null, nextStarted(create));
    }

    @Test
    public void job28GroupPictureShowsOnlyInItsOwnRow() throws Exception {
        // Bob starts a group with a picture; its row downloads the picture, and the row's view is
        // reused for Dee's chat while a download is still on its way
        QBServer.Peer bob = peer(BOB);
        QBServer.Peer dee = peer(DEE);
        FNTabActivity tabs = AppDriver.startSignedUp();
        final ListView list = openChatTab(tabs).findViewById(R.id.dialogsList);
        new File(Environment.getExternalStorageDirectory(), ChatContent.contentFolder).mkdirs();
        writes(dee, "Lunch?", list, "Dee Hill");
        QBChatDialog band = DialogUtils.buildDialog("Band", QBDialogType.GROUP, Arrays.asList(QBServer.getChatUserId(), bob.getId()));
        // The group's photo is a stored file's id.
        band.setPhoto(QBServer.putFile(new byte[]{1, 2, 3}));
        QBChatMessage notice = new QBChatMessage();
        notice.setProperty("notification_type", "1");
        notice.setProperty("_id", bob.createDialog(band).getDialogId());
        notice.setRecipientId(QBServer.getChatUserId());
        bob.sendSystemMessage(notice);
        // The row caches the picture under its photo id with .png.
        File cached = new File(Environment.getExternalStorageDirectory() + "/" + ChatContent.contentFolder, band.getPhoto() + ".png");
        assertTrue(waitFor(5000, cached::exists));
        // Deleted so the next getView downloads it again.
        cached.delete();
        // A Band row built from scratch, then handed straight back to show Dee while its download
        // runs.
        View row = list.getAdapter().getView(rowNames(list).indexOf("Band"), null, list);
        list.getAdapter().getView(rowNames(list).indexOf("Dee Hill"), row, list);
        // The late download still lands in the cache.
        assertTrue(waitFor(5000, cached::exists));
        AppDriver.settle(300);
        // The reused row keeps Dee's default picture, not Band's.
        assertEquals(R.drawable.user_contact, shadowOf(((ImageView) row.findViewById(R.id.localCallImg)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void job29SmsInChatAsksThePriceAndSends() throws Exception {
        QBServer.Peer ann = peer(ANN);
        FNTabActivity tabs = AppDriver.startSignedUp();
        View view = openChatTab(tabs);
        // a chat with Ann opened first, whose name the SMS chat must not take
        ListView list = view.findViewById(R.id.dialogsList);
        writes(ann, "Book club?", list, "Ann Lee");
        int row = rowNames(list).indexOf("Ann Lee");
        list.performItemClick(list.getChildAt(row), row, 0);
        // Opened only so the SMS chat below follows a chat with a name.
        follow(nextStarted(tabs).intent);

        view.findViewById(R.id.newSmsDialog).performClick();
        ShadowActivity.IntentForResult request = nextStarted(tabs);
        Activity select = follow(request.intent);
        assertEquals(SelectUser.class, select.getClass());
        final ListView contacts = select.findViewById(R.id.usersList);
        assertTrue(waitFor(5000, () -> texts(contacts).contains("Cy Poe")));
        int cy = rowWith(contacts, "Cy Poe");
        // Cy is a contact with no chat user, so this makes an SMS chat.
        contacts.performItemClick(contacts.getChildAt(cy), cy, 0);
        AppDriver.deliverResult(tabs, request, select);
        // The tabs open the SMS chat once the choice is back.
        assertTrue(waitFor(10000, () -> shadowOf(tabs).peekNextStartedActivity() != null));
        final Activity chat = follow(nextStarted(tabs).intent);
        assertEquals(ChatActivity.class, chat.getClass());
        assertEquals("Cy Poe", ((TextView) chat.findViewById(R.id.name)).getText().toString());

        ((EditText) chat.findViewById(R.id.messageText)).setText("Hello Cy");
        chat.findViewById(R.id.sendMsgBtn).performClick();
        // Sending shows the price first; nothing goes out until it is confirmed.
        AlertDialog price = ShadowAlertDialog.getLatestAlertDialog();
        // The receiver is shown with '+'.
        assertEquals("+" + CY, ((TextView) price.findViewById(R.id.receive)).getText().toString());
        assertTrue(((TextView) price.findViewById(R.id.amount)).getText().toString().startsWith("0.05"));
        assertTrue(BackendServer.smsSent().isEmpty());
        price.findViewById(R.id.send).performClick();
        assertTrue(waitFor(10000, () -> !BackendServer.smsSent().isEmpty()));
        Map<String, String> sms = BackendServer.smsSent().get(0);
        // The backend gets the number without '+'.
        assertEquals(CY, sms.get("to"));
        assertEquals("Hello Cy", sms.get("message"));

        // a second text, its & and + as typed; both reach the chat on the server, and Cy's reply shows
        ((EditText) chat.findViewById(R.id.messageText)).setText("See you at 5 & bring +1");
        chat.findViewById(R.id.sendMsgBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.send).performClick();
        assertTrue(waitFor(10000, () -> BackendServer.smsSent().size() == 2));
        // '&' and '+' reach the backend unchanged.
        assertEquals("See you at 5 & bring +1", BackendServer.smsSent().get(1).get("message"));
        String dialogId = sms.get("dialogId");
        // Cy's chat user, "3_" and his number, has to exist by now; get(0) fails otherwise.
        QBServer.Peer cyUser = QBServer.as(QBServer.getUsersByLogins(Arrays.asList("3_" + CY), new QBPagedRequestBuilder()).get(0).getId());
        // Both texts, in sending order, are in the chat on the server.
        assertTrue(waitFor(5000, () -> cyUser.getMessages(dialogId).stream().map(QBChatMessage::getBody).collect(Collectors.toList()).equals(Arrays.asList("Hello Cy", "See you at 5 & bring +1"))));
        cyUser.sendMessage(dialogId, "OK see you");
        // Cy's reply shows in the open chat.
        assertTrue(waitFor(5000, () -> AppDriver.visibleTexts(chat).contains("OK see you")));

        // a typed number: the chat is named after it, and the SMS goes to it
        view.findViewById(R.id.newSmsDialog).performClick();
        request = nextStarted(tabs);
        select = follow(request.intent);
        ((EditText) select.findViewById(R.id.search)).setText("+14155550100");
        clickText(select, select.getString(R.string.chat_ok));
        AppDriver.deliverResult(tabs, request, select);
        assertTrue(waitFor(10000, () -> shadowOf(tabs).peekNextStartedActivity() != null));
        final Activity typed = follow(nextStarted(tabs).intent);
        assertEquals("+14155550100", ((TextView) typed.findViewById(R.id.name)).getText().toString());
        ((EditText) typed.findViewById(R.id.messageText)).setText("Hi there");
        typed.findViewById(R.id.sendMsgBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.send).performClick();
        assertTrue(waitFor(10000, () -> BackendServer.smsSent().size() == 3));
        // Sent to the typed number without '+'.
        assertEquals("14155550100", BackendServer.smsSent().get(2).get("to"));
        assertEquals("Hi there", BackendServer.smsSent().get(2).get("message"));
    }

    @Test
    public void job30CheckOnlineMarksThePeerOnline() throws Exception {
        // Ann's chat user is older than the app's user: she is the first occupant of their chat
        QBServer.Peer ann = peer(ANN);
        signsInOnTheirPhone(ANN);
        FNTabActivity tabs = AppDriver.startSignedUp();
        View view = openChatTab(tabs);
        // Ann's id is lower than the user's, making her the first occupant.
        assertTrue(ann.getId() < QBServer.getChatUserId());
        final ListView list = view.findViewById(R.id.dialogsList);
        writes(ann, "I'm back", list, "Ann Lee");
        // The online mark shows once the backend counts Ann as signed in.
        assertTrue(waitFor(10000, () -> list.getChildAt(rowNames(list).indexOf("Ann Lee"))
                .findViewById(R.id.isOnline).getVisibility() == View.VISIBLE));
        int row = rowNames(list).indexOf("Ann Lee");
        list.performItemClick(list.getChildAt(row), row, 0);
        Activity chat = follow(nextStarted(tabs).intent);
        assertEquals(tabs.getString(R.string.online), ((TextView) chat.findViewById(R.id.lastSeen)).getText().toString());
    }

    /** The contact signs in to the app on their own phone: the backend counts them online. */
    private static void signsInOnTheirPhone(String phone) throws Exception {
        String code = AccountKit.issueCode("+" + phone);
        HttpURLConnection http = (HttpURLConnection) new URL(BackendServer.getBaseUrl()
                + "/api/app/registerCustomerAccountKit?os=android&appId=3&appVer=1&lang=en&countryIso=US").openConnection();
        http.setDoOutput(true);
        // The body carries only the code; the other fields go in the query.
        http.getOutputStream().write(("code=" + code).getBytes("UTF-8"));
        try (Scanner reply = new Scanner(http.getInputStream(), "UTF-8")) {
            // "\\A" reads the whole reply as one token; the check is a plain substring match.
            assertTrue(reply.useDelimiter("\\A").next().contains("\"error\":false"));
        }
    }

    /** A contact who uses the chat: a customer of the backend with a chat user, online. */
    private static QBServer.Peer peer(String phone) throws Exception {
        // A backend customer first, then the chat user.
        BackendServer.addCustomer(phone);
        ArrayList<QBUser> found = QBServer.getUsersByLogins(Arrays.asList("3_" + phone), new QBPagedRequestBuilder());
        // Reused when an earlier test in this process made the user; otherwise signed up.
        Integer id = found.isEmpty() ? QBServer.signUp(new QBUser("3_" + phone, "secret")).getId() : found.get(0).getId();
        return QBServer.as(id);
    }

    /** Selects the chat tab and gives the dialogs list's view once the chat user is in. */
    private static View openChatTab(final FNTabActivity tabs) {
        ((TabLayout) tabs.findViewById(R.id.tabs)).getTabAt(0).select();
        // The list is ready only when its view, the chat user id and at least one chat user among
        // the contacts are all there.
        assertTrue(waitFor(10000, () -> tabs.dialogFragment != null && tabs.dialogFragment.getView() != null
                && QBServer.getChatUserId() != null && !DBController.getInstance().getIMUsers().isEmpty()));
        return tabs.dialogFragment.getView();
    }

    /** The peer opens a 1:1 chat with the user and writes; gives the dialog once its row shows. */
    private static QBChatDialog writes(QBServer.Peer peer, String text, final ListView list, final String name)
            throws Exception {
        // A 1:1 chat with the app's chat user.
        QBChatDialog dialog = peer.createDialog(DialogUtils.buildPrivateDialog(QBServer.getChatUserId()));
        peer.sendMessage(dialog.getDialogId(), text);
        assertTrue(waitFor(10000, () -> rowNames(list).contains(name)));
        return dialog;
    }

    /**
     * Names of laid-out rows only, top to bottom; rows scrolled off are missing.
     */
    private static List<String> rowNames(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.contactName)).getText().toString());
        }
        return names;
    }

    /**
     * Child index of the first row holding the text; fails the test when there is none.
     */
    private static int rowWith(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return i;
            }
        }
        throw new AssertionError("No row with " + text);
    }

    /**
     * Taps the first view, in tree order, whose text is exactly the given one.
     */
    private static void clickText(Activity activity, String text) {
        for (View view : all(activity.getWindow().getDecorView())) {
            if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("Nothing shows " + text);
    }

    /**
     * Texts of all TextViews, empty and hidden ones included.
     */
    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (View view : all(root)) {
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    /**
     * Pre-order: the root first, then each child's subtree.
     */
    private static List<View> all(View root) {
        List<View> views = new ArrayList<>();
        views.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                views.addAll(all(((ViewGroup) root).getChildAt(i)));
            }
        }
        return views;
    }
}
