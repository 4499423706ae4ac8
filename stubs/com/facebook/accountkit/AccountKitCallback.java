package com.facebook.accountkit;

/**
 * Stand-in for AccountKit's answer callback (AccountKit sign-in stand-in).
 */
public interface AccountKitCallback<RESULT> {

    void onSuccess(RESULT result);

    void onError(AccountKitError error);
}
