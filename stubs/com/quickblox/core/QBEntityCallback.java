package com.quickblox.core;

import android.os.Bundle;

import com.quickblox.core.exception.QBResponseException;

/**
 * Stand-in for the QuickBlox SDK: the callback that receives the result of a request to the
 * in-process chat service (com.quickblox.server.QBServer), on the main looper.
 */
public interface QBEntityCallback<T> {
    void onSuccess(T result, Bundle params);

    void onError(QBResponseException e);
}
