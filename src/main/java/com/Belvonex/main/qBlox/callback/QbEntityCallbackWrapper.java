package com.Belvonex.main.qBlox.callback;

import android.os.Bundle;

import com.quickblox.core.QBEntityCallback;

/**
 * The two-type wrapper for one type: the result goes on to the wrapped callback unless the
 * subclass handles it, and so do errors.
 */
public class QbEntityCallbackWrapper<T> extends QbEntityCallbackTwoTypeWrapper<T, T> {

    public QbEntityCallbackWrapper(QBEntityCallback<T> callback) {
        super(callback);
    }

    /**
     * A subclass that overrides this and still wants the result passed on must call super.
     */
    @Override
    public void onSuccess(T result, Bundle params) {
        callback.onSuccess(result, params);
    }
}
