package com.quickblox.chat;

import android.os.Bundle;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.server.QBServer;
import com.quickblox.users.model.QBUser;

/**
 * Stand-in for the QuickBlox SDK: the app's chat connection to the in-process chat service
 * (com.quickblox.server.QBServer). login makes the user the app's chat user, whose messages,
 * receipts and notices reach the listeners added through this service's managers.
 */
public class QBChatService {
    private static final QBChatService instance = new QBChatService();
    private static ConfigurationBuilder configurationBuilder;

    private final QBIncomingMessagesManager incomingMessagesManager = new QBIncomingMessagesManager();
    private final QBSystemMessagesManager systemMessagesManager = new QBSystemMessagesManager();
    private final QBMessageStatusesManager messageStatusesManager = new QBMessageStatusesManager();

    private QBChatService() {
    }

    public static QBChatService getInstance() {
        return instance;
    }

    public static void setConfigurationBuilder(ConfigurationBuilder builder) {
        configurationBuilder = builder;
    }

    /**
     * The user needs the id and password it signed in with.
     */
    public void login(final QBUser user, final QBEntityCallback callback) {
        QBServer.post(new Runnable() {
            @Override
            public void run() {
                try {
                    QBServer.chatLogin(user);
                } catch (QBResponseException e) {
                    callback.onError(e);
                    return;
                }
                callback.onSuccess(null, new Bundle());
            }
        });
    }

    public boolean isLoggedIn() {
        return QBServer.getChatUserId() != null;
    }

    public void logout(final QBEntityCallback callback) {
        QBServer.post(new Runnable() {
            @Override
            public void run() {
                QBServer.chatLogout();
                callback.onSuccess(null, new Bundle());
            }
        });
    }

    /**
     * Drops every listener added through this service and its dialogs.
     */
    public void destroy() {
        QBServer.chatLogout();
        QBServer.app().clear();
    }

    public QBSystemMessagesManager getSystemMessagesManager() {
        return systemMessagesManager;
    }

    public QBIncomingMessagesManager getIncomingMessagesManager() {
        return incomingMessagesManager;
    }

    public QBMessageStatusesManager getMessageStatusesManager() {
        return messageStatusesManager;
    }

    /**
     * Connection settings; the in-process service has no connection, so they are only kept.
     */
    public static class ConfigurationBuilder {
        private boolean autojoinEnabled;
        private int socketTimeout;
        private boolean keepAlive;

        public ConfigurationBuilder() {
        }

        public void setAutojoinEnabled(boolean autojoinEnabled) {
            this.autojoinEnabled = autojoinEnabled;
        }

        public void setSocketTimeout(int socketTimeout) {
            this.socketTimeout = socketTimeout;
        }

        public void setKeepAlive(boolean keepAlive) {
            this.keepAlive = keepAlive;
        }
    }
}
