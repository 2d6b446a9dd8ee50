/*
 * Entry points the game calls for init, login, event tracking, role upload, support pages and
 * payment; each forwards to CoreManager, to Google sign-in or to YREPayActivity. Login has two
 * steps: Google sign-in gives a player id, which the server exchanges for passport, siteCode, time
 * and uick. These four values are saved in the SDK preferences before the game's callback runs.
 * Payment stores the game's callback in a static field and starts YREPayActivity, which reports
 * success through it; failed or cancelled payments never reach that callback.
 */
package com.zalrovik.sdk;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.zalrovik.sdk.bean.YRELoginBean;
import com.zalrovik.sdk.config.AdjustEventConfig;
import com.zalrovik.sdk.googlelogin.GoogleAccountInfo;
import com.zalrovik.sdk.googlelogin.GoogleGamesError;
import com.zalrovik.sdk.googlelogin.R2GoogleAccountSignInAct;
import com.zalrovik.sdk.googlelogin.callback.GoogleGamesCallback;
import com.zalrovik.sdk.utils.CoreManager;
import com.zalrovik.sdk.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK facade the game calls.
 */
public class ZALROVIK {
    private static ZALROVIK instance;

    // kept for YREPayActivity, which reports the paid order through it
    static YFSDKPayCallBack payCallBack;

    /**
     * Created lazily. Apart from the static pay callback, the facade keeps no state.
     */
    public static synchronized ZALROVIK getInstance() {
        if (instance == null) {
            instance = new ZALROVIK();
        }
        return instance;
    }

    public void init(Activity activity, YFSDKInitCallBack callBack) {
        CoreManager.getInstance().init(activity, callBack);
    }

    /**
     * A sign-in error and a cancel both reach the game as onLoginError, so the game cannot tell
     * them apart.
     */
    public void login(Activity activity, YFSDKLoginCallBack callBack) {
        R2GoogleAccountSignInAct.launchForLogin(activity, new GoogleGamesCallback<GoogleAccountInfo>() {
            @Override
            public void onSuccess(GoogleAccountInfo info) {
                sdkLogin(activity, info.getPlayerId(), callBack);
            }

            @Override
            public void onError(GoogleGamesError error) {
                LogUtils.logError("google sign-in failed: " + error);
                callBack.onLoginError();
            }

            @Override
            public void onCancel() {
                LogUtils.logError("google sign-in cancelled");
                callBack.onLoginError();
            }
        });
    }

    /**
     * Success needs a reply that parses and carries code "1000". Any field missing from the reply
     * is saved and passed on as "" by optString.
     */
    private void sdkLogin(Activity activity, String playerId, YFSDKLoginCallBack callBack) {
        CoreManager.getInstance().login(activity, activity.getPackageName(), playerId, new CoreManager.RequestResultListener() {
            @Override
            public void onSuccess(String responseBody) {
                JSONObject json;
                try {
                    json = new JSONObject(responseBody);
                } catch (JSONException e) {
                    LogUtils.logError("login reply not understood: " + responseBody);
                    callBack.onLoginError();
                    return;
                }
                if (!"1000".equals(json.optString("code"))) {
                    LogUtils.logError("login failed: " + responseBody);
                    callBack.onLoginError();
                    return;
                }
                String passport = json.optString("passport");
                String siteCode = json.optString("siteCode");
                String time = json.optString("time");
                String uick = json.optString("uick");
                // The uick saved here is read back by YREPayActivity as the token for order
                // creation.
                SharedPreferencesSingleton sp = SharedPreferencesSingleton.getInstance(activity);
                sp.saveString("passport", passport);
                sp.saveString("siteCode", siteCode);
                sp.saveString("time", time);
                sp.saveString("uick", uick);
                callBack.onLoginSuccess(new YRELoginBean(passport, siteCode, time, uick));
            }

            @Override
            public void onFailure(Exception e) {
                LogUtils.logError("login request failed: " + e.getMessage());
                callBack.onLoginError();
            }
        });
    }

    public void aiHelp(Activity activity, String ps, String sc, String ri, String rl) {
        CoreManager.getInstance().aiHelp(activity, ps, sc, ri, rl);
    }

    public void openCommunity(Activity activity) {
        CoreManager.getInstance().openCommunity(activity);
    }

    public void openComplaint(Activity activity) {
        CoreManager.getInstance().openComplaint(activity);
    }

    public void trackEvent(Activity activity, String key) {
        // key names an AdjustEventConfig field; its value is the Adjust event token
        String token;
        try {
            // getField finds only public fields, and get(null) needs a static one. A null or
            // unknown key, a non-static field, or a value that is not a String all throw and end
            // here as an unknown key.
            token = (String) AdjustEventConfig.class.getField(key).get(null);
        } catch (Exception e) {
            LogUtils.logError("trackEvent unknown key: " + key);
            return;
        }
        // A field that holds null or "" is rejected, so a declared but unset token sends nothing.
        if (TextUtils.isEmpty(token)) {
            LogUtils.logError("trackEvent no token for: " + key);
            return;
        }
        // Requires YREBaseEvent.getInstance() to be non-null, which holds once an event
        // implementation has been constructed. The token, not the key, becomes the Adjust event
        // name.
        YREBaseEvent.getInstance().addEvent(token);
    }

    public void uploadRoleInfo(Activity activity, String passport, String serverCode, String serverName,
                               String roleId, String roleName, String roleLevel) {
        // The reply is only logged; the game gets no result.
        CoreManager.getInstance().sendRoleMessage(passport, serverCode, serverName, roleId, roleName, roleLevel,
                new CoreManager.RequestResultListener() {
                    @Override
                    public void onSuccess(String responseBody) {
                        LogUtils.logInfo("uploadRoleInfo reply: " + responseBody);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        LogUtils.logError("uploadRoleInfo failed: " + e.getMessage());
                    }
                });
    }

    public void pay(Activity activity, String productId, String productName, String uid, String serverId,
                    String desc, String roleId, String roleLevel, String extInfo, YFSDKPayCallBack callBack) {
        // Overwritten on every call, so when two payments overlap only the later callback is kept.
        payCallBack = callBack;
        // The intent carries every field YREPayActivity reads; the callback travels separately
        // through the static field.
        Intent intent = new Intent(activity, YREPayActivity.class);
        intent.putExtra(YREPayActivity.EXTRA_PRODUCT_ID, productId);
        intent.putExtra(YREPayActivity.EXTRA_UID, uid);
        intent.putExtra(YREPayActivity.EXTRA_SERVER_ID, serverId);
        intent.putExtra(YREPayActivity.EXTRA_DESC, desc);
        intent.putExtra(YREPayActivity.EXTRA_ROLE_ID, roleId);
        intent.putExtra(YREPayActivity.EXTRA_ROLE_LEVEL, roleLevel);
        intent.putExtra(YREPayActivity.EXTRA_EXT_INFO, extInfo);
        activity.startActivity(intent);
    }

    public interface YFSDKInitCallBack {
        void onInitResult(boolean result);
    }

    public interface YFSDKLoginCallBack {
        void onLoginSuccess(YRELoginBean yreLoginBean);

        void onLoginError();
    }

    /**
     * Has only a success method, so failed and cancelled payments produce no call.
     */
    public interface YFSDKPayCallBack {
        void onPaySuccess();
    }
}
