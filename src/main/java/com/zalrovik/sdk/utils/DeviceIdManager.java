/*
 * Singleton holding the application context. Each getDeviceId call starts a new thread that reads
 * the advertising id, then ANDROID_ID, and passes both to the callback on that thread. The
 * advertising id lookup blocks, which is why it runs off the main thread.
 */
package com.zalrovik.sdk.utils;

import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the Google advertising id and ANDROID_ID off the main thread.
 */
public class DeviceIdManager {
    private static DeviceIdManager instance;
    private final Context context;

    public interface DeviceIdCallback {
        /**
         * Called on a background thread. googleAdId is "" when it cannot be read.
         */
        void onDeviceIdReceived(String googleAdId, String androidId);
    }

    private DeviceIdManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first context is used; later calls return the same instance.
     */
    public static synchronized DeviceIdManager getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceIdManager(context);
        }
        return instance;
    }

    public void getDeviceId(final DeviceIdCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This default survives both a thrown lookup and a null id, so the callback cannot
                // tell those two cases apart.
                String googleAdId = "";
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    if (info != null && info.getId() != null) {
                        googleAdId = info.getId();
                    }
                } catch (Exception e) {
                    LogUtils.logError("advertising id unavailable: " + e);
                }
                // ANDROID_ID is read even when the advertising id lookup failed.
                String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                LogUtils.logInfo("googleAdId: " + googleAdId + ", androidId: " + androidId);
                callback.onDeviceIdReceived(googleAdId, androidId);
            }
        }).start();
    }
}
