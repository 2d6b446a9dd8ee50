package com.zalrovik.sdk.https;

import android.content.Context;

import com.zalrovik.sdk.SDKTrackEvent;
import com.zalrovik.sdk.utils.LogUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a create-order request to a primary URL and, on failure, once to a backup URL. The
 * callback runs at most once per call, on an OkHttp thread rather than the main thread, with the
 * response JSON or null.
 */
public class CreateOrderApiRequestUtil {
    private static final String LOG_PREFIX = "CreateOrder";

    /**
     * 定义回调接口，返回响应 JSON 或 null（表示最终失败）
     */
    public interface CreateOrderCallback {
        /**
         * 回调方法
         *
         * @param responseJson 响应 JSON 字符串，若为 null 表示请求失败
         */
        void onCreateOrderResult(String responseJson);
    }

    /**
     * 执行异步 POST 请求，支持主 URL 失败后尝试备用 URL，回调返回响应 JSON
     *
     * @param context     调用者上下文
     * @param primaryUrl  主 URL
     * @param backupUrl   备用 URL（可为 null，当主请求失败时使用）
     * @param client      OkHttpClient 实例
     * @param requestBody 包含请求参数的 RequestBody
     * @param callback    回调接口，返回响应 JSON 或 null
     */
    public static void executeRequest(final Context context, final String primaryUrl, final String backupUrl,
                                      final OkHttpClient client, final RequestBody requestBody,
                                      final CreateOrderCallback callback) {
        // 输入校验
        if (context == null || client == null || callback == null || primaryUrl == null || primaryUrl.isEmpty()) {
            // callback may itself be the null parameter, so it is only notified when present.
            LogUtils.logError(LOG_PREFIX + " Invalid parameters: context, client, callback, or primaryUrl is null/empty");
            if (callback != null) {
                callback.onCreateOrderResult(null);
            }
            return;
        }

        // 记录初始请求
        String fullPrimaryUrl = buildFullUrl(primaryUrl, requestBody);
        LogUtils.logInfo(LOG_PREFIX + " Primary URL: " + fullPrimaryUrl);

        // 构建主请求
        executePostRequest(context, primaryUrl, fullPrimaryUrl, requestBody, client, callback, true, backupUrl);
    }

