/*
 * Wraps one private preferences file, opened from the application context, behind a lazily created
 * singleton. The first caller's context opens the file, and later contexts are ignored. Writes use
 * apply(), so they return before the value reaches disk, while reads in the same process see the
 * new value at once.
 */
package com.zalrovik.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's one preferences file.
 */
public class SharedPreferencesSingleton {
    private static final String PREFS_NAME = "zalrovik_sdk";
    private static SharedPreferencesSingleton instance;
    private final SharedPreferences prefs;

    private SharedPreferencesSingleton(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two threads racing on first use still share one instance.
     */
    public static synchronized SharedPreferencesSingleton getInstance(Context context) {
        if (instance == null) {
            instance = new SharedPreferencesSingleton(context);
        }
        return instance;
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void saveString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void saveBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
