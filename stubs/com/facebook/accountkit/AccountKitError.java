package com.facebook.accountkit;

/**
 * Stand-in for AccountKit's error (AccountKit sign-in stand-in).
 */
public class AccountKitError {

    public enum Type {
        NO_ACCESS_TOKEN(300, "No access token: the sign-in gave an authorization code");

        private final int code;
        private final String message;

        Type(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }

    private final Type errorType;
    private final String userFacingMessage;

    AccountKitError(Type errorType, String userFacingMessage) {
        this.errorType = errorType;
        this.userFacingMessage = userFacingMessage;
    }

    public Type getErrorType() {
        return errorType;
    }

    public String getUserFacingMessage() {
        return userFacingMessage;
    }

    /**
     * No finer code than the type's.
     */
    public int getDetailErrorCode() {
        // Always -1 in this stub; the real AccountKitError reports the detail code of the internal
        // error behind it.
        return -1;
    }

    @Override
    public String toString() {
        return errorType.getCode() + ": " + errorType.getMessage();
    }
}
