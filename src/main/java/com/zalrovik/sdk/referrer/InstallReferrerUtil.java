/*
 * Wraps InstallReferrerClient: each fetch starts a connection, maps the setup response code to one
 * of three callback methods, then ends the connection. A successful read delivers the referrer
 * string. Read errors and unknown codes go to onReferrerFailed, while FEATURE_NOT_SUPPORTED and
 * SERVICE_UNAVAILABLE go to onReferrerUnavailable with that name as the text.
 */
package com.zalrovik.sdk.referrer;

import android.content.Context;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.zalrovik.sdk.utils.LogUtils;

/**
 * Reads the install referrer from Google Play once and ends the connection after the answer.
 */
public class InstallReferrerUtil {
    private final InstallReferrerClient referrerClient;

    public interface ReferrerCallback {
        void onReferrerSuccess(String referrerUrl);

        void onReferrerFailed(String error);

        void onReferrerUnavailable(String error);
    }

    public InstallReferrerUtil(Context context) {
        // The client is built once per instance and reused by every fetchInstallReferrer call.
        referrerClient = InstallReferrerClient.newBuilder(context).build();
    }

    public void fetchInstallReferrer(final ReferrerCallback callback) {
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        try {
                            String referrerUrl = referrerClient.getInstallReferrer().getInstallReferrer();
                            LogUtils.logInfo("install referrer: " + referrerUrl);
                            callback.onReferrerSuccess(referrerUrl);
                        } catch (Exception e) {
                            // getInstallReferrer can throw, for example RemoteException, so the
                            // exception text is passed to the callback instead of escaping the
                            // listener.
                            callback.onReferrerFailed(e.toString());
                        }
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        callback.onReferrerUnavailable("FEATURE_NOT_SUPPORTED");
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        callback.onReferrerUnavailable("SERVICE_UNAVAILABLE");
                        break;
                    default:
                        callback.onReferrerFailed("response code " + responseCode);
                        break;
                }
                // Every case breaks to here, so the connection ends after success, failure and
                // unavailable codes alike.
                referrerClient.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                // A disconnect is reported as a failure, and no reconnect is attempted here.
                callback.onReferrerFailed("service disconnected");
            }
        });
    }
}
