/*
 * Keeps the most recently constructed event object in a static field, so getInstance returns null
 * until a subclass such as AdjustEventImpl has been built. The base addEvent methods only log, and
 * the activity hooks do nothing; tracking is left to overrides.
 */
package com.zalrovik.sdk;

import android.app.Activity;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustThirdPartySharing;
import com.zalrovik.sdk.utils.LogUtils;

/**
 * Base of the event implementation. The last one constructed is the instance getInstance returns.
 */
public abstract class YREBaseEvent {
    private static YREBaseEvent instance;

    protected YREBaseEvent() {
        instance = this;
    }

    public static YREBaseEvent getInstance() {
        return instance;
    }

    void addEvent(String eventName) {
        LogUtils.logInfo("YREBaseEvent addEvent:" + eventName);
    }

    void addEvent(String eventName, String message) {
        LogUtils.logInfo("YREBaseEvent addEvent:" + eventName + " message:" + message);
    }

    // Google DMA consent for Adjust third-party sharing
    public void sendDMA() {
        // Each call sends a new third-party-sharing record with the three google_dma options.
        // AdjustEventImpl calls this at init and before every tracked event.
        AdjustThirdPartySharing sharing = new AdjustThirdPartySharing(null);
        sharing.addGranularOption("google_dma", "eea", "1");
        sharing.addGranularOption("google_dma", "ad_personalization", "1");
        sharing.addGranularOption("google_dma", "ad_user_data", "1");
        Adjust.trackThirdPartySharing(sharing);
    }

    public void onActivityResumed(Activity activity) {
    }

    public void onActivityPaused(Activity activity) {
    }
}
