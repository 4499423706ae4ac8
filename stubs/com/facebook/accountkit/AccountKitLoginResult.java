package com.facebook.accountkit;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the result AccountKitActivity returns in extra "account_kit_log_in_result"
 * (AccountKit sign-in stand-in): the authorization code issued for what was typed, or a
 * cancellation. A finished sign-in has no error (an empty field is refused on the screen) and, as
 * a code sign-in, no access token.
 */
public class AccountKitLoginResult implements Parcelable {

    private final String authorizationCode;
    private final boolean cancelled;

    public AccountKitLoginResult(String authorizationCode, boolean cancelled) {
        this.authorizationCode = authorizationCode;
        this.cancelled = cancelled;
    }

    public AccountKitError getError() {
        // Always null here; AccountKit returns the sign-in error when one occurred.
        return null;
    }

    public boolean wasCancelled() {
        return cancelled;
    }

    public AccessToken getAccessToken() {
        return null;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(authorizationCode);
        dest.writeInt(cancelled ? 1 : 0);
    }

    public static final Creator<AccountKitLoginResult> CREATOR = new Creator<AccountKitLoginResult>() {
        @Override
        public AccountKitLoginResult createFromParcel(Parcel in) {
            return new AccountKitLoginResult(in.readString(), in.readInt() == 1);
        }

        @Override
        public AccountKitLoginResult[] newArray(int size) {
            return new AccountKitLoginResult[size];
        }
    };
}
