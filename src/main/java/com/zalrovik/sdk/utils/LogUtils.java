/*
 * Writes SDK messages to Android's log under one tag, but only after setLogEnabled(true), because
 * the static switch starts off and is shared by every caller in the process.
 */
package com.zalrovik.sdk.utils;

import android.util.Log;

/**
 * SDK logging under one tag, written only while enabled.
 */
public class LogUtils {
    private static final String TAG = "ZALROVIK";
    private static boolean logEnabled = false;

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void logInfo(String message) {
        if (logEnabled) {
            Log.i(TAG, String.valueOf(message));
        }
    }

    public static void logError(String message) {
        if (logEnabled) {
            Log.e(TAG, String.valueOf(message));
        }
    }
}
