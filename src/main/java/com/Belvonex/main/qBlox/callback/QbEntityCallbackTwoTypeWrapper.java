package com.Belvonex.main.qBlox.callback;

import android.os.Bundle;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;

/**
 * A callback for a result of type T that stands in front of a callback for type R: the
 * subclass turns the result into what the wrapped callback gets, and errors go on to it as
 * they are.
 */
public abstract class QbEntityCallbackTwoTypeWrapper<T, R> implements QBEntityCallback<T> {
    protected QBEntityCallback<R> callback;

    /**
     * callback must not be null, because onError and subclasses call it without a check.
     */
    public QbEntityCallbackTwoTypeWrapper(QBEntityCallback<R> callback) {
        this.callback = callback;
    }

    @Override
    public abstract void onSuccess(T result, Bundle params);

    @Override
    public void onError(QBResponseException error) {
        // Errors are not translated. The wrapped callback gets the same exception.
        callback.onError(error);
    }
}
