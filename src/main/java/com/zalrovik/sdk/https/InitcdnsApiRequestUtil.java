/*
 * Requests go through OkHttp's enqueue, so the callback arrives on an OkHttp worker thread, not
 * the caller's thread. The main result goes to an inner callback that either forwards a body or
 * starts the backup request with the caller's callback, so the caller gets exactly one result.
 */
package com.zalrovik.sdk.https;

import android.content.Context;

import com.zalrovik.sdk.utils.LogUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * GETs the CDN config from the main URL and, on failure or a non-2xx reply, once from the backup
 * URL. The callback gets the body text, or null when both fail. Failures are only logged.
 */
public class InitcdnsApiRequestUtil {

    public interface InitCallback {
        void onInitResult(String responseBody);
    }

    public static void executeRequest(final Context context, final String mainUrl, final String backupUrl,
                                      final OkHttpClient client, final InitCallback callback) {
        get(mainUrl, client, new InitCallback() {
            @Override
            public void onInitResult(String responseBody) {
                // Every null from the main URL, whether from a bad URL, a network error or a
                // non-2xx status, triggers the one backup attempt.
                if (responseBody != null) {
                    callback.onInitResult(responseBody);
                } else {
                    get(backupUrl, client, callback);
                }
            }
        });
    }

    private static void get(final String url, OkHttpClient client, final InitCallback callback) {
        Request request;
        try {
            // Request.Builder.url throws on a string that is not a valid http or https URL, for
            // example an empty cdn prefix; that case returns null with no network call.
            request = new Request.Builder().url(url).get().build();
        } catch (Exception e) {
            LogUtils.logError("cdn config bad url: " + url + " " + e.getMessage());
            callback.onInitResult(null);
            return;
        }
        LogUtils.logInfo("cdn config url: " + url);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.logError("cdn config failed: " + url + " " + e.getMessage());
                callback.onInitResult(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body;
                try {
                    // A read error on the body goes through onFailure, the same path as a network
                    // error.
                    body = response.body() != null ? response.body().string() : null;
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                // A 2xx reply is passed on even when its body is empty text.
                if (response.isSuccessful() && body != null) {
                    callback.onInitResult(body);
                } else {
                    LogUtils.logError("cdn config failed: " + url + " HTTP " + response.code());
                    callback.onInitResult(null);
                }
            }
        });
    }
}