    /**
     * 执行 POST 请求
     *
     * @param context     调用者上下文
     * @param url         请求 URL
     * @param fullUrl     完整 URL（用于日志）
     * @param requestBody 请求体
     * @param client      OkHttpClient 实例
     * @param callback    回调接口
     * @param isPrimary   是否为主请求
     * @param backupUrl   备用 URL
     */
    private static void executePostRequest(final Context context, final String url, final String fullUrl,
                                           final RequestBody requestBody, final OkHttpClient client,
                                           final CreateOrderCallback callback, final boolean isPrimary,
                                           final String backupUrl) {
        // post() needs a non-null body even though buildFullUrl tolerates null. url() must parse
        // as http or https.
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            /**
             * 请求失败时的回调
             *
             * @param call 请求对象
             * @param e    异常
             */
            @Override
            public void onFailure(Call call, IOException e) {
                logFailure(context, fullUrl, e, LOG_PREFIX);
                // Only the primary attempt falls back. The backup runs with isPrimary false, so
                // there is at most one retry.
                if (isPrimary) {
                    // 主请求失败，尝试备用 URL
                    retryWithBackupUrl(context, backupUrl, requestBody, client, callback);
                } else {
                    // 备用请求失败，返回 null
                    callback.onCreateOrderResult(null);
                }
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
                // A non-2xx status takes the same path as a network error.
                if (!response.isSuccessful()) {
                    response.close();
                    logFailure(context, fullUrl, new IOException("HTTP error: " + response.code()), LOG_PREFIX);
                    if (isPrimary) {
                        retryWithBackupUrl(context, backupUrl, requestBody, client, callback);
                    } else {
                        callback.onCreateOrderResult(null);
                    }
                } else {
                    // A 2xx primary reply never falls back, even when its body is missing or not
                    // JSON. handleResponse then reports null.
                    handleResponse(context, fullUrl, response, callback);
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
    private static void retryWithBackupUrl(final Context context, final String backupUrl,
                                           final RequestBody requestBody, final OkHttpClient client,
                                           final CreateOrderCallback callback) {
        if (backupUrl == null || backupUrl.isEmpty()) {
            LogUtils.logError(LOG_PREFIX + " Backup URL is null or empty");
            callback.onCreateOrderResult(null);
            return;
        }

        String fullBackupUrl = buildFullUrl(backupUrl, requestBody);
        LogUtils.logInfo(LOG_PREFIX + " Backup URL: " + fullBackupUrl);
        // isPrimary false with no further backup ends the chain after this attempt.
        executePostRequest(context, backupUrl, fullBackupUrl, requestBody, client, callback, false, null);
    }

    /**
     * 处理响应并返回 JSON
     *
     * @param context  调用者上下文
     * @param fullUrl  完整 URL（用于日志）
     * @param response 响应对象
     * @param callback 回调接口
     * @throws IOException 可能的 IO 异常
     */
    private static void handleResponse(final Context context, final String fullUrl,
                                       Response response, final CreateOrderCallback callback) throws IOException {
        // try-with-resources closes the body on every path, including the early null return.
        try (ResponseBody responseBody = response.body()) {
            if (responseBody == null) {
                logFailure(context, fullUrl, new IOException("Response body is null"), LOG_PREFIX);
                callback.onCreateOrderResult(null);
                return;
            }

            try {
                // A read failure reaches the callback as null, like a reply that is not JSON.
                String responseText = responseBody.string();
                // 验证并返回 JSON 响应
                JSONObject jsonResponse = new JSONObject(responseText);
                // This only checks that the reply is a JSON object; a top-level array or other
                // text gives null. The caller receives it re-serialised without indentation.
                callback.onCreateOrderResult(jsonResponse.toString());
            } catch (JSONException | IOException e) {
                logFailure(context, fullUrl, e, LOG_PREFIX);
                callback.onCreateOrderResult(null);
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
    private static void logFailure(final Context context, final String fullUrl, final Exception exception, final String logPrefix) {
        String stackTrace = getStackTrace(exception);
        String errorMsg = String.format("%s \n Full URL: %s\nException: %s\nStackTrace: %s",
                logPrefix, fullUrl, exception.toString(), stackTrace);
        LogUtils.logError(errorMsg);

        // Every failure is reported under "createorderfail", including a primary failure before
        // the backup, so one call can report twice.
        SDKTrackEvent.reportLog(context, errorMsg, "createorderfail");
    }

    /**
     * 获取异常堆栈信息
     *
     * @param exception 异常
     * @return 堆栈信息字符串
     */
    private static String getStackTrace(Exception exception) {
        StringWriter sw = new StringWriter();
        try (PrintWriter pw = new PrintWriter(sw)) {
            exception.printStackTrace(pw);
            return sw.toString();
        }
    }

    /**
     * 构建包含请求参数的完整 URL
     *
     * @param url         原始 URL
     * @param requestBody 请求体
     * @return 包含参数的完整 URL
     */
    private static String buildFullUrl(String url, RequestBody requestBody) {
        if (requestBody == null) {
            LogUtils.logError(LOG_PREFIX + " RequestBody is null for URL: " + url);
            return url;
        }

        try {
            // 读取 RequestBody 内容
            Buffer buffer = new Buffer();
            requestBody.writeTo(buffer);
            String postData = buffer.readUtf8();
            // The decoded form is used only when the body is not JSON. For example, a=1&b=x%20y is
            // logged as url?a=1&b=x y.
            String decodedPostData = URLDecoder.decode(postData, StandardCharsets.UTF_8.name());

            // 尝试解析为 JSON 并美化输出
            try {
                JSONObject json = new JSONObject(postData);
                String beautifiedJson = json.toString(2); // 缩进为 2 的空格
                return String.format("%s\nParameters (JSON):\n%s", url, beautifiedJson);
            } catch (JSONException e) {
                // 解析失败，返回解码后的字符串
                return String.format("%s?%s", url, decodedPostData);
            }
        } catch (IOException | IllegalArgumentException e) {
            // URLDecoder throws IllegalArgumentException for a "%" without two hex digits, such as
            // "100%" in a JSON body; the request is still sent.
            LogUtils.logError(LOG_PREFIX + " Failed to build full URL: " + e.getMessage());
            return url;
        }
    }
}
