/*
 * Sends the SDK's init POST and turns the server's reply into one boolean for InitCallback, with a
 * single fallback to a backup URL. executeRequest validates the primary URL and posts to it; a
 * network error, HTTP error, unreadable body or empty body moves to retryWithBackupUrl, which
 * posts the same body once more. Replies from either URL are parsed on the main thread by
 * handleResponse, which stores the result under "is_init" before calling back. A failed backup
 * request or a bad reply code either calls back false or, unless YREHost.GC equals "LMHZKR", shows
 * a network-failure dialog instead. The static printUrl, set by printRequestBodyParameters, is the
 * URL that every failure log reports.
 */
package com.zalrovik.sdk.https;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.zalrovik.sdk.SDKTrackEvent;
import com.zalrovik.sdk.SharedPreferencesSingleton;
import com.zalrovik.sdk.YREHost;
import com.zalrovik.sdk.dialog.CustomDialog;
import com.zalrovik.sdk.utils.LogUtils;
import com.zalrovik.sdk.utils.ResourceIdUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

import org.json.JSONObject;

public class InitApiRequestUtil {
    /**
     * Holds the last URL printed, with the body appended as its query; when printing fails it
     * keeps its earlier value, or null before any print.
     */
    private static String printUrl;


    /**
     * 定义回调接口，返回初始化结果（布尔值）
     */
    public interface InitCallback {
        /**
         * 回调方法
         *
         * @param result 初始化结果，true 表示成功，false 表示失败
         */
        void onInitResult(boolean result);
    }

