/*
 * Sends the SDK's backend requests and opens its web pages. A lazily created singleton holds one
 * OkHttp client, and each request method builds a form body from its arguments plus static values
 * in YREHost and YREAdBean, then posts it. Login, order creation, purchase callbacks, role
 * reporting and first-pay checks go through execute, which queues the call and hands the raw
 * response text or the error to a RequestResultListener. Init and pay instead pass two URLs and
 * the shared client to separate request utilities. The other methods open pages in Custom Tabs or
 * confirm account deletion in a dialog, and every form request records its encoded body in the
 * static requestUrl before it is sent.
 */
package com.zalrovik.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;

import com.android.billingclient.api.Purchase;
import com.zalrovik.sdk.SharedPreferencesSingleton;
import com.zalrovik.sdk.YREGooglePay;
import com.zalrovik.sdk.YREHost;
import com.zalrovik.sdk.YREPayActivity;
import com.zalrovik.sdk.ZALROVIK;
import com.zalrovik.sdk.bean.YREAdBean;
import com.zalrovik.sdk.https.CreateOrderApiRequestUtil;
import com.zalrovik.sdk.https.InitApiRequestUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

public class CoreManager {

    /**
     * Created on the first getInstance call; the method is synchronized, so concurrent first calls
     * still produce only one instance and one client.
     */
    private static CoreManager instance;

    /**
     * Holds the last request that went through printRequestBodyParameters, as the URL, a question
     * mark and the URL-encoded form body; each logged request overwrites it.
     */
    public static String requestUrl;

