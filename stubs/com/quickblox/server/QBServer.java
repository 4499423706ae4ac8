package com.quickblox.server;

import android.os.Handler;
import android.os.Looper;

import com.quickblox.chat.listeners.QBChatDialogMessageListener;
import com.quickblox.chat.listeners.QBChatDialogTypingListener;
import com.quickblox.chat.listeners.QBMessageStatusListener;
import com.quickblox.chat.listeners.QBSystemMessageListener;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialogCustomData;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.chat.request.QBMessageGetBuilder;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBPagedRequestBuilder;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the QuickBlox cloud chat service, run in process: the one place that keeps its
 * state (users, dialogs, messages, files, the listeners of each chat user, the REST session user
 * and the app's chat user). The SDK stand-in classes (com.quickblox.*) call it; the backend
 * stand-in creates dialogs and lists users through it; a test makes a second user act with
 * {@link #as(Integer)}. What it sends to listeners is posted to the main looper. Dates are in
 * seconds.
 */
public class QBServer {

    /**
     * The listeners of one chat user: the app's (added through QBChatService and QBChatDialog)
     * or a {@link Peer}'s.
     */
    public static class Listeners {
        public final List<QBChatDialogMessageListener> incoming = new CopyOnWriteArrayList<QBChatDialogMessageListener>();
        public final List<QBSystemMessageListener> system = new CopyOnWriteArrayList<QBSystemMessageListener>();
        public final List<QBMessageStatusListener> statuses = new CopyOnWriteArrayList<QBMessageStatusListener>();
        public final List<QBChatDialogTypingListener> typing = new CopyOnWriteArrayList<QBChatDialogTypingListener>();
        final List<Bound<QBChatDialogMessageListener>> dialogMessage = new CopyOnWriteArrayList<Bound<QBChatDialogMessageListener>>();
        final List<Bound<QBChatDialogTypingListener>> dialogTyping = new CopyOnWriteArrayList<Bound<QBChatDialogTypingListener>>();

        public void clear() {
            incoming.clear();
            system.clear();
            statuses.clear();
            typing.clear();
            dialogMessage.clear();
            dialogTyping.clear();
        }
    }

    /**
     * A listener added on one dialog object; it hears the dialog whose id that object has.
     */
    static class Bound<L> {
        final QBChatDialog dialog;
        final L listener;

        Bound(QBChatDialog dialog, L listener) {
            this.dialog = dialog;
            this.listener = listener;
        }
    }

    /**
     * A second user of the service in the same process (tests): acts in its own name and has its
     * own listeners, which hear every dialog it is an occupant of.
     */
    public static class Peer {
        private final Integer id;
        private final Listeners listeners = new Listeners();

        Peer(Integer id) {
            this.id = id;
        }

        public Integer getId() {
            return id;
        }

        /**
         * Sends a text message that is saved to the dialog's history; returns it as stored.
         */
        public QBChatMessage sendMessage(String dialogId, String body) {
            QBChatMessage message = new QBChatMessage();
            message.setBody(body);
            message.setSaveToHistory(true);
            message.setMarkable(true);
            return sendMessage(dialogId, message);
        }

        /**
         * Sends the message as this user (saved to history only if it says so); returns it as
         * sent.
         */
        public QBChatMessage sendMessage(String dialogId, QBChatMessage message) {
            return QBServer.sendMessage(id, dialogId, message);
        }

        public void sendIsTyping(String dialogId) {
            QBServer.sendTyping(id, dialogId, true);
        }

        public void sendStopTyping(String dialogId) {
            QBServer.sendTyping(id, dialogId, false);
        }

        /**
         * Delivered receipt for a stored message, to its sender.
         */
        public void deliverMessage(String dialogId, String messageId) {
            QBServer.deliverMessage(id, dialogId, messageId, null);
        }

        /**
         * Read receipt for a stored message, to its sender; the message and those before it count
         * as read by this user.
         */
        public void readMessage(String dialogId, String messageId) {
            QBServer.readMessage(id, dialogId, messageId, null);
        }

        public void sendSystemMessage(QBChatMessage message) {
            QBServer.sendSystemMessage(id, message);
        }

        public QBChatDialog createDialog(QBChatDialog dialog) {
            return QBServer.createDialog(dialog, id);
        }

        public ArrayList<QBChatDialog> getDialogs() {
            return QBServer.getDialogs(id, null, null);
        }

        public ArrayList<QBChatMessage> getMessages(String dialogId) throws QBResponseException {
            return QBServer.getMessages(id, dialogId, null);
        }

        public void addMessageListener(QBChatDialogMessageListener listener) {
            listeners.incoming.add(listener);
        }

        public void addIsTypingListener(QBChatDialogTypingListener listener) {
            listeners.typing.add(listener);
        }

        public void addMessageStatusListener(QBMessageStatusListener listener) {
            listeners.statuses.add(listener);
        }

        public void addSystemMessageListener(QBSystemMessageListener listener) {
            listeners.system.add(listener);
        }

        /**
         * Goes offline: nothing reaches this peer's listeners any more.
         */
        public void logout() {
            synchronized (QBServer.class) {
                if (peers.get(id) == this) {
                    peers.remove(id);
                }
            }
        }
    }

    private static class UserRecord {
        int id;
        String login;
        String password;
        String fullName;
        Date lastRequestAt;
    }

    private static class DialogRecord {
        String id;
        QBDialogType type;
        String name;
        String photo;
        String roomJid;
        Integer userId;
        ArrayList<Integer> occupants;
        QBDialogCustomData customData;
        String lastMessage;
        long lastMessageDateSent;
        final List<MessageRecord> messages = new ArrayList<MessageRecord>();
    }

    private static class MessageRecord {
        final QBChatMessage message;
        long updatedAt;

        MessageRecord(QBChatMessage message, long updatedAt) {
            this.message = message;
            this.updatedAt = updatedAt;
        }
    }

    private static final Map<Integer, UserRecord> users = new TreeMap<Integer, UserRecord>();
    private static final Map<String, DialogRecord> dialogs = new LinkedHashMap<String, DialogRecord>();
    private static final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private static final Map<Integer, Peer> peers = new HashMap<Integer, Peer>();
    private static final Set<String> failing = new HashSet<String>();
    private static final Listeners app = new Listeners();
    private static int nextUserId = 1;
    private static long nextObjectId = 1;
    private static Integer sessionUserId;
    private static Integer chatUserId;

    private QBServer() {
    }

    /**
     * Runs the task on the main looper, after what is already queued there.
     */
    public static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /**
     * Forgets everything (for tests): users, dialogs, messages, files, sessions, listeners.
     */
    public static synchronized void reset() {
        users.clear();
        dialogs.clear();
        files.clear();
        peers.clear();
        failing.clear();
        app.clear();
        nextUserId = 1;
        sessionUserId = null;
        chatUserId = null;
    }

    // ---- sessions and users ----

    /**
     * The listeners of the app's chat user (QBChatService), kept also before login.
     */
    public static Listeners app() {
        return app;
    }

    /**
     * Signs the user in to chat in the process as a second user; see {@link Peer}.
     */
    public static synchronized Peer as(Integer userId) {
        UserRecord record = users.get(userId);
        if (record == null) {
            throw new IllegalArgumentException("No user " + userId);
        }
        touch(userId);
        Peer peer = peers.get(userId);
        if (peer == null) {
            peer = new Peer(userId);
            peers.put(userId, peer);
        }
        return peer;
    }

    public static synchronized Integer getSessionUserId() {
        return sessionUserId;
    }

    /**
     * The user of the REST session, for a request it makes (its last request time moves on).
     */
    public static synchronized Integer requireSessionUserId() throws QBResponseException {
        if (sessionUserId == null) {
            throw new QBResponseException("Token is required");
        }
        touch(sessionUserId);
        return sessionUserId;
    }

    public static synchronized Integer getChatUserId() {
        return chatUserId;
    }

    /**
     * Creates the user (the login must be new) and returns it with its id.
     */
    public static synchronized QBUser signUp(QBUser user) throws QBResponseException {
        if (user.getLogin() == null || user.getLogin().isEmpty()) {
            throw new QBResponseException("login can't be blank");
        }
        if (findByLogin(user.getLogin()) != null) {
            throw new QBResponseException("login has already been taken");
        }
        UserRecord record = new UserRecord();
        record.id = nextUserId++;
        record.login = user.getLogin();
        record.password = user.getPassword();
        record.fullName = user.getFullName();
        record.lastRequestAt = new Date();
        users.put(record.id, record);
        return toUser(record);
    }

    /**
     * Checks login and password, makes the user the one of the REST session and sets its id on
     * the user passed in.
     */
    public static synchronized QBUser signIn(QBUser user) throws QBResponseException {
        UserRecord record = findByLogin(user.getLogin());
        if (record == null || !equal(record.password, user.getPassword())) {
            throw new QBResponseException("Unauthorized");
        }
        user.setId(record.id);
        sessionUserId = record.id;
        touch(record.id);
        return toUser(record);
    }

    /**
     * Makes the user (found by id, else by login; the password must match) the app's chat user.
     */
    public static synchronized void chatLogin(QBUser user) throws QBResponseException {
        UserRecord record = user.getId() != null ? users.get(user.getId()) : findByLogin(user.getLogin());
        if (record == null || !equal(record.password, user.getPassword())) {
            throw new QBResponseException("Unauthorized");
        }
        chatUserId = record.id;
        touch(record.id);
    }

    public static synchronized void chatLogout() {
        chatUserId = null;
    }

    /**
     * All signed-up users, in id order.
     */
    public static synchronized List<QBUser> getUsers() {
        List<QBUser> result = new ArrayList<QBUser>();
        for (UserRecord record : users.values()) {
            result.add(toUser(record));
        }
        return result;
    }

    public static synchronized ArrayList<QBUser> getUsersByIds(Collection<Integer> ids, QBPagedRequestBuilder builder) {
        List<QBUser> found = new ArrayList<QBUser>();
        for (UserRecord record : users.values()) {
            if (ids.contains(record.id)) {
                found.add(toUser(record));
            }
        }
        return page(found, builder);
    }

    public static synchronized ArrayList<QBUser> getUsersByLogins(Collection<String> logins, QBPagedRequestBuilder builder) {
        List<QBUser> found = new ArrayList<QBUser>();
        for (UserRecord record : users.values()) {
            if (logins.contains(record.login)) {
                found.add(toUser(record));
            }
        }
        return page(found, builder);
    }

    // ---- dialogs ----

    /**
     * Stores a new dialog as its creator makes it: a new id, the creator as user id and among the
     * occupants, a room jid for a group. A private dialog of two users who already have one is
     * that one. Returns the dialog as the creator sees it.
     */
    public static synchronized QBChatDialog createDialog(QBChatDialog dialog, Integer creatorId) {
        ArrayList<Integer> occupants = new ArrayList<Integer>();
        if (dialog.getOccupants() != null) {
            for (Integer id : dialog.getOccupants()) {
                if (!occupants.contains(id)) {
                    occupants.add(id);
                }
            }
        }
        if (!occupants.contains(creatorId)) {
            occupants.add(creatorId);
        }
        Collections.sort(occupants);
        if (dialog.getType() == QBDialogType.PRIVATE) {
            for (DialogRecord existing : dialogs.values()) {
                if (existing.type == QBDialogType.PRIVATE
                        && new HashSet<Integer>(existing.occupants).equals(new HashSet<Integer>(occupants))) {
                    return toDialog(existing, creatorId);
                }
            }
        }
        DialogRecord record = new DialogRecord();
        record.id = newObjectId();
        record.type = dialog.getType();
        record.name = dialog.getName();
        record.photo = dialog.getPhoto();
        record.userId = creatorId;
        record.occupants = occupants;
        record.customData = copy(dialog.getCustomData());
        if (record.type == QBDialogType.GROUP) {
            record.roomJid = record.id + "@muc.chat.local";
        }
        dialogs.put(record.id, record);
        touch(creatorId);
        return toDialog(record, creatorId);
    }

    public static synchronized QBChatDialog getDialog(Integer userId, String dialogId) throws QBResponseException {
        return toDialog(requireDialog(dialogId), userId);
    }

    /**
     * The dialogs the user is an occupant of (of the type, unless it is null), the latest last
     * message first, at most the builder's limit.
     */
    public static synchronized ArrayList<QBChatDialog> getDialogs(Integer userId, QBDialogType type, QBRequestGetBuilder builder) {
        List<DialogRecord> found = new ArrayList<DialogRecord>();
        for (DialogRecord record : dialogs.values()) {
            if (record.occupants.contains(userId) && (type == null || record.type == type)) {
                found.add(0, record);
            }
        }
        Collections.sort(found, new Comparator<DialogRecord>() {
            @Override
            public int compare(DialogRecord lhs, DialogRecord rhs) {
                return Long.valueOf(rhs.lastMessageDateSent).compareTo(lhs.lastMessageDateSent);
            }
        });
        ArrayList<QBChatDialog> result = new ArrayList<QBChatDialog>();
        for (DialogRecord record : found) {
            if (builder != null && builder.getLimit() > 0 && result.size() >= builder.getLimit()) {
                break;
            }
            result.add(toDialog(record, userId));
        }
        return result;
    }

    /**
     * Not forced, the user leaves the dialog; forced, or when no occupant is left, the dialog and
     * its messages are gone.
     */
    public static synchronized void deleteDialog(Integer userId, String dialogId, boolean force) throws QBResponseException {
        DialogRecord record = requireDialog(dialogId);
        record.occupants.remove(userId);
        if (force || record.occupants.isEmpty()) {
            dialogs.remove(dialogId);
        }
    }

    public static synchronized void addDialogMessageListener(QBChatDialog dialog, QBChatDialogMessageListener listener) {
        app.dialogMessage.add(new Bound<QBChatDialogMessageListener>(dialog, listener));
    }

    public static synchronized void removeDialogMessageListener(QBChatDialog dialog, QBChatDialogMessageListener listener) {
        for (Bound<QBChatDialogMessageListener> bound : app.dialogMessage) {
            if (bound.dialog == dialog && bound.listener == listener) {
                app.dialogMessage.remove(bound);
            }
        }
    }

    public static synchronized void addDialogTypingListener(QBChatDialog dialog, QBChatDialogTypingListener listener) {
        app.dialogTyping.add(new Bound<QBChatDialogTypingListener>(dialog, listener));
    }

    // ---- messages ----

    /**
     * Sends the message in the dialog as the sender: stored (with the sender among its delivered
     * and read ids) if it is saved to history, and delivered to every other occupant that is
     * online. Returns it as sent.
     */
    public static synchronized QBChatMessage sendMessage(Integer senderId, String dialogId, QBChatMessage message) {
        DialogRecord record = dialogs.get(dialogId);
        if (record == null) {
            throw new IllegalStateException("No dialog " + dialogId);
        }
        touch(senderId);
        QBChatMessage sent = copy(message);
        sent.setDialogId(dialogId);
        sent.setSenderId(senderId);
        if (sent.getDateSent() == 0) {
            sent.setDateSent(now());
        }
        if (message.isSaveToHistory()) {
            ArrayList<Integer> delivered = new ArrayList<Integer>();
            delivered.add(senderId);
            sent.setDeliveredIds(delivered);
            sent.getReadIds().clear();
            sent.getReadIds().add(senderId);
            record.messages.add(new MessageRecord(sent, now()));
            record.lastMessage = sent.getBody();
            record.lastMessageDateSent = sent.getDateSent();
        }
        for (Integer occupant : record.occupants) {
            if (!occupant.equals(senderId)) {
                deliverTo(occupant, dialogId, copy(sent), senderId);
            }
        }
        return copy(sent);
    }

    /**
     * Messages of the dialog in the order sent, those matching the builder's conditions, at most
     * its limit.
     */
    public static synchronized ArrayList<QBChatMessage> getMessages(Integer userId, String dialogId, QBMessageGetBuilder builder) throws QBResponseException {
        DialogRecord record = requireDialog(dialogId);
        List<MessageRecord> sorted = new ArrayList<MessageRecord>(record.messages);
        Collections.sort(sorted, new Comparator<MessageRecord>() {
            @Override
            public int compare(MessageRecord lhs, MessageRecord rhs) {
                return Long.valueOf(lhs.message.getDateSent()).compareTo(rhs.message.getDateSent());
            }
        });
        ArrayList<QBChatMessage> result = new ArrayList<QBChatMessage>();
        for (MessageRecord stored : sorted) {
            if (builder != null && builder.getLimit() > 0 && result.size() >= builder.getLimit()) {
                break;
            }
            if (builder == null || matches(stored, builder.getGreaterThan())) {
                result.add(copy(stored.message));
            }
        }
        return result;
    }

    /**
     * The reader has read the message and those sent before it; the sender hears of it.
     */
    public static synchronized void readMessage(Integer readerId, String dialogId, String messageId, Integer senderId) {
        touch(readerId);
        DialogRecord record = dialogs.get(dialogId);
        MessageRecord stored = record == null ? null : findMessage(record, messageId);
        if (stored != null) {
            long updatedAt = now();
            for (MessageRecord earlier : record.messages) {
                if (earlier.message.getDateSent() <= stored.message.getDateSent()) {
                    markRead(earlier, readerId, updatedAt);
                }
            }
            if (senderId == null) {
                senderId = stored.message.getSenderId();
            }
        }
        tellStatus(senderId, true, dialogId, messageId, readerId);
    }

    /**
     * The message reached the user; the sender hears of it.
     */
    public static synchronized void deliverMessage(Integer userId, String dialogId, String messageId, Integer senderId) {
        touch(userId);
        DialogRecord record = dialogs.get(dialogId);
        MessageRecord stored = record == null ? null : findMessage(record, messageId);
        if (stored != null) {
            markDelivered(stored, userId, now());
            if (senderId == null) {
                senderId = stored.message.getSenderId();
            }
        }
        tellStatus(senderId, false, dialogId, messageId, userId);
    }

    /** The sender's status listeners hear that the message was read, or delivered, by the user. */
    private static void tellStatus(Integer senderId, final boolean read, final String dialogId,
                                   final String messageId, final Integer userId) {
        Listeners listeners = senderId == null ? null : online(senderId);
        if (listeners == null) {
            return;
        }
        for (final QBMessageStatusListener listener : listeners.statuses) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (read) {
                        listener.processMessageRead(messageId, dialogId, userId);
                    } else {
                        listener.processMessageDelivered(messageId, dialogId, userId);
                    }
                }
            });
        }
    }

    public static synchronized void updateMessage(Integer userId, String dialogId, String messageId, boolean delivered, boolean read) throws QBResponseException {
        MessageRecord stored = findMessage(requireDialog(dialogId), messageId);
        if (stored == null) {
            throw new QBResponseException("Not found");
        }
        if (delivered) {
            markDelivered(stored, userId, now());
        }
        if (read) {
            markRead(stored, userId, now());
        }
    }

    /**
     * Marks the messages with the ids (all, when null) read by the user.
     */
    public static synchronized void markMessagesAsRead(Integer userId, String dialogId, Collection<String> messageIds) throws QBResponseException {
        DialogRecord record = requireDialog(dialogId);
        long updatedAt = now();
        for (MessageRecord stored : record.messages) {
            if (messageIds == null || messageIds.contains(stored.message.getId())) {
                markRead(stored, userId, updatedAt);
            }
        }
    }

    /**
     * Typing (or stopped typing) notice to the other occupants of the dialog.
     */
    public static synchronized void sendTyping(final Integer senderId, final String dialogId, final boolean typing) {
        touch(senderId);
        DialogRecord record = dialogs.get(dialogId);
        if (record == null) {
            return;
        }
        for (Integer occupant : record.occupants) {
            if (occupant.equals(senderId)) {
                continue;
            }
            Listeners listeners = online(occupant);
            if (listeners == null) {
                continue;
            }
            List<QBChatDialogTypingListener> targets = new ArrayList<QBChatDialogTypingListener>(listeners.typing);
            for (Bound<QBChatDialogTypingListener> bound : listeners.dialogTyping) {
                if (dialogId.equals(bound.dialog.getDialogId())) {
                    targets.add(bound.listener);
                }
            }
            for (final QBChatDialogTypingListener listener : targets) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (typing) {
                            listener.processUserIsTyping(dialogId, senderId);
                        } else {
                            listener.processUserStopTyping(dialogId, senderId);
                        }
                    }
                });
            }
        }
    }

    /**
     * Sends the system message to its recipient (which it must name).
     */
    public static synchronized void sendSystemMessage(Integer senderId, QBChatMessage message) {
        if (message.getRecipientId() == null) {
            throw new IllegalStateException("System message has no recipient");
        }
        touch(senderId);
        final QBChatMessage sent = copy(message);
        sent.setSenderId(senderId);
        if (sent.getDateSent() == 0) {
            sent.setDateSent(now());
        }
        Listeners listeners = online(message.getRecipientId());
        if (listeners == null) {
            return;
        }
        for (final QBSystemMessageListener listener : listeners.system) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.processMessage(sent);
                }
            });
        }
    }

    // ---- files ----

    /**
     * Makes the next request of that kind (e.g. "upload") fail, as the service does in an outage.
     */
    public static synchronized void failNext(String request) {
        failing.add(request);
    }

    /**
     * Fails the request if a test asked for it with {@link #failNext(String)}.
     */
    public static synchronized void failIfAsked(String request) throws QBResponseException {
        if (failing.remove(request)) {
            throw new QBResponseException("Service unavailable");
        }
    }

    /**
     * Keeps the file's bytes and returns its new uid.
     */
    public static synchronized String putFile(byte[] content) {
        String uid = UUID.randomUUID().toString().replace("-", "");
        files.put(uid, content);
        return uid;
    }

    public static synchronized byte[] getFile(String uid) throws QBResponseException {
        byte[] content = files.get(uid);
        if (content == null) {
            throw new QBResponseException("Not found");
        }
        return content;
    }

    // ---- inside ----

    private static Listeners online(Integer userId) {
        if (chatUserId != null && chatUserId.equals(userId)) {
            return app;
        }
        Peer peer = peers.get(userId);
        return peer == null ? null : peer.listeners;
    }

    private static void deliverTo(Integer userId, final String dialogId, final QBChatMessage message, final Integer senderId) {
        Listeners listeners = online(userId);
        if (listeners == null) {
            return;
        }
        List<QBChatDialogMessageListener> targets = new ArrayList<QBChatDialogMessageListener>();
        for (Bound<QBChatDialogMessageListener> bound : listeners.dialogMessage) {
            if (dialogId.equals(bound.dialog.getDialogId())) {
                targets.add(bound.listener);
            }
        }
        targets.addAll(listeners.incoming);
        for (final QBChatDialogMessageListener listener : targets) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.processMessage(dialogId, message, senderId);
                }
            });
        }
    }

    private static boolean matches(MessageRecord stored, Map<String, Object> greaterThan) {
        for (Map.Entry<String, Object> condition : greaterThan.entrySet()) {
            long bound = Long.parseLong(String.valueOf(condition.getValue()));
            long value;
            if ("updated_at".equals(condition.getKey())) {
                value = stored.updatedAt;
            } else if ("date_sent".equals(condition.getKey())) {
                value = stored.message.getDateSent();
            } else {
                continue;
            }
            if (value <= bound) {
                return false;
            }
        }
        return true;
    }

    private static void markRead(MessageRecord stored, Integer userId, long updatedAt) {
        markDelivered(stored, userId, updatedAt);
        if (!stored.message.getReadIds().contains(userId)) {
            stored.message.getReadIds().add(userId);
            stored.updatedAt = updatedAt;
        }
    }

    private static void markDelivered(MessageRecord stored, Integer userId, long updatedAt) {
        if (!stored.message.getDeliveredIds().contains(userId)) {
            stored.message.getDeliveredIds().add(userId);
            stored.updatedAt = updatedAt;
        }
    }

    private static MessageRecord findMessage(DialogRecord record, String messageId) {
        for (MessageRecord stored : record.messages) {
            if (stored.message.getId().equals(messageId)) {
                return stored;
            }
        }
        return null;
    }

    private static DialogRecord requireDialog(String dialogId) throws QBResponseException {
        DialogRecord record = dialogId == null ? null : dialogs.get(dialogId);
        if (record == null) {
            throw new QBResponseException("Not found");
        }
        return record;
    }

    private static int unreadCount(DialogRecord record, Integer userId) {
        int count = 0;
        for (MessageRecord stored : record.messages) {
            if (!userId.equals(stored.message.getSenderId()) && !stored.message.getReadIds().contains(userId)) {
                count++;
            }
        }
        return count;
    }

    /**
     * The dialog as the user sees it: a private one is named after the other occupant's login,
     * and the unread count is the user's.
     */
    private static QBChatDialog toDialog(DialogRecord record, Integer userId) {
        QBChatDialog dialog = new QBChatDialog(record.id);
        dialog.setType(record.type);
        dialog.setName(record.name);
        if (record.type == QBDialogType.PRIVATE) {
            for (Integer occupant : record.occupants) {
                if (!occupant.equals(userId) && users.get(occupant) != null) {
                    dialog.setName(users.get(occupant).login);
                }
            }
        }
        dialog.setPhoto(record.photo);
        dialog.setRoomJid(record.roomJid);
        dialog.setUserId(record.userId);
        dialog.setOccupantsIds(record.occupants);
        dialog.setCustomData(copy(record.customData));
        dialog.setLastMessage(record.lastMessage);
        dialog.setLastMessageDateSent(record.lastMessageDateSent);
        dialog.setUnreadMessageCount(unreadCount(record, userId));
        return dialog;
    }

    private static QBUser toUser(UserRecord record) {
        QBUser user = new QBUser(record.login, null);
        user.setId(record.id);
        user.setFullName(record.fullName);
        user.setLastRequestAt(new Date(record.lastRequestAt.getTime()));
        return user;
    }

    private static QBDialogCustomData copy(QBDialogCustomData customData) {
        if (customData == null) {
            return null;
        }
        QBDialogCustomData result = new QBDialogCustomData(customData.getClassName());
        result.getFields().putAll(customData.getFields());
        return result;
    }

    private static QBChatMessage copy(QBChatMessage message) {
        QBChatMessage result = new QBChatMessage();
        result.setId(message.getId());
        result.setBody(message.getBody());
        result.setDialogId(message.getDialogId());
        result.setSenderId(message.getSenderId());
        result.setRecipientId(message.getRecipientId());
        result.setDateSent(message.getDateSent());
        result.setSaveToHistory(message.isSaveToHistory());
        result.getProperties().putAll(message.getProperties());
        result.getAttachments().addAll(message.getAttachments());
        result.setDeliveredIds(new ArrayList<Integer>(message.getDeliveredIds() == null ? Collections.<Integer>emptyList() : message.getDeliveredIds()));
        result.getReadIds().addAll(message.getReadIds());
        return result;
    }

    private static <T> ArrayList<T> page(List<T> all, QBPagedRequestBuilder builder) {
        ArrayList<T> result = new ArrayList<T>();
        int perPage = builder == null ? 0 : builder.getPerPage();
        int from = perPage <= 0 ? 0 : (Math.max(builder.getPage(), 1) - 1) * perPage;
        for (int i = from; i < all.size() && (perPage <= 0 || i < from + perPage); i++) {
            result.add(all.get(i));
        }
        return result;
    }

    private static UserRecord findByLogin(String login) {
        for (UserRecord record : users.values()) {
            if (record.login.equals(login)) {
                return record;
            }
        }
        return null;
    }

    private static void touch(Integer userId) {
        UserRecord record = userId == null ? null : users.get(userId);
        if (record != null) {
            record.lastRequestAt = new Date();
        }
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static String newObjectId() {
        return String.format("%08x%016x", now(), nextObjectId++);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
