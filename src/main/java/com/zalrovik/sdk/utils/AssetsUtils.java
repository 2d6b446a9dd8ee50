/*
 * Loads the SDK's fixed settings from the bundled asset SDKConfig.json into static AppInfoConfig
 * fields, then asks a CDN (main URL first, backup URL as alternative) for a remote config that may
 * replace the server, community and complaint URLs, and finally loads AdjustConfig.json into
 * static AdjustEventConfig fields. The order matters: cdn and backup_cdn must be assigned before
 * getSdkConfigByNetWork builds its URLs from them. Every failure is only printed, so callers never
 * learn whether loading worked and fields keep whatever values they already held.
 */
package com.zalrovik.sdk.utils;

import android.content.Context;

import com.zalrovik.sdk.config.AdjustEventConfig;
import com.zalrovik.sdk.config.AppInfoConfig;
import com.zalrovik.sdk.https.InitcdnsApiRequestUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

/**
 * Description: 读取本地写死的基本配置信息
 */

public class AssetsUtils {

    /**
     * The application context of each getAssetsConfig call, so that no Activity is kept; only
     * passed on to getAdjustConfig.
     */
    private static Context mContext;

    /**
     * Missing keys become "" through the optString defaults; any exception before the last step
     * skips both the network request and the Adjust load.
     */
    public static void getAssetsConfig(Context context){
        // Stored before the try block, so it is set even when the asset file cannot be opened.
        mContext = context.getApplicationContext();
        try {
            // 打开 SDK 配置文件输入流
            InputStream inputStream = context.getAssets().open("SDKConfig.json");

            // 读取文件内容为字节数组
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();

            // 将字节数组转换为字符串
            String jsonString = new String(buffer, StandardCharsets.UTF_8);

            // 使用 JSONObject 解析 JSON 数据
            JSONObject jsonObject = new JSONObject(jsonString);

            // 解析 SDKConfig.json 中的字段
            AppInfoConfig.host = jsonObject.optString("host", "");
            // Must be read here, since getSdkConfigByNetWork builds its main URL from this value.
            AppInfoConfig.cdn = jsonObject.optString("cdn", "");
            AppInfoConfig.gameCode = jsonObject.optString("gameCode", "");
            AppInfoConfig.lang = jsonObject.optString("lang", "");
            AppInfoConfig.yf_login = jsonObject.optString("yf_login", "");
            AppInfoConfig.yf_pay = jsonObject.optString("yf_pay", "");
            // The JSON key backup_url fills the field backup_host, and both backup values pass
            // through IPDecoder.decodeIP before being stored; backup_cdn then feeds the backup URL
            // in getSdkConfigByNetWork.
            AppInfoConfig.backup_host = IPDecoder.decodeIP(jsonObject.optString("backup_url", ""));
            AppInfoConfig.backup_cdn = IPDecoder.decodeIP(jsonObject.optString("backup_cdn", ""));
            AppInfoConfig.yf_appsmobile = jsonObject.optString("yf_appsmobile", "");
            AppInfoConfig.yf_apps = jsonObject.optString("yf_apps", "");

            // These two are only defaults: the remote config can overwrite them later.
            AppInfoConfig.yf_server_url = jsonObject.optString("yf_server_url", "");
            AppInfoConfig.yf_community_url = jsonObject.optString("yf_community_url", "");
            AppInfoConfig.pay_type = jsonObject.optString("pay_type", "");
            AppInfoConfig.platform = jsonObject.optString("platform", "");
            AppInfoConfig.static_server = jsonObject.optString("static_server", "");
            AppInfoConfig.tracesdk = jsonObject.optString("tracesdk", "");

            // Unlike the backup values, the ip_ entries are stored as read, without IPDecoder.
            AppInfoConfig.ip_apps = jsonObject.optString("ip_apps", "");
            AppInfoConfig.ip_appsmobile = jsonObject.optString("ip_appsmobile", "");
            AppInfoConfig.ip_port = jsonObject.optString("ip_port", "");
            AppInfoConfig.ip_login = jsonObject.optString("ip_login", "");
            AppInfoConfig.ip_pay = jsonObject.optString("ip_pay", "");
            AppInfoConfig.ip_tracesdk = jsonObject.optString("ip_tracesdk", "");
            AppInfoConfig.google_client_id = jsonObject.optString("google_client_id", "");

            // 检查网络获取
            getSdkConfigByNetWork(context);

            // Runs only if every step above succeeded, and gets the application context saved in
            // mContext rather than the caller's context.
            getAdjustConfig(mContext);

        } catch (Exception e) {
            // Nothing is rethrown, so fields assigned before the failure keep their new values and
            // later ones keep their old ones.
            e.printStackTrace();
        }
    }

