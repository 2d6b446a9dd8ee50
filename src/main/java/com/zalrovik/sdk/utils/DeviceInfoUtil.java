/*
 * Reads device and app facts and returns them as plain values or small JSON strings. Manufacturer,
 * model and OS release come from Build, with Unknown when a value is null. Version codes come from
 * PackageManager, with 0 when the package is not found. getLongVersionCode chooses the API by
 * platform level, and getDeviceInfoJson and getSdkExt return "{}" if building their JSON throws.
 */
package com.zalrovik.sdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.zalrovik.sdk.SharedPreferencesSingleton;
import com.zalrovik.sdk.bean.YREAdBean;

import org.json.JSONObject;

public class DeviceInfoUtil {
    /**
     * 获取设备信息的JSON格式字符串
     * @return 包含设备品牌、型号等信息的JSON字符串
     */
    public static String getDeviceInfoJson() {
        // Keys are Device, model and osVersion; getModel turns spaces into underscores, so a model
        // "A B" is sent as "A_B".
        JSONObject deviceInfo = new JSONObject();
        try {
            deviceInfo.put("Device", getManufacturer());
            deviceInfo.put("model", getModel());
            deviceInfo.put("osVersion", getOsVersion());
        } catch (Exception e) {
            e.printStackTrace();
            return "{}";  // 返回空的JSON对象
        }
        return deviceInfo.toString();
    }

    /**
     * 获取设备制造商（品牌）
     */
    public static String getManufacturer() {
        return Build.MANUFACTURER != null ? Build.MANUFACTURER : "Unknown";
    }

    /**
     * 获取包含广告ID和FB ID的扩展信息JSON字符串
     */
    public static String getSdkExt(Context context) {
        try {
            // FBID defaults to an empty string, so fb_app_uid is "" until a value has been stored.
            String fbId = SharedPreferencesSingleton.getInstance(context).getString("FBID","");
            LogUtils.logInfo("============================fbid:"+fbId);
            // 创建 JSON 对象
            JSONObject jsonObject = new JSONObject();
            // 添加键值对
            jsonObject.put("aaid", YREAdBean.getGoogleAdId());
            jsonObject.put("fb_app_uid", fbId);
            return jsonObject.toString();
        } catch (Exception e) {
            Log.e("SdkExt", "Error creating JSON: " + e.getMessage());
            e.printStackTrace();
            return "{}";
        }
    }

    /**
     * 获取设备型号
     */
    public static String getModel() {
        String model = Build.MODEL != null ? Build.MODEL : "Unknown";
        return model.replace(" ", "_");
    }

    /**
     * 获取Android系统版本
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "Unknown";
    }

    /**
     * 获取应用的版本号
     * @param context 应用上下文
     * @param packageName 设备包名
     * @return 返回应用的版本号，如果获取失败则返回 0
     */
    public static int getVersionCode(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            // Reached only when the package is found; NameNotFoundException falls through to the 0
            // below.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;  // 获取失败时返回 0
    }

    /**
     * 获取应用的版本号
     * @param context 应用上下文
     * @return 返回应用 LongVersionCode 的版本号，如果获取失败则返回 0
     */
    public static long getLongVersionCode(Context context) {
        // getLongVersionCode exists only from API 28, so older devices use the int versionCode
        // widened to long, which is also 0 on failure.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { // Android 9.0 (Pie) 及以上
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
                return packageInfo.getLongVersionCode();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return 0;  // 获取失败时返回 0
        } else {  // Android 9.0 以下
            return getVersionCode(context);
        }
    }

    public static int getVersionCode(Context context) {
        return getVersionCode(context, context.getPackageName()); // 使用当前应用的包名
    }

}
