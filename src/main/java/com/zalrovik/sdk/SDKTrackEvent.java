/*
 * Posts URL-encoded form bodies asynchronously to YREHost endpoints, using the client from
 * LoggingOkHttpClient.get(). reportLog sends a message with device details and, if the main host
 * fails, repeats it once on the backup host. activate sends both ad ids and the attribution values
 * that AdjustEventImpl saved in the SDK preferences under the same key names. Results come back
 * only as log lines and through the optional failure runnable.
 */
package com.zalrovik.sdk;

import android.app.Application;
import android.content.Context;

import com.zalrovik.sdk.bean.YREAdBean;
import com.zalrovik.sdk.https.LoggingOkHttpClient;
import com.zalrovik.sdk.utils.DeviceInfoUtil;
import com.zalrovik.sdk.utils.LogUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Reports SDK logs and Adjust attribution to the game's trace service. Failures are only logged.
 */
public class SDKTrackEvent {
    /**
     * Each entry is both the preference key read and the form field name sent, so it must match
     * the keys AdjustEventImpl saves under.
     */
    private static final String[] ATTRIBUTION_KEYS = {"creative", "trackerToken", "network", "trackerName",
            "campaign", "adgroup", "costCurrency", "fbInstallReferrer", "clickLabel", "costType", "costAmount"};

    public static void reportLog(Context context, String message, String type) {
        FormBody formBody = new FormBody.Builder()
                .add("gc", YREHost.GC)
                .add("pck", context.getPackageName())
                .add("os", "android")
                .add("type", type)
                .add("message", message)
                .add("deviceInfo", DeviceInfoUtil.getDeviceInfoJson())
                .add("sdkExt", DeviceInfoUtil.getSdkExt(context))
                .build();
        // The backup post gets no failure runnable, so a failed backup is only logged and never
        // retried.
        post(YREHost.YF_TRACK_EVENT, formBody, "reportLog", new Runnable() {
            @Override
            public void run() {
                // one more try on the backup host
                post(YREHost.YF_BACKUP_TRACK_EVENT, formBody, "reportLog backup", null);
            }
        });
    }

    public static void activate(Application application) {
        SharedPreferencesSingleton sp = SharedPreferencesSingleton.getInstance(application);
        FormBody.Builder builder = new FormBody.Builder()
                .add("gc", YREHost.GC)
                .add("pck", application.getPackageName())
                .add("os", "android")
                .add("googleAdid", YREAdBean.getGoogleAdId())
                .add("adid", YREAdBean.getAdid());
        for (String key : ATTRIBUTION_KEYS) {
            // A key never saved, for example before attribution has been read, is sent as an empty
            // string.
            builder.add(key, sp.getString(key, ""));
        }
        post(YREHost.YF_TRACK_ATTRIBUTION_EVENT, builder.build(), "activate", null);
    }

    /**
     * onFailure runs on OkHttp's callback thread, for both a network error and a non-2xx status,
     * and at most once per call, since each call ends in either onFailure or onResponse.
     */
    private static void post(String url, FormBody formBody, String name, Runnable onFailure) {
        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();
        LoggingOkHttpClient.get().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.logError(name + " failed: " + e.getMessage());
                if (onFailure != null) {
                    onFailure.run();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read in full before the status check so a successful reply can be
                // logged; string() also closes the body.
                String body = response.body() != null ? response.body().string() : "";
                if (response.isSuccessful()) {
                    LogUtils.logInfo(name + " reply: " + body);
                } else {
                    LogUtils.logError(name + " failed: HTTP " + response.code());
                    if (onFailure != null) {
                        onFailure.run();
                    }
                }
            }
        });
    }
}
