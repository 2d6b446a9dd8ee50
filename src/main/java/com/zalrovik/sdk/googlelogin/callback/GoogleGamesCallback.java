/*
 * Result listener with three outcomes: a typed success, an error, or a cancel.
 */
package com.zalrovik.sdk.googlelogin.callback;

import com.zalrovik.sdk.googlelogin.GoogleGamesError;

public interface GoogleGamesCallback<T> {
    void onSuccess(T result);

    void onError(GoogleGamesError error);

    void onCancel();
}
