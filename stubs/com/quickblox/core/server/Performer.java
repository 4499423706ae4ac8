package com.quickblox.core.server;

import android.os.Bundle;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.server.QBServer;

/**
 * Stand-in for the QuickBlox SDK: a request to the in-process service (QBServer). performAsync
 * posts it to the main looper, where it runs and then calls back onSuccess or onError.
 */
public abstract class Performer<T> {

    protected abstract T execute() throws QBResponseException;

    public void performAsync(final QBEntityCallback<T> callback) {
        QBServer.post(new Runnable() {
            @Override
            public void run() {
                T result;
                try {
                    // Runs on the main looper; the SDK runs requests off the main thread.
                    result = execute();
                } catch (QBResponseException e) {
                    callback.onError(e);
                    return;
                }
                callback.onSuccess(result, new Bundle());
            }
        });
    }
}