    /**
     * 通过网络访问CDN最新SDK配置
     */
    private static void getSdkConfigByNetWork(Context context) {

        // Built by plain concatenation with no separator between package name and "config.json":
        // with cdn "X/" and package "a.b" the URL is
        // "X/gc_file/NewPay2025H5/configs/a.bconfig.json". The cdn value therefore needs its own
        // trailing slash, and an empty cdn leaves only the relative path.
        String mainUrl = AppInfoConfig.cdn + "gc_file/NewPay2025H5/configs/" + context.getPackageName() + "config.json";
        // Same layout on the decoded backup_cdn; executeRequest receives it as the alternative to
        // mainUrl.
        String backupUrl = AppInfoConfig.backup_cdn + "gc_file/NewPay2025H5/configs/" + context.getPackageName() + "config.json";

        // 创建 OkHttpClient 实例，并设置超时时间
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS) // 连接超时时间设置为 60 秒
                .readTimeout(60, TimeUnit.SECONDS) // 读取超时时间设置为 60 秒
                .writeTimeout(60, TimeUnit.SECONDS) // 写入超时时间设置为 60 秒
                .retryOnConnectionFailure(true) // 启用连接失败时的自动重试
                .build();

        // 调用 executeRequest 方法
        InitcdnsApiRequestUtil.executeRequest(context, mainUrl,
                backupUrl, okHttpClient, new InitcdnsApiRequestUtil.InitCallback() {
            // responseBody may be null, which is treated as no result and leaves every field
            // unchanged.
            @Override
            public void onInitResult(String responseBody) {
                // 处理返回结果
                LogUtils.logInfo("GET request completed, responseBody is: " + (responseBody == null ? "null" : responseBody));
                if (responseBody != null) {
                    try {
                        // A parse failure here jumps to the catch before any assignment, so all
                        // three URLs keep their previous values.
                        JSONObject jsonObject = new JSONObject(responseBody);

                        // optString without a default returns "" for a missing key, so the isBlank
                        // checks below skip both missing and whitespace-only values and keep the
                        // asset value.
                        String yf_server_url = jsonObject.optString("serverUrl");
                        String yf_community_url = jsonObject.optString("communityUrl");
                        String yf_complaint_url = jsonObject.optString("complaintAndroidUrl");

                        if (!yf_server_url.isBlank()) {
                            AppInfoConfig.yf_server_url = yf_server_url;
                        }

                        if (!yf_community_url.isBlank()) {
                            AppInfoConfig.yf_community_url = yf_community_url;
                        }
                        // yf_complaint_url is not read from SDKConfig.json, so this response is
                        // the only place in this code that sets it.
                        if (!yf_complaint_url.isBlank()) {
                            AppInfoConfig.yf_complaint_url = yf_complaint_url;
                        }
                    } catch (Exception e) {
                        // Only printed; the callback ends quietly.
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 读取 ADJUST 的配置信息
     */
    public static void getAdjustConfig(Context context){

        // Same read-and-parse steps as getAssetsConfig; being public, it can also be called on its
        // own. Parsing happens before any assignment and optString does not throw, so either every
        // field below is set or none is.
        try {
            // 打开 ADJUST 配置文件输入流
            InputStream inputStream = context.getAssets().open("AdjustConfig.json");

            // 读取文件内容为字节数组
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();

            // 将字节数组转换为字符串
            String jsonString = new String(buffer, StandardCharsets.UTF_8);

            // 使用 JSONObject 解析 JSON 数据
            JSONObject jsonObject1 = new JSONObject(jsonString);

            // Each key is copied to the field with the same name; a missing key yields "".
            AdjustEventConfig.APP_TOKEN = jsonObject1.optString("APP_TOKEN", "");
            AdjustEventConfig.ADJUST_active_100 = jsonObject1.optString("ADJUST_active_100", "");
            AdjustEventConfig.ADJUST_active_50 = jsonObject1.optString("ADJUST_active_50", "");
            AdjustEventConfig.ADJUST_barrier_level = jsonObject1.optString("ADJUST_barrier_level", "");
            AdjustEventConfig.ADJUST_CALL_LOGIN_KEY = jsonObject1.optString("ADJUST_CALL_LOGIN_KEY", "");

            AdjustEventConfig.ADJUST_cdn_30 = jsonObject1.optString("ADJUST_cdn_30", "");
            AdjustEventConfig.ADJUST_cdn_5 = jsonObject1.optString("ADJUST_cdn_5", "");
            AdjustEventConfig.ADJUST_cdn_60 = jsonObject1.optString("ADJUST_cdn_60", "");
            AdjustEventConfig.ADJUST_cdn_failed = jsonObject1.optString("ADJUST_cdn_failed", "");
            AdjustEventConfig.ADJUST_cdn_finish = jsonObject1.optString("ADJUST_cdn_finish", "");
            AdjustEventConfig.ADJUST_chat = jsonObject1.optString("ADJUST_chat", "");
            AdjustEventConfig.ADJUST_consume_100 = jsonObject1.optString("ADJUST_consume_100", "");
            AdjustEventConfig.ADJUST_consume_1000 = jsonObject1.optString("ADJUST_consume_1000", "");
            AdjustEventConfig.ADJUST_consume_500 = jsonObject1.optString("ADJUST_consume_500", "");
            AdjustEventConfig.ADJUST_create_role = jsonObject1.optString("ADJUST_create_role", "");
            AdjustEventConfig.ADJUST_enter_game = jsonObject1.optString("ADJUST_enter_game", "");
            AdjustEventConfig.ADJUST_First_recharge = jsonObject1.optString("ADJUST_First_recharge", "");
            AdjustEventConfig.ADJUST_LOGIN_KEY = jsonObject1.optString("ADJUST_LOGIN_KEY", "");
            AdjustEventConfig.ADJUST_PAY_KEY = jsonObject1.optString("ADJUST_PAY_KEY", "");
            AdjustEventConfig.ADJUST_pull_version = jsonObject1.optString("ADJUST_pull_version", "");
            AdjustEventConfig.ADJUST_register = jsonObject1.optString("ADJUST_register", "");
            AdjustEventConfig.ADJUST_role_Level = jsonObject1.optString("ADJUST_role_Level", "");
            AdjustEventConfig.ADJUST_start_cdn = jsonObject1.optString("ADJUST_start_cdn", "");

            // Continues the same one-to-one copy for the remaining event names.
            AdjustEventConfig.ADJUST_start_game = jsonObject1.optString("ADJUST_start_game", "");
            AdjustEventConfig.ADJUST_tutorial_complete = jsonObject1.optString("ADJUST_tutorial_complete", "");
            AdjustEventConfig.ADJUST_user_retention = jsonObject1.optString("ADJUST_user_retention", "");
            AdjustEventConfig.ADJUST_First_recharge_1 = jsonObject1.optString("ADJUST_First_recharge_1", "");
            AdjustEventConfig.ADJUST_2 = jsonObject1.optString("ADJUST_2", "");
            AdjustEventConfig.ADJUST_3 = jsonObject1.optString("ADJUST_3", "");

        } catch (Exception e) {
            // Failures are only printed, so AdjustEventConfig keeps its earlier values and the
            // caller is not told.
            e.printStackTrace();
        }

    }
}