    /**
     * 执行异步 POST 请求，支持主 URL 失败后尝试备用 URL，并处理重试失败的提示
     *
     * @param context     调用者上下文（需为 Activity）
     * @param primaryUrl  主 URL
     * @param backupUrl   备用 URL（可为 null，当主请求失败时使用）
     * @param requestBody 包含请求参数的 RequestBody
     * @param client      OkHttpClient 实例
     * @param callback    回调接口，返回初始化结果
     */
    public static void executeRequest(final Context context, final String primaryUrl, final String backupUrl,
                                      final RequestBody requestBody, final OkHttpClient client,
                                      final InitCallback callback) {
        // 打印主 URL 和参数
        printRequestBodyParameters(primaryUrl, requestBody);
        // The URL is printed before this check, so an invalid primary URL is still logged with its
        // body; it then ends with false on the caller's thread and the backup URL is never tried.
        if (!isValidUrl(primaryUrl)) {
            logFailure(context, printUrl, new IOException("Invalid primary URL"), "init");
            callback.onInitResult(false);
            return;
        }

        // 构建主请求
        Request request = new Request.Builder()
                .url(primaryUrl)
                .post(requestBody)
                .build();

        // OkHttp runs these callbacks on its own background thread, so the failure paths below
        // call retryWithBackupUrl, and possibly InitCallback, off the main thread.
        client.newCall(request).enqueue(new Callback() {
            /**
             * 请求失败时的回调
             *
             * @param call 请求对象
             * @param e    异常
             */
            @Override
            public void onFailure(Call call, IOException e) {
                logFailure(context, printUrl, e, "init");
                // 主请求失败，尝试备用 URL
                retryWithBackupUrl(context, backupUrl, requestBody, client, callback);
            }

            /**
             * 请求成功时的回调
             *
             * @param call     请求对象
             * @param response 响应对象
             * @throws IOException 可能的 IO 异常
             */
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // 提取响应内容并确保流正确关闭
                String responseText;
                try {
                    // string() reads the whole body and closes it, so the response needs no
                    // separate close; the body is read even for an HTTP error status.
                    responseText = response.body() != null ? response.body().string() : "";
                } catch (IOException e) {
                    // A body that breaks off is handled like a failed request: on to the backup.
                    onFailure(call, e);
                    return;
                }

                if (response.isSuccessful()) {
                    // 检查响应内容是否有效
                    if (responseText.isEmpty()) {
                        // Only the primary path retries on an empty successful body; the backup
                        // path hands empty text to handleResponse, which returns false.
                        logFailure(context, printUrl, new IOException("Empty response body"), "init");
                        retryWithBackupUrl(context, backupUrl, requestBody, client, callback);
                    } else {
                        // 在主线程处理响应
                        new Handler(Looper.getMainLooper()).post(() -> {
                            try {
                                // handleResponse runs on the main thread, so for a reply that
                                // arrives, the stored flag and the callback happen there.
                                handleResponse(context, InitApiRequestUtil.printUrl, responseText, callback);
                            } catch (IOException e) {
                                logFailure(context, printUrl, e, "init");
                                // 尝试备用 URL
                                retryWithBackupUrl(context, backupUrl, requestBody, client, callback);
                            }
                        });
                    }
                } else {
                    // HTTP 错误
                    logFailure(context, printUrl, new IOException("HTTP error: " + response.code()), "init");
                    // Any non-2xx status, e.g. 500, is logged as "HTTP error: 500" and retried on
                    // the backup URL whatever the body holds.
                    retryWithBackupUrl(context, backupUrl, requestBody, client, callback);
                }
            }
        });
    }

    /**
     * 使用备用 URL 重试请求
     *
     * @param context     调用者上下文
     * @param backupUrl   备用 URL
     * @param requestBody 请求体
     * @param client      OkHttpClient 实例
     * @param callback    回调接口
     */
    private static void retryWithBackupUrl(Context context, String backupUrl,
                                           RequestBody requestBody, OkHttpClient client,
                                           InitCallback callback) {
        // A missing backup URL ends the chain with false and no dialog, on whichever thread
        // reached this point.
        if (backupUrl == null || backupUrl.isEmpty()) {
            logFailure(context, printUrl, new IOException("Invalid backup URL"), "init retry");
            callback.onInitResult(false);
            return;
        }

        Request retryRequest = new Request.Builder()
                .url(backupUrl)
                .post(requestBody)
                .build();

        // Printing here moves printUrl to the backup URL, so later failure logs of this chain
        // report the backup request.
        printRequestBodyParameters(backupUrl, requestBody);
        client.newCall(retryRequest).enqueue(new Callback() {
            /**
             * 备用请求失败时的回调
             *
             * @param call 请求对象
             * @param e    异常
             */
            @Override
            public void onFailure(Call call, IOException e) {
                logFailure(context, printUrl, e, "init retry");
                // 显示重试失败的提示对话框或返回失败
                if (YREHost.GC.equals("LMHZKR")) {
                    callback.onInitResult(false);
                } else {
                    showDialog(context);
                }
            }

            /**
             * 备用请求成功时的回调
             *
             * @param call     请求对象
             * @param response 响应对象
             * @throws IOException 可能的 IO 异常
             */
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // 提取响应内容并确保流正确关闭
                String responseText;
                try {
                    responseText = response.body() != null ? response.body().string() : "";
                } catch (IOException e) {
                    // A body that breaks off ends like a failed backup request.
                    onFailure(call, e);
                    return;
                }
                // Unlike the primary path, the HTTP status is not checked here: any reply body,
                // even one sent with an error status, is judged only by handleResponse.
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        InitApiRequestUtil.handleResponse(context, backupUrl, responseText, callback);
                    } catch (IOException e) {
                        logFailure(context, printUrl, e, "init retry");
                        // 显示重试失败的提示对话框或返回失败
                        if (YREHost.GC.equals("LMHZKR")) {
                            callback.onInitResult(false);
                        } else {
                            showDialog(context);
                        }
                    }
                });
            }
        });
    }

    /**
     * 处理响应
     *
     * @param context      调用者上下文
     * @param fullUrl      完整 URL
     * @param responseText 响应文本
     * @param callback     回调接口
     * @throws IOException 可能的 IO 异常
     */
    private static void handleResponse(final Context context, final String fullUrl,
                                       String responseText, final InitCallback callback) throws IOException {


        // 检查响应内容是否为空
        if (responseText.isEmpty()) {
            // Reached only from the backup path, since the primary path retries an empty body
            // before posting to the main thread.
            logFailure(context, printUrl, new IOException("Empty response body"), "init");
            callback.onInitResult(false);
            return;
        }

        try {
            // 解析 JSON 并确保包含 "code" 字段
            JSONObject jsonObject = new JSONObject(responseText);
            // A reply that is JSON but lacks "code" is a final failure; the backup URL is not
            // tried even when the reply came from the primary.
            if (!jsonObject.has("code")) {
                logFailure(context, printUrl, new IOException("Response missing 'code' field"), "init");
                // 显示提示对话框或返回失败
                if (YREHost.GC.equals("LMHZKR")) {
                    callback.onInitResult(false);
                } else {
                    showDialog(context);
                }
                return;
            }

            // Android's getString coerces values, so a numeric 1000 in the JSON matches the string
            // "1000" too.
            String code = jsonObject.getString("code");
            if ("1000".equals(code)) {
                // Tag "1" gives true; a missing tag defaults to "0", so a 1000 reply without a tag
                // reports false, and that false is stored and returned with no log or dialog.
                boolean result = "1".equals(jsonObject.optString("tag", "0")); // 效验是否已经初始化

                SharedPreferencesSingleton sharedPreferences = SharedPreferencesSingleton.getInstance(context);
                sharedPreferences.saveBoolean("is_init", result);

                callback.onInitResult(result);
            } else {
                logFailure(context, printUrl, new IOException("Invalid response code: " + code), "init");
                // 显示提示对话框或返回失败
                if (YREHost.GC.equals("LMHZKR")) {
                    callback.onInitResult(false);
                } else {
                    showDialog(context);
                }
            }
        } catch (Exception e) {
            // Text that is not JSON lands here; the parse message is wrapped in an IOException so
            // the log keeps the same format.
            logFailure(context, printUrl, new IOException("Failed to parse response: " + e.getMessage()), "init");
            // 显示提示对话框或返回失败
            if (YREHost.GC.equals("LMHZKR")) {
                callback.onInitResult(false);
            } else {
                showDialog(context);
            }
        }
    }

    /**
     * 记录请求失败日志并调用 reportLog
     *
     * @param context   调用者上下文
     * @param fullUrl   完整 URL
     * @param exception 异常
     * @param logPrefix 日志前缀
     */
    private static void logFailure(final Context context, final String fullUrl,
                                   final Exception exception, final String logPrefix) {
        // The stack trace is captured as a string so the full trace goes both to the log and to
        // SDKTrackEvent.reportLog under "initfail".
        StringWriter sw = new StringWriter();
        try (PrintWriter pw = new PrintWriter(sw)) {
            exception.printStackTrace(pw);
            String stackTrace = sw.toString();
            String errorMsg = String.format("%s \nURL: %s\nException: %s\nStackTrace: %s",
                    logPrefix, fullUrl, exception.toString(), stackTrace);
            LogUtils.logInfo(errorMsg);
            SDKTrackEvent.reportLog(context, errorMsg, "initfail");
        }
    }

    /**
     * 打印 RequestBody 参数并拼接完整 URL
     *
     * @param url         原始 URL
     * @param requestBody 请求体
     */
    private static void printRequestBodyParameters(String url, RequestBody requestBody) {
        try {
            Buffer buffer = new Buffer();
            requestBody.writeTo(buffer);
            String postData = buffer.readUtf8(); // 将请求体以 UTF-8 字符串形式读取

            // For a form body "a=1&b=2" the result is the URL followed by "?a=1&b=2"; the body is
            // appended as read, without decoding.
            printUrl = url + "?" + postData;
            LogUtils.logInfo("lunpplay init url: " + printUrl);
        } catch (Exception e) {
            // A null body or a write failure only logs here, leaving printUrl at its previous
            // value.
            LogUtils.logInfo("Failed to print request body: " + e.getMessage());
        }
    }


    public static void showDialog(Context context) {
        // context must be an Activity; any other Context fails this cast with ClassCastException
        // before the dialog is built.
        Activity activity = (Activity) context;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both button listeners are empty, and nothing here retries init or calls
                // InitCallback, so after the dialog the init flow has no further step in this
                // class.
                new CustomDialog.Builder(context)
                        .setTitle(context.getString(ResourceIdUtil.getStringId(context, "text_kind_tips")))
                        .setMessage(context.getString(ResourceIdUtil.getStringId(context, "text_network_failure")))
                        .setPositiveButton(context.getString(ResourceIdUtil.getStringId(context, "text_sure")), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        })
                        .setNegativeButton(context.getString(ResourceIdUtil.getStringId(context, "text_cancel")), new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                            }
                        })
                        .build().show();
            }
        });
    }

    private static boolean isValidUrl(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        try {
            // toURI adds a syntax check on top of URL parsing; e.g. a URL without a scheme, or one
            // containing a space, makes this return false.
            new URL(url).toURI();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
