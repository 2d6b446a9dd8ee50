/*
 * Runs Google account sign-in in its own activity and reports the outcome to one static callback.
 * launchForLogin stores the callback and starts this activity with a request-type extra. onCreate
 * builds a client, and signIn either reuses the last signed-in account or starts Google's sign-in
 * intent, whose result arrives in onActivityResult. Each outcome goes through finishOnSuccess,
 * finishOnCancel or finishOnError, which notify the callback and call end to clear it and finish.
 * logoutGoogleAccount works apart from this flow and signs out through a freshly built client.
 */
package com.zalrovik.sdk.googlelogin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.zalrovik.sdk.config.AppInfoConfig;
import com.zalrovik.sdk.googlelogin.callback.GoogleGamesCallback;
import com.zalrovik.sdk.utils.LogUtils;

public class R2GoogleAccountSignInAct extends Activity {

    // request code
    private static final int RC_SIGN_IN = 1001;

    /**
     * Intent extra key; onCreate reads it with a default of -1, so an intent launched without it
     * matches no flow and the activity ends at once.
     */
    private static final String RC_TYPE = "rc_type";

    // field
    private static GoogleGamesCallback<GoogleAccountInfo> mLoginCallback;
    /**
     * Built in onCreate but only tested for null in signIn; the sign-in intent itself comes from a
     * second client built there with ID-token and email options.
     */
    private GoogleSignInClient mGoogleSignInClient = null;

    /**
     * cb is stored in a static field, so a second launch before the first finishes replaces it.
     * Results of the earlier launch then go to the new callback, and the first flow to end
     * clears it.
     */
    public static void launchForLogin(Activity activity, GoogleGamesCallback<GoogleAccountInfo> cb) {
        // ensure cb
        mLoginCallback = cb;

        // get context
        Context context = activity.getApplicationContext();

        // create intent
        Intent intent = new Intent(context, R2GoogleAccountSignInAct.class);
        intent.putExtra(RC_TYPE, RC_SIGN_IN);

        // Needed because startActivity is called on the application context rather than on an
        // activity, and Android rejects such a start without this flag.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // start activity
        context.startActivity(intent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.logInfo("R2GoogleAccountSignInAct.onCreate(...) called");

        // get the rc type
        Intent intent = this.getIntent();
        // This branch and the else branch below end without calling the callback, so the caller
        // hears nothing while end still clears its registration.
        if (intent == null) {
            this.end();
            return;
        }

        int rcType = intent.getIntExtra(RC_TYPE, -1);
        if (RC_SIGN_IN == rcType) {
            // A recreated activity keeps waiting for the flow it started; its result comes back
            // in onActivityResult.
            if (savedInstanceState != null) {
                return;
            }

            // build google sign in client
            this.buildGoogleSignInClient();

            // start sign in process
            this.signIn();
        } else {
            this.end();
        }

    }

    private void buildGoogleSignInClient() {
        // build google sign in client
        // which provide a method to start the sign in page view

        try {
            // An exception here is absorbed and leaves the field null, which signIn then reports
            // as error -5 instead of letting onCreate throw.
            this.mGoogleSignInClient = GoogleGamesUtil.buildGoogleAccountSignInClient(this, null);
        } catch (Exception e) {

            this.mGoogleSignInClient = null;
            LogUtils.logInfo("buildGoogleAccountSignInClient exception => " + e.toString());
            e.printStackTrace();
        }


    }


    private void signIn() {

        // A cached account from an earlier sign-in is reported as success directly, so no sign-in
        // screen appears and the built client is not needed.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        if (account != null) {
            LogUtils.logInfo("already logged in with google account,try to get the account info");
            this.onGoogleAccountLoggedInSuccessfully(account);
        } else if (this.mGoogleSignInClient == null) {
            LogUtils.logError("failed to build the Google Sign In Client");


            // Error codes in this class: -5 client build failure, -2 account without an ID, -1
            // failed sign-in result or failed sign-out.
            GoogleGamesError error = new GoogleGamesError(-5, "failed to build the Google SignIn Client");
            this.finishOnError(error);
        } else {
            LogUtils.logInfo("start the login process...");

            // requestIdToken asks for an ID token issued for this client ID; that token later
            // becomes the third field of GoogleAccountInfo.
            String server_client_id = AppInfoConfig.google_client_id;


            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(server_client_id)
                    .requestEmail()
                    .build();
            GoogleSignInClient signInClient = GoogleSignIn.getClient(this, gso);
            Intent intent = signInClient.getSignInIntent();
            // The outcome returns through onActivityResult with this request code.
            this.startActivityForResult(intent, RC_SIGN_IN);
        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.logInfo("R2GoogleAccountSignInAct.onActivityResult() called => requestCode : " + requestCode
                + ", resultCode : " + resultCode);

        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            // Success needs all three checks; any other shape, including a null result, goes to
            // the failure branch.
            if (result != null && result.isSuccess() && result.getSignInAccount() != null) {
                // logged in successfully
                LogUtils.logInfo("onActivityResult:login successfully");
                this.onGoogleAccountLoggedInSuccessfully(result.getSignInAccount());
            } else {
                // failed
                LogUtils.logError("onActivityResult:failed after the login process");

                // convert to error
                String msg = "Unknown Error";
                // With no status, code stays 0 and msg stays "Unknown Error"; 0 matches none of
                // the cancel codes below, so that case becomes error -1.
                int code = 0;
                if (result != null && result.getStatus() != null) {
                    code = result.getStatus().getStatusCode();

                    LogUtils.logError("result status code => " + code);
                    LogUtils.logError("result status => " + result.getStatus());

                    String result_info = result.getStatus().toString();
                    if (!TextUtils.isEmpty(result_info)) {
                        msg = result_info;
                    }
                }


                // User cancellation, timeout, cancellation and API_NOT_CONNECTED are reported
                // through onCancel; every other status becomes error -1 carrying the status text,
                // not the numeric code.
                if (code == GoogleSignInStatusCodes.SIGN_IN_CANCELLED
                        || code == CommonStatusCodes.TIMEOUT
                        || code == CommonStatusCodes.CANCELED
                        || code == CommonStatusCodes.API_NOT_CONNECTED) {
                    // cancel
                    this.finishOnCancel();
                } else {

                    GoogleGamesError error = new GoogleGamesError(-1, msg);
                    this.finishOnError(error);
                }
            }
        }

    }

