package com.facebook.accountkit;

import java.util.HashMap;
import java.util.UUID;

/**
 * Stand-in for the AccountKit sign-in service, which can't sign anyone in here.
 * AccountKitActivity issues an authorization code for the phone number or e-mail typed into it;
 * the backend stand-in exchanges the code through exchangeCode, as a real backend does with the
 * sign-in service. Codes are kept for the life of the process. getCurrentAccount answers with
 * the account that signed in last (its phone number, or its e-mail), or an error before any.
 */
public final class AccountKit {

    private static final HashMap<String, String> codes = new HashMap<>();
    private static Account current;

    private AccountKit() {
    }

    /**
     * A new authorization code for a phone number (with its country code) or an e-mail address.
     */
    public static synchronized String issueCode(String phoneOrEmail) {
        String code = UUID.randomUUID().toString().replace("-", "");
        codes.put(code, phoneOrEmail);
        boolean email = phoneOrEmail.contains("@");
        current = new Account(code, email ? null : new PhoneNumber(phoneOrEmail), email ? phoneOrEmail : null);
        return code;
    }

    /**
     * The phone number (e.g. "+14155550123") or e-mail address the code was issued for, or null
     * for an unknown code.
     */
    public static synchronized String exchangeCode(String code) {
        return codes.get(code);
    }

    /**
     * Calls back at once, before returning, unlike AccountKit, which answers after a network
     * request.
     */
    public static void getCurrentAccount(AccountKitCallback<Account> callback) {
        if (current != null) {
            callback.onSuccess(current);
            return;
        }
        callback.onError(new AccountKitError(AccountKitError.Type.NO_ACCESS_TOKEN,
                "Sign in again to see your account."));
    }
}
