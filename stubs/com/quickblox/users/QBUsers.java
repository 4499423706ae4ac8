/*
 * Each method returns a Performer whose execute answers from the in-process QBServer, whereas the
 * QuickBlox SDK sends the request over the network to the QuickBlox server.
 */
package com.quickblox.users;

import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBPagedRequestBuilder;
import com.quickblox.core.server.Performer;
import com.quickblox.server.QBServer;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for the QuickBlox SDK: user requests to the in-process chat service (QBServer).
 */
public class QBUsers {

    public static Performer<QBUser> signUp(final QBUser user) {
        return new Performer<QBUser>() {
            @Override
            protected QBUser execute() throws QBResponseException {
                return QBServer.signUp(user);
            }
        };
    }

    public static Performer<QBUser> signIn(final QBUser user) {
        return new Performer<QBUser>() {
            @Override
            protected QBUser execute() throws QBResponseException {
                return QBServer.signIn(user);
            }
        };
    }

    public static Performer<ArrayList<QBUser>> getUsersByIDs(final Collection<Integer> ids, final QBPagedRequestBuilder builder) {
        return new Performer<ArrayList<QBUser>>() {
            @Override
            protected ArrayList<QBUser> execute() throws QBResponseException {
                return QBServer.getUsersByIds(ids, builder);
            }
        };
    }

    public static Performer<ArrayList<QBUser>> getUsersByLogins(final Collection<String> logins, final QBPagedRequestBuilder builder) {
        return new Performer<ArrayList<QBUser>>() {
            @Override
            protected ArrayList<QBUser> execute() throws QBResponseException {
                return QBServer.getUsersByLogins(logins, builder);
            }
        };
    }
}
