/*
 * Wraps the QuickBlox SDK for the app: configuring the SDK, REST sign-in followed by chat login,
 * creating, loading and joining dialogs, sending messages, attachments and system notices, and
 * mapping Blox user ids to local contacts. One shared instance holds the state the methods pass
 * between them. The dialog field is the current dialog read by sendJoin, sendLeave,
 * prepareMessage, sendMessage, join and both notice builders. The user field is built lazily from
 * the stored login and code and reused by every sign-in path. Calls need an order: init before any
 * SDK request, a sign-in before chatLogin, and chatLogin before listeners can attach.
 */
package com.Belvonex.main.qBlox;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import com.Belvonex.main.Const;
import com.Belvonex.main.FNApplication;
import com.Belvonex.main.Interaction;
import com.Belvonex.main.Logger;
import com.Belvonex.main.R;
import com.Belvonex.main.activities.FNTabActivity;
import com.Belvonex.main.model.ContactItem;
import com.Belvonex.main.model.FNDialog;
import com.Belvonex.main.model.IMUser;
import com.Belvonex.main.qBlox.callback.QbEntityCallbackTwoTypeWrapper;
import com.Belvonex.main.qBlox.callback.QbEntityCallbackWrapper;
import com.Belvonex.main.utils.DBController;
import com.Belvonex.main.utils.PhoneUtil;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quickblox.auth.session.QBSettings;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBIncomingMessagesManager;
import com.quickblox.chat.QBRestChatService;
import com.quickblox.chat.QBSystemMessagesManager;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.listeners.QBChatDialogMessageListener;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialogCustomData;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.chat.request.QBMessageGetBuilder;
import com.quickblox.chat.request.QBMessageUpdateBuilder;
import com.quickblox.chat.utils.DialogUtils;
import com.quickblox.content.QBContent;
import com.quickblox.content.model.QBFile;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.QBProgressCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBPagedRequestBuilder;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are plain instance state, written by setters and by SDK callbacks, so the last call to
 * finish decides what dialog or user later methods see.
 */
public class ChatHelper {
    /**
     * The first three values go to QBSettings.init and the account key to setAccountKey, both
     * inside init.
     */
    static final String ACCOUNT_KEY = "YOUR_ACCOUNT_KEY";
    static final String APP_ID = "YOUR_APP_ID";
    static final String AUTH_KEY = "YOUR_AUTH_KEY";
    static final String AUTH_SECRET = "YOUR_AUTH_SECRET";

    /**
     * Joined to the login with an underscore to form the QuickBlox login, e.g. login "12345"
     * becomes "3_12345"; getUserByLogin builds names the same way, so lookups match the names used
     * to sign in.
     */
    public final static String loginPrefix = "3";
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static ChatHelper ourInstance = new ChatHelper();
    QBChatService chatService;
    private QBUser user;
    /**
     * -1 means no recipient chosen; createChat does nothing while it holds -1.
     */
    private int recipientUserId = -1;
    private QBChatDialog dialog;
    /**
     * Guards init so the SDK settings are applied once per process.
     */
    private boolean isInit = false;
    private ArrayList<Integer> selectedUsers;
    /**
     * Set only by QLogin after chat login succeeds; login and chatLogin on their own leave it
     * false.
     */
    private boolean loggedIn = false;
    private ContactItem selectedUser;

    private String dialogName;
    private String dlgName;
    private FNDialog recipient;
    private String dialogToStartId;
    private String currentDialogId;

    public String getCurrentDialogId() {
        return currentDialogId;
    }

    public void setCurrentDialogId(String currentDialogId) {
        this.currentDialogId = currentDialogId;
    }

    private ChatHelper() {
    }

    public ArrayList<Integer> getSelectedUsers() {
        return selectedUsers;
    }

    public ContactItem getSelectedUser() {
        return selectedUser;
    }

