/*
 * Bridges a Unity game to the ZALROVIK SDK through static methods that Unity calls by name. It
 * replies to Unity with UnitySendMessage. application_startup must run first: it records the Unity
 * object that receives every reply and the activity that all SDK calls use, and it starts SDK
 * init, whose callback sets the check-mode flag that sdk_info reads. A successful auth_login
 * stores the SDK uid, which game_event and do_payment later pass to the SDK. game_event turns
 * named game events into SDK tracking events and role uploads, and do_payment maps a price to a
 * product id before starting a purchase.
 */
package com.peldelia.project;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;
import com.zalrovik.sdk.ZALROVIK;
import com.zalrovik.sdk.bean.YRELoginBean;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity {
    /**
     * Price strings from the payment JSON must match a key exactly as text, so "0.99" finds its
     * product id while "0.990" or "1" do not; the map is made read-only after filling.
     */
    private static final Map<String, String> price2productId;
    static {
        Map<String, String> mapper = new HashMap<>();
        mapper.put("0.99", "hbt.google.opone.0.99");
        mapper.put("1.99", "hbt.google.opone.1.99");
        mapper.put("2.99", "hbt.google.opone.2.99");
        mapper.put("3.99", "hbt.google.opone.3.99");
        mapper.put("4.99", "hbt.google.opone.4.99");

        mapper.put("7.99", "hbt.google.opone.7.99");
        mapper.put("9.99", "hbt.google.opone.9.99");
        mapper.put("14.99", "hbt.google.opone.14.99");
        mapper.put("19.99", "hbt.google.opone.19.99");
        mapper.put("24.99", "hbt.google.opone.24.99");
        mapper.put("25.99", "hbt.google.opone.25.99");
        mapper.put("29.99", "hbt.google.opone.29.99");
        mapper.put("39.99", "hbt.google.opone.39.99");
        mapper.put("49.99", "hbt.google.opone.49.99");
        mapper.put("99.99", "hbt.google.opone.99.99");
        price2productId = Collections.unmodifiableMap(mapper);
    }
    /**
     * Name of the Unity object that receives every callUnity message; it stays null until
     * application_startup runs.
     */
    private static String rootGameObject;
    /**
     * Set asynchronously by the init callback, so it stays false until the SDK reports its result.
     */
    private static boolean checkMode;
    private static Activity currentActivity;
    /**
     * Set only on login success and then used by game_event and do_payment when they call the SDK.
     */
    private static String sdkUid;

    /**
     * Sends the JSON as a string to the named method on the stored Unity object, so it depends on
     * application_startup having set rootGameObject.
     */
    private static void callUnity(String action, JSONObject data) {
        UnityPlayer.UnitySendMessage(rootGameObject, action, data.toString());
    }

    public static void application_startup(String activityGameObject) {
        System.out.println("SDK application_startup:" + activityGameObject);
        rootGameObject = activityGameObject;
        currentActivity = UnityPlayer.currentActivity;
        // Init completes through the callback, so checkMode may still be false right after this
        // method returns.
        ZALROVIK.getInstance().init(currentActivity, new ZALROVIK.YFSDKInitCallBack() {

            @Override
            public void onInitResult(boolean ck) {
                checkMode = ck;
            }
        });
    }

    /**
     * The incoming json is only logged; the result reaches Unity later as OnAuthLogin, sent from
     * one of the two callbacks.
     */
    public static void auth_login(String json) {
        System.out.println("SDK auth_login:" + json);
        //doing login
        ZALROVIK.getInstance().login(currentActivity, new ZALROVIK.YFSDKLoginCallBack() {
            @Override
            public void onLoginSuccess(YRELoginBean yreLoginBean) {
                String uid = yreLoginBean.getUid();
                String scd = yreLoginBean.getScd();
                String t = yreLoginBean.getT();
                String ck = yreLoginBean.getCk();
                System.out.println("SDK login --> uid:" + uid);
                //generate json and unity
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("result", "OK");
                    jsonObject.put("fpId", uid);
                    // Joins three login values with '|' in the order t, ck, scd; for example,
                    // t="a", ck="b" and scd="c" give "a|b|c".
                    jsonObject.put("sessionKey", t + "|" + ck + "|" + scd);
                } catch (JSONException e) {
                    System.err.println("SDK login make json failed: " + e.getMessage());
                }
                // Kept for later SDK calls from game_event and do_payment, which read it instead
                // of taking a uid from Unity.
                sdkUid = uid;
                callUnity("OnAuthLogin", jsonObject);
            }

            @Override
            public void onLoginError() {
                JSONObject jsonObject = new JSONObject();
                try {
                    // A failed login still sends OnAuthLogin, with result "Failed" and no uid or
                    // session key, and leaves sdkUid as it was.
                    jsonObject.put("result", "Failed");
                } catch (JSONException e) {
                    System.err.println("SDK login make json failed: " + e.getMessage());
                }
                callUnity("OnAuthLogin", jsonObject);
            }
        });
    }

    /**
     * Makes no SDK call and leaves sdkUid set; it only answers Unity with OnAuthLogout and result
     * "OK".
     */
    public static void auth_logout(String json) {
        System.out.println("SDK auth_logout:" + json);
        //generate json and unity
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("result", "OK");
        } catch (JSONException e) {
            System.err.println("SDK logout make json failed: " + e.getMessage());
        }
        callUnity("OnAuthLogout", jsonObject);
    }

    public static String sdk_info(String key) {
        System.out.println("SDK sdk_info:" + key);
        // Only the key check_mode, in any letter case, is recognised; it returns "1" when the init
        // callback reported true, and an empty string in every other case, including unknown keys.
        if (key.equalsIgnoreCase("check_mode")) {
            if (checkMode) return "1";
            else return "";
        }
        return "";
    }

    public static void game_event(String eventName, String json) {
        System.out.println("SDK game_event:" + eventName + " -> " + json);
        try {
            // The JSON is parsed before the event name is checked, so invalid JSON makes every
            // event, even one that ignores the data, log an error and do nothing.
            JSONObject jsonObject = new JSONObject(json);
            if (eventName.equalsIgnoreCase("sdk_service")) {
                // 服务
                ZALROVIK.getInstance().aiHelp(currentActivity, sdkUid, "", "", "");

            } else if (eventName.equalsIgnoreCase("sdk_facebook")) {
                // 社区
                ZALROVIK.getInstance().openCommunity(currentActivity);
            } else if (eventName.equalsIgnoreCase("sdk_complaint")) {
                // 反馈
                ZALROVIK.getInstance().openComplaint(currentActivity);

            } else if (eventName.equalsIgnoreCase("check_version")) {
                ZALROVIK.getInstance().trackEvent(currentActivity,"ADJUST_pull_version");

            } else if (eventName.equalsIgnoreCase("cdn_update")) {
                // The checks are independent, so one call can fire several events: progress 60
                // fires cdn_30 and cdn_60, progress 100 fires cdn_30, cdn_60 and cdn_finish, and
                // progress 5 fires only cdn_5; values 1 to 4 and 6 to 29 fire none.
                int progress = jsonObject.getInt("progress");
                if (progress == 0) ZALROVIK.getInstance().trackEvent(currentActivity,"ADJUST_start_cdn");
                if (progress == 5) ZALROVIK.getInstance().trackEvent(currentActivity,"ADJUST_cdn_5");
                if (progress >= 30) ZALROVIK.getInstance().trackEvent(currentActivity,"ADJUST_cdn_30");
                if (progress >= 60) ZALROVIK.getInstance().trackEvent(currentActivity,"ADJUST_cdn_60");
                if (progress >= 100) ZALROVIK.getInstance().trackEvent(currentActivity,"ADJUST_cdn_finish");
                if (progress < 0) ZALROVIK.getInstance().trackEvent(currentActivity,"ADJUST_cdn_failed");

            } else if (eventName.equalsIgnoreCase("open_login_ui")) {
                ZALROVIK.getInstance().trackEvent(currentActivity,"ADJUST_start_game");

            } else if (eventName.equalsIgnoreCase("enter_game")) {
                // The tracking event fires before the fields are read, so if a key is missing the
                // event is still recorded but the role upload is skipped.
                ZALROVIK.getInstance().trackEvent(currentActivity,"ADJUST_enter_game");

                String sdkRoleId = jsonObject.getString("fake_user_id");
                String sdkRoleLevel = jsonObject.getString("role_level");
                String sdkRoleName = jsonObject.getString("role_name");
                if (sdkRoleName.equals("65008")) sdkRoleName = "";
                String sdkRoleServerId = jsonObject.getString("server_id");
                // The server id also serves as the server name passed to the SDK.
                String sdkRoleServer = sdkRoleServerId;
                roleStartGame(sdkUid, sdkRoleId, sdkRoleLevel, sdkRoleName, sdkRoleServerId, sdkRoleServer);

            } else if (eventName.equalsIgnoreCase("guide_battle_over")) {
                ZALROVIK.getInstance().trackEvent(currentActivity,"ADJUST_create_role");

                String sdkRoleId = jsonObject.getString("fake_user_id");
                String sdkRoleLevel = jsonObject.getString("role_level");
                // The role name is always sent empty for this event.
                String sdkRoleName = "";
                String sdkRoleServerId = jsonObject.getString("server_id");
                String sdkRoleServer = sdkRoleServerId;
                createRole(sdkUid, sdkRoleId, sdkRoleLevel, sdkRoleName, sdkRoleServerId, sdkRoleServer);

            } else if (eventName.equalsIgnoreCase("player_level_up")) {
                // 升级
                ZALROVIK.getInstance().trackEvent(currentActivity,"ADJUST_role_Level");

                {
                    // new_level is only logged here and checked below; the upload uses role_level
                    // instead.
                    String sdkRoleLevel = jsonObject.getString("new_level");
                    System.out.println("GameEvent LevelUp:" + sdkRoleLevel);
                }

                String sdkRoleId = jsonObject.getString("fake_user_id");
                String sdkRoleLevel = jsonObject.getString("role_level");
                String sdkRoleName = jsonObject.getString("role_name");
                if (sdkRoleName.equals("65008")) sdkRoleName = "";
                String sdkRoleServerId = jsonObject.getString("server_id");
                String sdkRoleServer = sdkRoleServerId;
                updateRoleLevel(sdkUid, sdkRoleId, sdkRoleLevel, sdkRoleName, sdkRoleServerId, sdkRoleServer);
                {
                    // for adjust
                    String sdkRoleLevel2 = jsonObject.getString("new_level");
                    // Fires the extra event only when new_level is exactly "6".
                    if (sdkRoleLevel2.equalsIgnoreCase("6")) ZALROVIK.getInstance().trackEvent(currentActivity,"ADJUST_tutorial_complete");
                }

            } else if (eventName.equalsIgnoreCase("chat_event")) {
                ZALROVIK.getInstance().trackEvent(currentActivity,"ADJUST_chat");

            } else if (eventName.equalsIgnoreCase("pass_stage")) {
                ZALROVIK.getInstance().trackEvent(currentActivity,"ADJUST_barrier_level");

            } else if (eventName.equalsIgnoreCase("daily_task_reward_2")) {
                ZALROVIK.getInstance().trackEvent(currentActivity,"ADJUST_active_50");

            } else if (eventName.equalsIgnoreCase("daily_task_reward_4")) {
                ZALROVIK.getInstance().trackEvent(currentActivity, "ADJUST_active_100");

            } else if (eventName.equalsIgnoreCase("first_recharge")) {
                ZALROVIK.getInstance().trackEvent(currentActivity, "ADJUST_First_recharge");

            }
        } catch (JSONException e) {
            System.err.println("JSON解析失败" + e.getMessage());
        }
    }

    public static void do_payment(String json) {
        System.out.println("SDK do_payment:" + json);

        String sdk_extern_info;
        String sdk_price;
        String sdk_productName;
        String sdk_serverId;
        String sdk_userId;
        String sdk_userLevel;
        try {
            JSONObject jsonObject = new JSONObject(json);

            String sdk_throughCargo = jsonObject.getString("throughCargo");

            String sdk_giftType = jsonObject.getString("giftType");
            String sdk_giftType2 = "2";
            // Gift type "8" or "13" maps to "1", "9" maps to "3" and any other value maps to "2";
            // with giftType "9" and throughCargo "abc" the extern info becomes "3:abc".
            if (sdk_giftType.equals("8") || sdk_giftType.equals("13")) sdk_giftType2 = "1";
            else if (sdk_giftType.equals("9")) sdk_giftType2 = "3";
            sdk_extern_info = sdk_giftType2 + ":" + sdk_throughCargo;

            // required field, value not used
            jsonObject.getString("rechargeId");

            sdk_price = jsonObject.getString("price");
            sdk_productName = jsonObject.getString("productName");
            sdk_serverId = jsonObject.getString("serverId");
            sdk_userId = jsonObject.getString("userId");
            sdk_userLevel = jsonObject.getString("userLevel");
        } catch (JSONException e) {
            System.err.println("JSON解析失败" + e.getMessage());
            // A missing field or bad JSON ends the call here, without contacting the SDK or Unity.
            return;
        }
        // Looks up the product id by the exact price text read above.
        String productId = price2productId.get(sdk_price);
        // productName is passed in two argument positions, and the server id is passed next to the
        // stored SDK uid.
        ZALROVIK.getInstance().pay(currentActivity,
                productId,
                sdk_productName,
                sdkUid,
                sdk_serverId,
                sdk_productName,
                sdk_userId,
                sdk_userLevel,
                sdk_extern_info,
                new ZALROVIK.YFSDKPayCallBack() {
                    @Override
                    public void onPaySuccess() {
                        //generate json and unity
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("result", "OK");
                        } catch (JSONException e) {
                            System.err.println("SDK pay make json failed: " + e.getMessage());
                        }
                        // Unity hears about the purchase only through this success path, as
                        // OnDoPayment with result "OK".
                        callUnity("OnDoPayment", jsonObject);
                    }
                }
                );
    }

    /**
     * All three role methods make the same uploadRoleInfo call, reordering their arguments to
     * server id, server name, role id, name and level.
     */
    public static void createRole(String sdkuid, String roleId, String roleLevel, String roleName, String roleServerId, String roleServer) {
        ZALROVIK.getInstance().uploadRoleInfo(currentActivity, sdkuid, roleServerId, roleServer, roleId, roleName, roleLevel);
    }

    public static void roleStartGame(String sdkuid, String roleId, String roleLevel, String roleName, String roleServerId, String roleServer) {
        ZALROVIK.getInstance().uploadRoleInfo(currentActivity, sdkuid, roleServerId, roleServer, roleId, roleName, roleLevel);
    }

    public static void updateRoleLevel(String sdkuid, String roleId, String roleLevel, String roleName, String roleServerId, String roleServer) {
        ZALROVIK.getInstance().uploadRoleInfo(currentActivity, sdkuid, roleServerId, roleServer, roleId, roleName, roleLevel);
    }

}
