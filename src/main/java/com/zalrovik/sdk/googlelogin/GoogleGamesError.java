/*
 * Carries an error code and message to GoogleGamesCallback.onError; they can be read only through
 * toString, as there are no getters.
 */
package com.zalrovik.sdk.googlelogin;

public class GoogleGamesError {
    private final int code;
    private final String message;

    public GoogleGamesError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "GoogleGamesError{code=" + code + ", message=" + message + "}";
    }
}