    public void setSelectedUser(ContactItem selectedUser) {
        this.selectedUser = selectedUser;
    }

    public static ChatHelper getInstance() {
        return ourInstance;
    }

    public QBChatService getChatService() {
        return chatService;
    }

    /**
     * A second call does nothing, even if the first one's settings were later changed elsewhere.
     */
    public void init() {
        if (!isInit) {
            isInit = true;
            QBSettings.getInstance().init(FNApplication.getAppContext(), APP_ID, AUTH_KEY, AUTH_SECRET);
            QBSettings.getInstance().setAccountKey(ACCOUNT_KEY);
            // SDK push is turned off; pushes to other occupants are sent by sendMessage as HTTP
            // requests instead.
            QBSettings.getInstance().setEnablePushNotification(false);
        }
    }

    /**
     * Signs up with the same lazily built user that the sign-in methods reuse; the outcome is not
     * reported to the caller.
     */
    public void createAcc(final Activity ctx) {
        if (user == null)
            user = new QBUser(loginPrefix + "_" + Const.getLogin(), Const.getCode());
        QBUsers.signUp(user).performAsync(new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(QBUser result, Bundle params) {
            }

            @Override
            public void onError(QBResponseException e) {
            }
        });
    }

    private void toast(final Activity ctx, final String text) {
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * The returned user is not stored in the field, only its id through Const.saveQUser, which is
     * why getUserId falls back to the saved id when the field's id is null. Success and error are
     * passed through to callback unchanged.
     */
    public void login(final Activity ctx, final QBEntityCallback callback) {
        if (user == null)
            user = new QBUser(loginPrefix + "_" + Const.getLogin(), Const.getCode());

        QBUsers.signIn(user).performAsync(new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(QBUser result, Bundle params) {
                Const.saveQUser(result.getId());
                callback.onSuccess(result, params);
            }

            @Override
            public void onError(QBResponseException e) {
                callback.onError(e);
            }
        });
    }

    /**
     * Uses the user field, so a sign-in method must have built it first. The configuration is
     * registered before login so the autojoin and keep-alive settings apply to this connection.
     */
    public void chatLogin(final Activity activity, final QBEntityCallback callback) {
        chatService = QBChatService.getInstance();
        QBChatService.ConfigurationBuilder builder = new QBChatService.ConfigurationBuilder();
        builder.setAutojoinEnabled(true);
        builder.setSocketTimeout(0);
        builder.setKeepAlive(true);

        QBChatService.setConfigurationBuilder(builder);
        chatService.login(user, new QBEntityCallback() {
            @Override
            public void onSuccess(Object o, Bundle bundle) {
                callback.onSuccess(o, bundle);
            }

            @Override
            public void onError(QBResponseException e) {
                callback.onError(e);
            }
        });
    }

    /**
     * Chains REST sign-in and chat login; only when both succeed is loggedIn set. Errors at either
     * step are dropped, leaving loggedIn false.
     */
    public void QLogin(final Activity ctx) {
        if (user == null)
            user = new QBUser(loginPrefix + "_" + Const.getLogin(), Const.getCode());

        QBUsers.signIn(user).performAsync(new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(QBUser result, Bundle params) {
                Const.saveQUser(result.getId());

                chatLogin(ctx, new QBEntityCallback() {
                    @Override
                    public void onSuccess(Object o, Bundle bundle) {
                        loggedIn = true;
                    }

                    @Override
                    public void onError(QBResponseException e) {

                    }
                });
            }

            @Override
            public void onError(QBResponseException e) {
            }
        });
    }

    /**
     * Needs chatService, which only chatLogin sets. The service is destroyed only after a
     * successful logout; when not logged in nothing happens.
     */
    public void chatLogOut(final Activity activity) {
        boolean isLoggedIn = chatService.isLoggedIn();
        if (isLoggedIn) {
            chatService.logout(new QBEntityCallback() {
                @Override
                public void onSuccess(Object o, Bundle bundle) {
                    chatService.destroy();
                }

                @Override
                public void onError(QBResponseException errors) {

                }
            });
        }
    }

    /**
     * Builds a one-to-one dialog with recipientUserId and, on success, replaces the dialog field
     * with the server copy, which carries the id. With recipientUserId at -1 no request is made
     * and neither callback runs.
     */
    public void createChat(final QBEntityCallback<QBChatDialog> callBack) {
        ArrayList<Integer> occupantIdsList = new ArrayList<Integer>();
        if (recipientUserId != -1) {
            dialog = DialogUtils.buildPrivateDialog(recipientUserId);
            dialog.setUserId(user.getId());
            QBRestChatService.createChatDialog(dialog).performAsync(new QBEntityCallback<QBChatDialog>() {
                @Override
                public void onSuccess(QBChatDialog result, Bundle params) {
                    dialog = result;
                    callBack.onSuccess(result, params);
                }

                @Override
                public void onError(QBResponseException responseException) {
                    callBack.onError(responseException);
                }
            });
        }
    }


    /**
     * Custom-data key marking a dialog as SMS; prepareSMSDialog sets it to true.
     */
    public static final String IS_SMS = "isSmsChat";
    public static final int SMS_TYPE = 1;
    /**
     * Needs selectedUser and recipientUserId set first. Builds a group dialog named after the
     * selected contact, with the recipient as its only listed occupant and the SMS flag in custom
     * data class "DialogParam". The result goes into a local, so the dialog field is untouched
     * until createGroupChat assigns it.
     */
    public QBChatDialog prepareSMSDialog() {

	     ArrayList<Integer> occupantIds = new ArrayList<>(1);
	     occupantIds.add(recipientUserId);

        // smsChat works through qb server groupChat
        QBChatDialog dialog = DialogUtils.buildDialog(selectedUser.getName(),
                QBDialogType.GROUP, occupantIds);

        QBDialogCustomData qbDialogCustomData = new QBDialogCustomData("DialogParam");
        qbDialogCustomData.putBoolean(IS_SMS, true);
        dialog.setCustomData(qbDialogCustomData);

        return dialog;
    }

    /**
     * When isSms is false the dialog already in the field is sent, e.g. one given through
     * setDialog; if the field is null no request is made and callBack is never called.
     */
    public void createGroupChat(boolean isSms, final QBEntityCallback<QBChatDialog> callBack) {
        ArrayList<Integer> occupantIdsList = new ArrayList<Integer>();
        if (isSms){
            dialog = prepareSMSDialog();
        }

        if (dialog != null) {
            QBRestChatService.createChatDialog(dialog).performAsync(new QBEntityCallback<QBChatDialog>() {
                @Override
                public void onSuccess(QBChatDialog result, Bundle params) {
                    // The field must hold the server copy before sendJoin, because the notices
                    // read the dialog id and room jid from it; join notices go out before the
                    // caller is told of success.
                    dialog = result;
                    sendJoin();
                    callBack.onSuccess(result, params);
                }

                @Override
                public void onError(QBResponseException responseException) {
                    callBack.onError(responseException);
                }
            });
        }
    }

    /**
     * Sends one creation notice per occupant through the system messages channel. Each needs its
     * own recipient, so a fresh message is built each pass. A send failure is printed and the loop
     * moves on to the next occupant.
     */
    public void sendJoin() {
        // Publish event by using QBSystemMessagesManager:
        QBSystemMessagesManager systemMessagesManager = QBChatService.getInstance().getSystemMessagesManager();
        QBChatMessage chatMessage;
        long time;
        for (Integer userID : dialog.getOccupants()) {
            // Create QBEvent notification
            chatMessage = createChatNotificationForGroupChatCreation();

            // Stamped in milliseconds as a string; prepareMessage stamps seconds instead.
            time = new Date().getTime();
            chatMessage.setProperty("date_sent", time + "");
            chatMessage.setRecipientId(userID);

            // send notification
            try {
                systemMessagesManager.sendSystemMessage(chatMessage);
            } catch (SmackException.NotConnectedException | IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the leave notice to each occupant, as sendJoin does the creation notice.
     */
    public void sendLeave() {
        QBSystemMessagesManager systemMessagesManager = QBChatService.getInstance().getSystemMessagesManager();

        QBChatMessage chatMessage;
        long time;
        // Unlike sendJoin, one message is built and timestamped once, and only its recipient is
        // overwritten before each send.
        chatMessage = createChatNotificationForGroupChatLeave();

        time = new Date().getTime();
        chatMessage.setProperty("date_sent", time + "");

        for (Integer userID : dialog.getOccupants()) {
            chatMessage.setRecipientId(userID);
            try {
                systemMessagesManager.sendSystemMessage(chatMessage);
            } catch (SmackException.NotConnectedException | IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public QBChatDialog getDialog() {
        return dialog;
    }


    /**
     * Does not store the loaded dialog; the caller decides whether to pass it to setDialog.
     */
    public void loadDialog(String dlgId, final QBEntityCallback<QBChatDialog> cb) {
        QBRestChatService.getChatDialogById(dlgId).performAsync(new QBEntityCallback<QBChatDialog>() {
            @Override
            public void onSuccess(QBChatDialog chatDialog, Bundle bundle) {
                cb.onSuccess(chatDialog, bundle);
            }

            @Override
            public void onError(QBResponseException e) {
                cb.onError(e);
            }
        });
    }

    /**
     * Fetches at most 500 messages of the dialog, newer than updatedAt. Passing -1 drops the
     * filter, so the first 500 returned by the server are loaded.
     */
    public void loadChatHistory(final long updatedAt, QBChatDialog newDialog, final QBEntityCallback<ArrayList<QBChatMessage>> callback) {

        final QBMessageGetBuilder messageGetBuilder = new QBMessageGetBuilder();
        messageGetBuilder.setLimit(500);
        if (updatedAt != -1)
            messageGetBuilder.gt("updated_at", "" + updatedAt);

        QBRestChatService.getDialogMessages(newDialog, messageGetBuilder).performAsync(new QbEntityCallbackWrapper<ArrayList<QBChatMessage>>(callback) {
            @Override
            public void onSuccess(ArrayList<QBChatMessage> messages, Bundle args) {
                // A set keeps each sender once, e.g. senders 5, 7, 5 give {5, 7}.
                Set<Integer> userIdsList = new HashSet<Integer>();
                for (QBChatMessage message : messages) {
                    userIdsList.add(message.getSenderId());
                }

                // With no messages the user lookup is skipped and the empty list goes straight to
                // callback. onError is not overridden here, so errors follow what
                // QbEntityCallbackWrapper does with callback.
                if (!userIdsList.isEmpty()) {
                    getUsersFromMessages(messages, userIdsList, callback);
                } else {
                    callback.onSuccess(messages, args);
                }
            }
        });

    }

    /**
     * One page sized to the number of ids, so all requested users fit in it. On success callback
     * gets the original messages; the users list itself is not passed on.
     */
    private void getUsersFromMessages(final ArrayList<QBChatMessage> messages, Set<Integer> userIdsList, final QBEntityCallback<ArrayList<QBChatMessage>> callback) {
        QBPagedRequestBuilder requestBuilder = new QBPagedRequestBuilder(userIdsList.size(), 1);
        QBUsers.getUsersByIDs(userIdsList, requestBuilder).performAsync(new QbEntityCallbackTwoTypeWrapper<ArrayList<QBUser>, ArrayList<QBChatMessage>>(callback) {
            @Override
            public void onSuccess(ArrayList<QBUser> users, Bundle params) {
                callback.onSuccess(messages,params);
            }
        });
    }

    /**
     * Prefers the id on the user field and falls back to the id saved by login, e.g. after login
     * the field's id may still be null and the saved value is returned.
     */
    public int getUserId() {
    	return ((user != null)&&(user.getId()!=null) ? user.getId() : Const.getQUserId());
    }

    public void setDialog(QBChatDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Retries every second until chatLogin has set chatService. new Handler() binds to the calling
     * thread's Looper, so this must be called from a thread that has one, such as the main thread.
     * If the incoming manager is null it returns with no retry.
     */
    public void chatListener(final QBChatDialogMessageListener listener) {
        if (chatService == null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    chatListener(listener);
                }
            }, 1000);
            Logger.e("MSG listener NOT added, retry in 1 sec");
            return;
        }

        QBIncomingMessagesManager incomingMessagesManager = chatService.getIncomingMessagesManager();
        if (incomingMessagesManager == null)
            return;
        Logger.e("MSG listener added");
        // Every successful call adds another listener, so calling twice delivers each message
        // twice. Errors reported by the SDK are dropped.
        incomingMessagesManager.addDialogMessageListener(new QBChatDialogMessageListener() {
            @Override
            public void processMessage(String dialogId, QBChatMessage chatMessage, Integer senderId) {
                listener.processMessage(dialogId, chatMessage, senderId);
            }

            @Override
            public void processError(String dialogId, QBChatException exception, QBChatMessage message, Integer senderId) {

            }
        });
    }

    /**
     * Asks for page 1 with 50 per page, so at most 50 of the given ids come back.
     */
    public void getUsersById(ArrayList<Integer> usersIds, final QBEntityCallback<ArrayList<QBUser>> cb) {
        QBPagedRequestBuilder pagedRequestBuilder = new QBPagedRequestBuilder();
        pagedRequestBuilder.setPage(1);
        pagedRequestBuilder.setPerPage(50);
        QBUsers.getUsersByIDs(usersIds, pagedRequestBuilder).performAsync(new QBEntityCallback<ArrayList<QBUser>>() {
            @Override
            public void onSuccess(ArrayList<QBUser> qbUsers, Bundle bundle) {
                cb.onSuccess(qbUsers, bundle);
            }

            @Override
            public void onError(QBResponseException e) {
                cb.onError(e);
            }
        });
    }

    /**
     * The login gets the same prefix as sign-in, e.g. "555" is searched as "3_555".
     */
    public void getUserByLogin(String login, final QBEntityCallback<ArrayList<QBUser>> cb) {
        QBPagedRequestBuilder pagedRequestBuilder = new QBPagedRequestBuilder();
        pagedRequestBuilder.setPage(1);
        pagedRequestBuilder.setPerPage(50);
        ArrayList<String> usersIds = new ArrayList<>();
        usersIds.add(loginPrefix + "_" + login);
        QBUsers.getUsersByLogins(usersIds, pagedRequestBuilder).performAsync(new QBEntityCallback<ArrayList<QBUser>>() {
            @Override
            public void onSuccess(ArrayList<QBUser> qbUsers, Bundle bundle) {
                // An empty result calls neither onSuccess nor onError, so cb hears nothing when no
                // user matches.
                if (qbUsers.size() > 0)
                    cb.onSuccess(qbUsers, bundle);
            }

            @Override
            public void onError(QBResponseException e) {
                cb.onError(e);
            }
        });
    }


    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void updateMessage(String messageId, String dialogId) {
        QBMessageUpdateBuilder messageUpdateBuilder = new QBMessageUpdateBuilder();
        // Marks the message both delivered and read in one request; the outcome is ignored.
        messageUpdateBuilder.markDelivered().markRead();

        QBRestChatService.updateMessage(messageId, dialogId, messageUpdateBuilder).performAsync(new QBEntityCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid, Bundle bundle) {

            }

            @Override
            public void onError(QBResponseException e) {

            }
        });
    }

    /**
     * pos keys both toLoad and loadingViews, so the same position must be used to find the
     * progress bar. On error the entries for pos are left to the callback.
     */
    public void sendAttachment(String path, final int pos, final QBEntityCallback qbEntityCallback) {
        File filePhoto = new File(path);
        Boolean fileIsPublic = false; // make files private

        // The position is flagged as pending before the upload starts, so it is already marked
        // when the first progress update comes.
        ChatContent.getInstance().toLoad.put(pos, true);

        QBContent.uploadFileTask(filePhoto, fileIsPublic, null, new QBProgressCallback() {
            @Override
            public void onProgressUpdate(int progress) {
                // The view is looked up on every update, so a bar registered after the upload
                // began still moves; a position with no view is skipped.
                View v = ChatContent.getInstance().loadingViews.get(pos);
                if (v != null)
                    ((ProgressBar) v).setProgress(progress);
            }
        }).performAsync(new QBEntityCallback<QBFile>() {
            @Override
            public void onSuccess(QBFile qbFile, Bundle bundle) {
                // The caller is told before the entries for pos are removed.
                qbEntityCallback.onSuccess(qbFile, bundle);

                ChatContent.getInstance().loadingViews.remove(pos);
                ChatContent.getInstance().toLoad.remove(pos);
            }

            @Override
            public void onError(QBResponseException e) {
                qbEntityCallback.onError(e);
            }
        });
    }

    /**
     * dialog must be set and joined before sending. Any failure, including one in the push loop,
     * is logged and shown as a connection error; the message is returned either way, so a
     * returned message does not mean it was delivered.
     */
    public QBChatMessage sendMessage(QBChatMessage chatMessage){
        try {
            dialog.sendMessage(chatMessage);

            // Push text is cut to 30 characters, e.g. a 45-character body sends only its first 30.
            String pushText = chatMessage.getBody();
            if (pushText.length()>30)
                pushText = pushText.substring(0, 30);
            for (int id : dialog.getOccupants()) {
                // The sender gets no push; each other occupant gets one request.
                if (id != getUserId()) {
                    // Format arguments in order: app id, recipient id, URL-encoded UTF-8 text,
                    // dialog id.
                    String url = String.format(Const.SEND_PUSH, Const.APP_ID, id, URLEncoder.encode(pushText, "UTF-8"), dialog.getDialogId());
                    Logger.d("fono3", "request = "+url);
                    Interaction.getInstance().sendRequestA(false, url, null, new Interaction.RequestListener() {
                        @Override
                        public void onReceived(JSONObject obj) {
                            Logger.d("on push");
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Const.showErrorDialog(Const.ctx, Const.ctx.getString(R.string.connectionError));
        }
        return chatMessage;
    }

    /**
     * Needs the dialog field set for its id. Empty text becomes a single space, e.g. "" becomes "
     * ". Date sent is in seconds, e.g. 1700000000123 ms becomes 1700000000.
     */
    public QBChatMessage prepareMessage(String text) {
        QBChatMessage chatMessage = new QBChatMessage();
        chatMessage.setBody(text.length() == 0 ? " " : text);
        chatMessage.setDialogId(dialog.getDialogId());
        chatMessage.setSaveToHistory(true);
        chatMessage.setSenderId(ChatHelper.getInstance().getUserId());
        chatMessage.setMarkable(true);

        chatMessage.setDateSent(new Date().getTime() / 1000);
        return chatMessage;
    }

    /**
     * Creation notice with notification_type "1". Room jid and name are left out when empty. type
     * is the ordinal of the dialog type enum, so it depends on the enum's order. Occupants are
     * comma-joined, e.g. [5, 7] becomes "5,7".
     */
    private QBChatMessage createChatNotificationForGroupChatCreation() {
        String dialogId = String.valueOf(dialog.getDialogId());
        String roomJid = dialog.getRoomJid();
        String occupantsIds = TextUtils.join(",", dialog.getOccupants());
        String dialogName = dialog.getName();
        String dialogTypeCode = String.valueOf(dialog.getType().ordinal());

        QBChatMessage chatMessage = new QBChatMessage();
        chatMessage.setBody("optional text");

        chatMessage.setProperty("notification_type", "1");
        chatMessage.setProperty("_id", dialogId);

        if (!TextUtils.isEmpty(roomJid)) {
            chatMessage.setProperty("room_jid", roomJid);
        }

        chatMessage.setProperty("occupants_ids", occupantsIds);

        if (!TextUtils.isEmpty(dialogName)) {
            chatMessage.setProperty("name", dialogName);
        }
        chatMessage.setProperty("type", dialogTypeCode);

        return chatMessage;
    }

    /**
     * Same fields as the creation notice but with notification_type "2", and it also sets the
     * dialog id on the message itself.
     */
    private QBChatMessage createChatNotificationForGroupChatLeave() {
        String dialogId = String.valueOf(dialog.getDialogId());
        String roomJid = dialog.getRoomJid();
        String occupantsIds = TextUtils.join(",", dialog.getOccupants());
        String dialogName = dialog.getName();
        String dialogTypeCode = String.valueOf(dialog.getType().ordinal());

        QBChatMessage chatMessage = new QBChatMessage();
        chatMessage.setBody("user has left dialog");
        chatMessage.setDialogId(dialog.getDialogId());
        chatMessage.setProperty("notification_type", "2");
        chatMessage.setProperty("_id", dialogId);

        if (!TextUtils.isEmpty(roomJid)) {
            chatMessage.setProperty("room_jid", roomJid);
        }

        chatMessage.setProperty("occupants_ids", occupantsIds);

        if (!TextUtils.isEmpty(dialogName)) {
            chatMessage.setProperty("name", dialogName);
        }
        chatMessage.setProperty("type", dialogTypeCode);

        return chatMessage;
    }


    /**
     * Fetches IM users and writes the "data" array into the local database. With isGetAll false a
     * confirm request follows, and a reply whose "error" is "true" restarts the whole fetch, which
     * repeats for as long as the server answers that way.
     */
    public void loadIMUser(final boolean isGetAll) {
        String url = String.format(Const.GET_IM_USERS, Const.APP_ID);
        if (isGetAll)
            url += "&getAll=1";

        Interaction.getInstance().sendRequestA(false, url, null, new Interaction.RequestListener() {
            @Override
            public void onReceived(JSONObject obj) {
                Logger.e(obj.toString());
                final String url = String.format(Const.GET_IM_USERS_CONFIRM, Const.APP_ID);

                Gson gson = new Gson();
                try {
                    ArrayList<IMUser> toUpdate = gson.fromJson(obj.getString("data"), new TypeToken<List<IMUser>>() {
                    }.getType());
                    // If "data" is missing or unparsable as JSON, the database update is skipped
                    // but the confirm request is still sent.
                    DBController.getInstance().updateIMUsers(toUpdate);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!isGetAll)
                    Interaction.getInstance().sendRequestA(false, url, null, new Interaction.RequestListener() {
                        @Override
                        public void onReceived(JSONObject obj) {
                            try {
                                if (obj.getString("error").equals("true"))
                                    loadIMUser(isGetAll);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(VolleyError error) {
                            super.onError(error);
                        }
                    });
            }
            @Override
            public void onError(VolleyError error) {
                super.onError(error);
            }
        });
    }

    /**
     * Lookup order: a phone contact matching the stored login, else a name-only contact from the
     * stored name, else null. E.g. a login with no phone match and name "Ann" gives a contact
     * named "Ann"; no stored user, or an empty login and name, gives null.
     */
    public ContactItem getContactByBloxUserId(int userId) {
        IMUser imUser = DBController.getInstance().getIMUserById(userId);
        if (imUser != null) {
            ContactItem contactItem;
            if (imUser.getLogin() != null && imUser.getLogin().length() > 0) {
                contactItem = PhoneUtil.findContactByPhone(imUser.getLogin());
                if (contactItem != null)
                    return contactItem;
                else if (imUser.getName() != null && imUser.getName().length() > 0) {
                    contactItem = new ContactItem();
                    contactItem.setName(imUser.getName());
                    return contactItem;
                }
            }
            if (imUser.getName() != null && imUser.getName().length() > 0) {
                contactItem = new ContactItem();
                contactItem.setName(imUser.getName());
                return contactItem;
            }
        }
        return null;
    }

    public void setRecipientUserId(int recipientUserId) {
        this.recipientUserId = recipientUserId;
    }

    public void removeDialog(String dlgId, final QBEntityCallback<Void> listener) {
        QBRestChatService.deleteDialog(dlgId, false).performAsync(new QBEntityCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid, Bundle bundle) {
                listener.onSuccess(aVoid, bundle);
            }

            @Override
            public void onError(QBResponseException e) {
                listener.onError(e);
            }
        });
    }

    /**
     * The phone lookup runs off the UI thread, and showing the popup is posted back to it, when
     * there is an activity to post it to.
     */
    public void showFloatingMsg(final Activity activity, int bloxId, final String msg) {
        final IMUser user = DBController.getInstance().getIMUserById(bloxId);
        if (user != null) {
            // Read on the calling thread before the worker starts, so the worker uses the layout
            // that existed at call time.
            final FloatingLayout floatingLayout = FNTabActivity.getInstance().floatingMsg;
            final String login = user.getLogin();
            final String name = user.getName();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (user != null) {
                        ContactItem contactItem = null;
                        if (login != null && login.length() > 0) {
                            try {
                                // A failing lookup counts as no match and falls through to the
                                // name-only branch.
                                contactItem = PhoneUtil.findContactByPhone(login);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (contactItem != null) {
                                // With a null activity nothing is shown, since there is no thread
                                // to post the popup to.
                                if (activity != null) {
                                    final ContactItem finalContact = contactItem;
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            floatingLayout.init(finalContact, msg);
                                            floatingLayout.show();
                                        }
                                    });
                                }
                            } else if (activity != null && name != null && name.length() > 0) {
                                final ContactItem contact = new ContactItem();
                                contact.setName(name);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        floatingLayout.init(contact, msg);
                                        floatingLayout.show();
                                    }
                                });
                            }
                        } else if (activity != null && name != null && name.length() > 0) {
                            final ContactItem contact = new ContactItem();
                            contact.setName(name);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    floatingLayout.init(contact, msg);
                                    floatingLayout.show();
                                }
                            });
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Also copies the name into dlgName. A null recipient throws inside the try, which is printed;
     * the field is still set to null and dlgName keeps its old value.
     */
    public void setRecipient(FNDialog recipient) {
        this.recipient = recipient;
        try {
            setDlgName(recipient.getName());
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public FNDialog getRecipient() {
        return recipient;
    }

    public void setDialogToStartId(String dialogToStartId) {
        this.dialogToStartId = dialogToStartId;
    }

    public String getDialogToStartId() {
        return dialogToStartId;
    }

    public void setDlgName(String dlgName) {
        this.dlgName = dlgName;
    }

    public String getDlgName() {
        return dlgName;
    }

    /**
     * Joins the current dialog with zero history stanzas, so no earlier messages are replayed on
     * join. Outcomes are not reported, and a thrown failure is only printed.
     */
    public void join() {
        // Join dialog without loading any history
        DiscussionHistory discussionHistory = new DiscussionHistory();

        discussionHistory.setMaxStanzas(0);
        try {
            dialog.join(discussionHistory, new QBEntityCallback() {
                @Override
                public void onSuccess(Object o, Bundle bundle) {
                }

                @Override
                public void onError(QBResponseException e) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
