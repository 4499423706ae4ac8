package com.quickblox.auth.session;

/**
 * Stand-in for the QuickBlox SDK: the parameters of the signed-in session of the in-process
 * service; callers only test whether there is one.
 */
public class QBSessionParameters {
    private final Integer userId;

    public QBSessionParameters(Integer userId) {
        this.userId = userId;
    }
}