    /**
     * One client is reused by every request here, so its connection pool, retry setting and
     * timeouts apply to all of them.
     */
    private final OkHttpClient client;
    /**
     * Private, so the only instance is the one getInstance creates.
     */
    private CoreManager() {
        client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)     // 连接超时时间
                .readTimeout(60, TimeUnit.SECONDS)        // 读取超时时间
                .writeTimeout(60, TimeUnit.SECONDS)       // 写入超时时间
                .retryOnConnectionFailure(true)           // 开启重试
                .build();

    }

    //同步方法获取单例
    public static synchronized CoreManager getInstance() {
        if (instance == null) {
            instance = new CoreManager();
        }
        return instance;
    }

    /**
     * Posts the game code, package name, platform and app version code; if the version code lookup
     * fails it is sent as "0". InitApiRequestUtil receives both the main and the backup init URL,
     * and only its boolean outcome reaches the caller's callback.
     */
    public void init(Context context, ZALROVIK.YFSDKInitCallBack yfsdkInitCallBack) {
        FormBody formBody = new FormBody.Builder()
                .add("gc", YREHost.GC)
                .add("pck", context.getPackageName())
                .add("os",  "android")
                .add("pckv", DeviceInfoUtil.getLongVersionCode(context)+"")
                .build();

        InitApiRequestUtil.executeRequest(context, YREHost.YF_INIT, YREHost.YF_BACKUP_INIT, formBody, client,
                new InitApiRequestUtil.InitCallback() {
                    @Override
                    public void onInitResult(boolean isSuccess) {
                        yfsdkInitCallBack.onInitResult(isSuccess);
                    }
                });
    }

    public void login(Context context, String packageName, String onid, RequestResultListener listener) {
        // Game codes containing FHZTCG report protocol version v1.2 and all others v1.3;
        // YREHost.GC must be set before this call or it throws.
        String version = YREHost.GC.contains("FHZTCG")? "v1.2":"v1.3";
        FormBody formBody = new FormBody.Builder()
                .add("uid", "")
                .add("token", "")
                .add("gc", YREHost.GC)
                .add("scd", YREHost.GC + "ANDROID")
                .add("time", "")
                .add("pck", packageName)
                .add("ealPck", packageName)
                .add("os", "android")
                .add("cdn", YREHost.CDN.replace("https://","").replace("/",""))
                .add("lang", LanguageUtils.getLanguageCode(context))
                .add("onid",onid)
                .add("version",version)
                .add("googleAdid", TextUtils.isEmpty(YREAdBean.getGoogleAdId())? "" : YREAdBean.getGoogleAdId())
                .add("adid", !TextUtils.isEmpty(YREAdBean.getAdid())? YREAdBean.getAdid() : "")
                .build();

        String url = YREHost.YF_LOGIN;

        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();
        // Records the full body in requestUrl before the call is queued.
        printRequestBodyParameters(url, formBody);

        // Returns at once; the listener is called later on an OkHttp worker thread, not the
        // caller's thread.
        execute(request, "login", listener);
    }

    /**
     * Creates an order through CreateOrderApiRequestUtil with the main and backup pay URLs, and
     * the result arrives through its callback.
     */
    public void pay(Context context, String packageName, String onid, String psd, String icd,
                    String sc, String desc,
                    String roleid, String level, String token, String third, RequestResultListener listener) {
        // pck is YREHost.INTERNAL_PACKAGE when that is set and the real package otherwise, while
        // ealPck is always the real package. sc goes through serverCodeCheck, so server "3"
        // becomes the lowercased game code plus 3. did and onid both carry the advertising ID, tag
        // is third as text, and third, packageType and payswitch are fixed values.
        FormBody formBody = new FormBody.Builder()
                .add("psd", psd)
                .add("icd", icd)
                .add("scd", YREHost.GC + "ANDROID")
                .add("gc", YREHost.GC)
                .add("sc", serverCodeCheck(sc))
                .add("pck", TextUtils.isEmpty(YREHost.INTERNAL_PACKAGE) ? packageName : YREHost.INTERNAL_PACKAGE)
                .add("ealPck", packageName)
                .add("roleid",roleid)
                .add("os", "android")
                .add("pt", "")
                .add("lang", LanguageUtils.getLanguageCode(context))
                .add("did", YREAdBean.getGoogleAdId())
                .add("cdn", YREHost.CDN.replace("https://","").replace("/",""))
                .add("onid", YREAdBean.getGoogleAdId())
                .add("desc", desc)
                .add("version", "v1.5")
                .add("token", token)
                .add("level", level)
                .add("googleAdid", TextUtils.isEmpty(YREAdBean.getGoogleAdId())? "" : YREAdBean.getGoogleAdId())
                .add("adid", TextUtils.isEmpty(YREAdBean.getAdid())? "" : YREAdBean.getAdid())
                .add("tag", third+"")
                .add("itemTag", packageName)
                .add("third", "1")
                .add("packageType", "googleplay")
                .add("payswitch", "1")
                .build();

        // A null response text is turned into a failure. Any exception thrown by the listener is
        // caught and printed, so it does not propagate into the request utility.
        CreateOrderApiRequestUtil.executeRequest(context, YREHost.YF_PAY, YREHost.YF_BACK_UP_PAY, client, formBody,
                new CreateOrderApiRequestUtil.CreateOrderCallback() {
                    @Override
                    public void onCreateOrderResult(String responseBody) {
                        try {
                            if (responseBody != null) {
                                // 使用回调返回结果
                                listener.onSuccess(responseBody);
                            } else {
                                listener.onFailure(new RuntimeException("CreateOrder responseBody is null"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

    }

    /**
     * Posts the same fields as pay, but only to the main pay URL and through execute. lang comes
     * from YREHost.LANG instead of LanguageUtils, and onid is the argument instead of the
     * advertising ID.
     */
    public void checkPayStorage(String packageName, String onid, String psd, String icd,
                    String sc, String desc,
                    String roleid, String level, String token, String third, RequestResultListener listener) {
        FormBody formBody = new FormBody.Builder()
                .add("psd", psd)
                .add("icd", icd)
                .add("scd", YREHost.GC + "ANDROID")
                .add("gc", YREHost.GC)
                .add("sc", serverCodeCheck(sc))
                .add("pck", TextUtils.isEmpty(YREHost.INTERNAL_PACKAGE) ? packageName : YREHost.INTERNAL_PACKAGE)
                .add("ealPck", packageName)
                .add("roleid",roleid)
                .add("os", "android")
                .add("pt", "")
                .add("lang", YREHost.LANG)
                .add("did", YREAdBean.getGoogleAdId())
                .add("cdn", YREHost.CDN.replace("https://","").replace("/",""))
                .add("onid", onid)
                .add("desc", desc)
                .add("version", "v1.5")
                .add("token", token)
                .add("level", level)
                .add("googleAdid", TextUtils.isEmpty(YREAdBean.getGoogleAdId())? "" : YREAdBean.getGoogleAdId())
                .add("adid", TextUtils.isEmpty(YREAdBean.getAdid())? "" : YREAdBean.getAdid())
                .add("tag", third+"")
                .add("itemTag", packageName)
                .add("third", "1")
                .add("packageType", "googleplay")
                .add("payswitch", "1")
                .build();

        String url = YREHost.YF_PAY;

        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();
        printRequestBodyParameters(url, formBody);

        execute(request, "pay", listener);
    }

    /**
     * The context must be a YREPayActivity, or the cast throws ClassCastException. The billing
     * flow's success, failure and cancel outcomes are forwarded one to one to the listener.
     */
    public void googlePay(Context context, String developerPayload, String productIcd, GooglePayListener listener){
        YREGooglePay
                .getInstance((YREPayActivity) context)
                .startBilling(productIcd, developerPayload, new YREGooglePay.GPPurchasesListener() {
                    @Override
                    public void onSuccess(Purchase purchase) {
                        listener.onSuccess(purchase);
                    }

                    @Override
                    public void onFailed(String message) {
                        listener.onFailure(message);
                    }

                    @Override
                    public void onCancel() {
                        listener.onCancel();
                    }
                });
    }

    /**
     * Posts role details using long field names such as serverCode and gameCode instead of the
     * short names the order calls use; serverCode is sent as given, without serverCodeCheck.
     */
    public void sendRoleMessage(String passport,
                                String serverCode,
                                String serverName,
                                String roleId,
                                String roleName,
                                String roleLevel,
                                RequestResultListener listener){
        FormBody formBody = new FormBody.Builder()
                .add("passport", passport)
                .add("serverCode", serverCode)
                .add("scd", YREHost.GC + "ANDROID")
                .add("gameCode", YREHost.GC)
                .add("serverName", serverName)
                .add("roleId", roleId)
                .add("roleName", roleName)
                .add("os", "android")
                .add("roleLevel", roleLevel)
                .build();

        String url = YREHost.YF_REPOST_ROLE;

        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();
        printRequestBodyParameters(url, formBody);

        execute(request, "webCallGooglePay", listener);
    }

    /**
     * Only asks for confirmation. Sure hands off to delUserCacheMessager, and Cancel just closes
     * the dialog, so the context must be able to show an AppCompat dialog.
     */
    public void delUserCache(Context context){
        new AlertDialog.Builder(context)
                .setMessage("Are you sure you want to delete your account? This operation cannot be undone and all related data (including game progress, settings, etc.) will be permanently deleted.")
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("Sure", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delUserCacheMessager(context);
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Reads the stored passport, siteCode, time and uick preferences (empty when absent) and posts
     * them with the language code.
     */
    public void delUserCacheMessager(Context context) {
        FormBody formBody = new FormBody.Builder()
                .add("passport", SharedPreferencesSingleton.getInstance(context).getString("passport",""))
                .add("siteCode", SharedPreferencesSingleton.getInstance(context).getString("siteCode",""))
                .add("t", SharedPreferencesSingleton.getInstance(context).getString("time",""))
                .add("ck", SharedPreferencesSingleton.getInstance(context).getString("uick",""))
                .add("language", LanguageUtils.getLanguageCode(context))
                .build();

        String url = YREHost.YF_REPOST_DELUSERCACHE;

        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();
        printRequestBodyParameters(url, formBody);

        // Handled here rather than through execute because success ends the process. Only a JSON
        // code of "1000" calls System.exit(0); any other code, a missing body or a network error
        // is just logged.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.logInfo("=================删除账户失败============");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody responseBody = response.body();
                if (responseBody != null){
                    // string() reads and closes the body; an IOException from it leaves onResponse
                    // uncaught.
                    String json = responseBody.string();
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        // A response without a code field makes getString throw JSONException,
                        // which the catch below only prints.
                        if (jsonObject.getString("code").equals("1000")){
                            System.exit(0);
                        }else {
                            LogUtils.logInfo("=================删除账户失败============");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else {
                    LogUtils.logInfo("=================删除账户失败============");
                }
            }
        });

    }

    /**
     * Creates an order at the create-order URL through execute. Compared with pay, it sends
     * version v1.4, an empty tag and productname as desc, and it sends no third, packageType or
     * payswitch fields.
     */
    public void webCallGooglePay(Context context,
                                 String packageName,
                                 String onid,
                                 String psd,
                                 String icd,
                                 String sc,
                                 String productname,
                                 String roleId,
                                 String level,
                                 String token,
                                 RequestResultListener listener){
        FormBody formBody = new FormBody.Builder()
                .add("psd", psd)
                .add("icd", icd)
                .add("scd", YREHost.GC + "ANDROID")
                .add("gc", YREHost.GC)
                .add("sc", serverCodeCheck(sc))
                .add("pck", TextUtils.isEmpty(YREHost.INTERNAL_PACKAGE) ? packageName : YREHost.INTERNAL_PACKAGE)
                .add("ealPck", packageName)
                .add("roleid", roleId)
                .add("os", "android")
                .add("did", TextUtils.isEmpty(YREAdBean.getGoogleAdId())? "" : YREAdBean.getGoogleAdId())
                .add("pt", "")
                .add("lang", LanguageUtils.getLanguageCode(context))
                .add("cdn", YREHost.CDN.replace("https://","").replace("/",""))
                .add("onid", onid)
                .add("desc", productname)
                .add("version", "v1.4")
                .add("token", token)
                .add("level", level)
                .add("googleAdid", TextUtils.isEmpty(YREAdBean.getGoogleAdId())? "" : YREAdBean.getGoogleAdId())
                .add("adid", TextUtils.isEmpty(YREAdBean.getAdid())? "" : YREAdBean.getAdid())
                .add("tag", "")
                .add("itemTag", packageName)
                .build();

        String url = YREHost.YF_PAY_CREATE_ORDER;

        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();
        printRequestBodyParameters(url, formBody);

        execute(request, "webCallGooglePay", listener);
    }

    /**
     * Sends the signed purchase data and its signature with the role and user IDs. serverCode goes
     * out both as serverCode and as sc, each unchanged by serverCodeCheck.
     */
    public void callbackGooglePay(Context context,
                                  String packageName,
                                  String signature,
                                  String signedData,
                                  String serverCode,
                                  String uid,
                                  String rid,
                                  RequestResultListener listener){
        FormBody formBody = new FormBody.Builder()
                .add("psdata", signedData)
                .add("sign", signature)
                .add("gc", YREHost.GC)
                .add("pck", TextUtils.isEmpty(YREHost.INTERNAL_PACKAGE) ? packageName : YREHost.INTERNAL_PACKAGE)
                .add("ealPck", packageName)
                .add("os", "android")
                .add("googleAdid", TextUtils.isEmpty(YREAdBean.getGoogleAdId())? "" : YREAdBean.getGoogleAdId())
                .add("adid", !TextUtils.isEmpty(YREAdBean.getAdid())? YREAdBean.getAdid() : "")
                .add("lang", LanguageUtils.getLanguageCode(context))
                .add("serverCode", serverCode)
                .add("rid", rid)
                .add("sc", serverCode)
                .add("uid", uid)
                .build();

        String url = YREHost.YF_CALLBACK;

        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();
        printRequestBodyParameters(url, formBody);

        execute(request, "callbackGooglePay", listener);
    }

    /**
     * Posts only the passport and game code; the listener gets the response text unparsed.
     */
    public void checkPayIsFirst(String passport, RequestResultListener listener){
        FormBody formBody = new FormBody.Builder()
                .add("passport",passport)
                .add("gameCode",YREHost.GC)
                .build();

        String url = YREHost.YF_CHECK_IS_PAY_FIRST;

        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();
        printRequestBodyParameters(url, formBody);

        execute(request, "checkPayIsFirst", listener);
    }

    /**
     * Builds a GET URL from YF_SERVER_URL with the player and role parameters and opens it in a
     * Custom Tab; when that URL is null or empty, only a log line is written.
     */
    public void aiHelp(Context context, String ps, String sc, String ri, String rl){
        if (TextUtils.isEmpty(YREHost.YF_SERVER_URL)){
            LogUtils.logInfo("============YF_SERVER_URL is null============");
            return;
        }
        // A HashMap keeps no fixed order, so the parameters can appear in any order in the query
        // string.
        Map<String , String> paraMap = new HashMap<>();
        paraMap.put("gc", YREHost.GC);
        paraMap.put("lang", LanguageUtils.getLanguageCode(context));
        paraMap.put("os", "android");
        paraMap.put("ps", ps);
        paraMap.put("pn", TextUtils.isEmpty(YREHost.INTERNAL_PACKAGE) ?  context.getPackageName() : YREHost.INTERNAL_PACKAGE);
        paraMap.put("ealPck", context.getPackageName());
        paraMap.put("sc", serverCodeCheck(sc));
        paraMap.put("ri", ri);
        paraMap.put("rl", rl);

        // trim removes leading and trailing whitespace from the joined URL before it is parsed
        // into a Uri.
        String url = urlJoint(YREHost.YF_SERVER_URL, paraMap).trim();
        // Only game code ENJXMCG first shows a data-collection notice and opens the page after
        // Sure; every other game opens the page directly.
        if (YREHost.GC.equals("ENJXMCG")){
            new AlertDialog.Builder(context)
                    .setMessage("This feature may collect your image data. The data will be stored on our servers and used to optimize the user experience. The data will not be shared with third parties without your consent.")
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton("Sure", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                            customTabsIntent.launchUrl(context, Uri.parse(url));
                            dialog.dismiss();
                        }
                    }).show();
        }else {
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
            customTabsIntent.launchUrl(context, Uri.parse(url));
        }
    }

    /**
     * Opens YF_COMMUNITY_URL as given, with no parameters; an empty URL only logs.
     */
    public void openCommunity(Context context){
        if (TextUtils.isEmpty(YREHost.YF_COMMUNITY_URL)){
            LogUtils.logInfo("============YF_COMMUNITY_URL is null============");
            return;
        }
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.launchUrl(context, Uri.parse(YREHost.YF_COMMUNITY_URL));
    }

    /**
     * An empty YF_COMPLAINT_URL only logs and leaves the orientation unchanged.
     */
    public void openComplaint(Activity activity){
        if (TextUtils.isEmpty(YREHost.YF_COMPLAINT_URL)){
            LogUtils.logInfo("============YF_COMPLAINT_URL is null============");
            return;
        }

        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();

        // Empty when no passport has been stored, so the query then carries passport= with no
        // value.
        String passport = SharedPreferencesSingleton.getInstance(activity).getString("passport","");

        // Locks the activity to portrait before the tab opens; nothing here restores the previous
        // orientation.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The query is joined by hand, without encoding, from the passport, language, platform,
        // game code, IPAddressUtils' address and package name.
        customTabsIntent.launchUrl(activity, Uri.parse(YREHost.YF_COMPLAINT_URL+"?passport="+passport+"&lang="+LanguageUtils.getLanguageCode(activity)+"&os=android&gamecode="+YREHost.GC+"&ip="+IPAddressUtils.getIPAddress(activity)+"&packageName="+activity.getPackageName()));
    }

    /**
     * Every response with a body counts as success whatever its HTTP status, so an error page also
     * reaches onSuccess as text. functionName appears only in the null-body failure message.
     */
    private void execute(Request request, final String functionName, final RequestResultListener listener){
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody responseBody = response.body();
                if (responseBody != null){
                    // string() reads the whole body into memory and closes it, so the body can be
                    // read only once. A body that breaks off is reported as a failure.
                    String body;
                    try {
                        body = responseBody.string();
                    } catch (IOException e) {
                        listener.onFailure(e);
                        return;
                    }
                    listener.onSuccess(body);
                }else {
                    listener.onFailure(new RuntimeException(functionName+" responseBody is null"));
                }
            }
        });
    }

    // 纯数字的区服号加上小写游戏代码前缀，否则原样返回
    private String serverCodeCheck(String serverCode){
        try{
            // With game code ABC, "12" becomes "abc12" and "007" becomes "abc7", because parsing
            // drops leading zeros. "s12", an empty string, null or a number too large for int
            // fails to parse and is returned as given.
            int serverID = Integer.parseInt( serverCode);
            serverCode = YREHost.GC.toLowerCase()+serverID;
        }catch (Exception e){

        }
        return serverCode;
    }

    /**
     * Adds a question mark only when baseUrl has none, then joins key=value pairs with ampersands,
     * so base u with a=1 and b=2 gives u?a=1&b=2 (pair order follows the map). Keys and values are
     * appended as given, with no URL encoding, and a null value prints as null.
     */
    private String urlJoint(String baseUrl, Map<String, String> paraMap) {
        int i = 0;
        if (!baseUrl.contains("?")) {
            baseUrl += "?";
        }
        StringBuilder str = new StringBuilder(baseUrl);

        if (paraMap == null || paraMap.isEmpty()) {
            return str.toString();
        } else {
            for (String key : paraMap.keySet()) {
                // i counts the pairs already written, so ampersands go only between pairs.
                if (i != 0) {
                    str.append("&");
                }
                str.append(key).append("=").append(paraMap.get(key));
                i++;
            }
        return str.toString();
        }
    }

    /**
     * For calls that go through execute, both methods run on OkHttp's callback thread, so UI work
     * must be posted to the main thread.
     */
    public interface RequestResultListener{
        void onSuccess(String responseBody);

        void onFailure(Exception e);
    }

    /**
     * Carries the three outcomes of the billing flow that googlePay starts.
     */
    public interface GooglePayListener{
        void onSuccess(Purchase purchase);

        void onFailure(String message);

        void onCancel();
    }

    /**
     * Writes the form body into an okio Buffer to get its URL-encoded text for requestUrl. Any
     * failure is printed and ignored, so the request still goes ahead.
     */
    private void printRequestBodyParameters(String url, RequestBody requestBody) {
        try {
            // 将请求体转换为字符串
            Buffer buffer = new Buffer();
            requestBody.writeTo(buffer);
            String requestBodyString = buffer.readUtf8();

            requestUrl = url + "?" + requestBodyString;
            // 只输出 URL，请求体含令牌等敏感参数
            LogUtils.logInfo("lunpplay url: " + url);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
