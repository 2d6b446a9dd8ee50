/*
 * Static helper that returns a GoogleSignInClient bound to the given activity.
 */
package com.zalrovik.sdk.googlelogin;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

public class GoogleGamesUtil {

    /**
     * Uses the given options, or DEFAULT_SIGN_IN with email when options is null.
     */
    public static GoogleSignInClient buildGoogleAccountSignInClient(Activity activity, GoogleSignInOptions options) {
        if (options == null) {
            // The fallback asks for the DEFAULT_SIGN_IN basic profile plus email, with no server
            // auth code and no extra scopes.
            options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();
        }
        return GoogleSignIn.getClient(activity, options);
    }
}