    private void onGoogleAccountLoggedInSuccessfully(GoogleSignInAccount account) {
        // An account without an ID fails with error -2 rather than being passed on with an empty
        // player ID.
        if (account == null || TextUtils.isEmpty(account.getId())) {

            GoogleGamesError error = new GoogleGamesError(-2, "failed to get the account info");
            this.finishOnError(error);
            return;
        }

        // parse account info

        String playerId = account.getId();
        String displayName = account.getDisplayName();
        // Despite the variable name, this holds the ID token that signIn asked for with
        // requestIdToken.
        String serverAuthCode = account.getIdToken();
        // build a result
        GoogleAccountInfo info = new GoogleAccountInfo(playerId, displayName, serverAuthCode);

        // finish with success
        this.finishOnSuccess(info);
    }

    /**
     * Error, cancel and success each notify the callback at most once and then finish. end()
     * then clears the static callback.
     */
    private void finishOnError(GoogleGamesError error) {
        LogUtils.logError("R2GoogleAccountSignInAct.finishOnError(...) called, error : " + error);
        // The null check covers a callback never set or already cleared by end(), so finishing
        // without a caller just ends the activity.
        if (mLoginCallback != null) {
            mLoginCallback.onError(error);
        }

        this.end();
    }

    private void finishOnCancel() {
        LogUtils.logError("R2GoogleAccountSignInAct.finishOnCancel() called");
        if (mLoginCallback != null) {
            mLoginCallback.onCancel();
        }

        this.end();
    }

    private void finishOnSuccess(GoogleAccountInfo info) {
        LogUtils.logError("login successfully => " + info.toString());
        if (mLoginCallback != null) {
            mLoginCallback.onSuccess(info);
        }

        this.end();
    }

    /**
     * These lifecycle overrides only log, at error level, and keep the default behavior.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LogUtils.logError("R2GoogleAccountSignInAct onStart() called");
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.logError("R2GoogleAccountSignInAct onResume() called");

    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtils.logError("R2GoogleAccountSignInAct onStop() called");

    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtils.logError("R2GoogleAccountSignInAct onPause() called");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.logError("R2GoogleAccountSignInAct onDestroy() called");

    }


    /**
     * Drops the client and the static callback, so the caller is not kept once the flow ends.
     */
    private void end() {
        // With the static callback cleared here, any later result for the same launch finds no
        // receiver.
        this.mGoogleSignInClient = null;
        mLoginCallback = null;
        this.finish();
    }

    public static void logoutGoogleAccount(Activity activity, final GoogleGamesCallback<Void> callback) {
        // A new client is built on each call, so logout does not depend on the sign-in activity
        // being open.
        GoogleSignInClient client = GoogleGamesUtil.buildGoogleAccountSignInClient(activity, null);
        // The listener is bound to the given activity, so if that activity stops before sign-out
        // completes, Play services drops the listener and the callback is not called.
        client.signOut().addOnCompleteListener(activity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // A null or unsuccessful task reports error -1 "unknown"; success passes null
                // because the result type is Void.
                if (task != null && task.isSuccessful()) {
                    LogUtils.logInfo("log out the google account successfully");
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    LogUtils.logInfo("failed to log out");
                    if (callback != null) {
                        callback.onError(new GoogleGamesError(-1, "unknown"));
                    }
                }
            }
        });
    }
}
