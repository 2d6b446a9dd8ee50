/*
 * Connects the app's event layer to the Adjust SDK. Construction restores a cached adid,
 * configures and starts Adjust, then asynchronously asks Adjust for its adid and the current
 * attribution. When attribution arrives, each field is logged and saved through
 * SharedPreferencesSingleton, and SDKTrackEvent.activate runs 1.5 seconds later on the main
 * thread. Both addEvent overloads run the superclass bookkeeping, call sendDMA on the YREBaseEvent
 * singleton, and then hand the event to Adjust.trackEvent. Activity pause and resume are relayed
 * to Adjust, and the adid is kept in the "AdInfo" preferences file that saveAdInfo and getAdInfo
 * share.
 */
package com.zalrovik.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnAttributionReadListener;
import com.zalrovik.sdk.bean.YREAdBean;
import com.zalrovik.sdk.config.AdjustEventConfig;
import com.zalrovik.sdk.utils.LogUtils;

public class AdjustEventImpl extends YREBaseEvent {
    private final OnAttributionChangedListener onAttributionChangedListener = adjustAttribution -> Log.e("adjust", "onAttributionChanged:" + adjustAttribution);
    /**
     * Set just before Adjust.getAttribution and read in its callback, so the log shows how long
     * attribution took to read; for example, a 2,500,000,000 ns gap divided by 1e9 logs 2.5
     * seconds.
     */
    private long startTime; // 用于存储程序开始时间
    /**
     * Assigned first in init because the asynchronous callbacks below use it for preferences and
     * for activation.
     */
    private Application mApplication;

    public AdjustEventImpl(Application application) {
        init(application);
    }

    private void init(Application application) {
        mApplication = application;
        // Seeds YREAdBean with the adid cached on an earlier run, or with an empty string on first
        // launch, so it has a value before the asynchronous getAdid reply can replace it.
        YREAdBean.setAdid(getAdInfo(mApplication));
        // The app token is read from AdjustEventConfig at this moment, so it must already be
        // loaded; BaseApplication calls AssetsUtils.getAdjustConfig before getBaseEventLib creates
        // the event object. The environment is fixed to production.
        AdjustConfig config = new AdjustConfig(application, AdjustEventConfig.APP_TOKEN, AdjustConfig.ENVIRONMENT_PRODUCTION);
        // The log level and listener are set before initSdk, which reads the config.
        config.setLogLevel(LogLevel.INFO);
        config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution attribution) {
                LogUtils.logInfo("AdjustEventImpl onAttributionChanged:" + attribution);
            }
        });
        // The SDK is started before the adid and attribution queries below are issued to it.
        Adjust.initSdk(config);
        getGoogleAdId(application);
        YREBaseEvent.getInstance().sendDMA();
        startTime = System.nanoTime();
        // The listener fires later, possibly after init has returned, so everything it touches
        // goes through fields rather than locals.
        Adjust.getAttribution(new OnAttributionReadListener() {
            @Override
            public void onAttributionRead(AdjustAttribution adjustAttribution) {
                // 记录程序结束时间
                long endTime = System.nanoTime();
                // 计算程序运行耗时，单位为秒
                double durationInSeconds = (endTime - startTime) / 1e9;
                // 输出耗时到日志
                Log.d("TimeMeasurement", "程序运行耗时: " + durationInSeconds + " 秒");
                LogUtils.logInfo("onAttributionRead creative:" + adjustAttribution.creative);
                LogUtils.logInfo("onAttributionRead trackerToken:" + adjustAttribution.trackerToken);
                LogUtils.logInfo("onAttributionRead network:" + adjustAttribution.network);
                LogUtils.logInfo("onAttributionRead trackerName:" + adjustAttribution.trackerName);
                LogUtils.logInfo("onAttributionRead campaign:" + adjustAttribution.campaign);
                LogUtils.logInfo("onAttributionRead adgroup:" + adjustAttribution.adgroup);
                LogUtils.logInfo("onAttributionRead costCurrency:" + adjustAttribution.costCurrency);
                LogUtils.logInfo("onAttributionRead fbInstallReferrer:" + adjustAttribution.fbInstallReferrer);
                LogUtils.logInfo("onAttributionRead clickLabel:" + adjustAttribution.clickLabel);
                LogUtils.logInfo("onAttributionRead costType:" + adjustAttribution.costType);
                LogUtils.logInfo("onAttributionRead costAmount:" + adjustAttribution.costAmount);

                // Each attribution field is stored under a key equal to its field name, which lets
                // later readers of SharedPreferencesSingleton look values up by those names.
                SharedPreferencesSingleton.getInstance(mApplication.getApplicationContext()).saveString("creative", adjustAttribution.creative);
                SharedPreferencesSingleton.getInstance(mApplication.getApplicationContext()).saveString("trackerToken", adjustAttribution.trackerToken);
                SharedPreferencesSingleton.getInstance(mApplication.getApplicationContext()).saveString("network", adjustAttribution.network);
                SharedPreferencesSingleton.getInstance(mApplication.getApplicationContext()).saveString("trackerName", adjustAttribution.trackerName);
                SharedPreferencesSingleton.getInstance(mApplication.getApplicationContext()).saveString("campaign", adjustAttribution.campaign);
                SharedPreferencesSingleton.getInstance(mApplication.getApplicationContext()).saveString("adgroup", adjustAttribution.adgroup);
                SharedPreferencesSingleton.getInstance(mApplication.getApplicationContext()).saveString("costCurrency", adjustAttribution.costCurrency);
                SharedPreferencesSingleton.getInstance(mApplication.getApplicationContext()).saveString("fbInstallReferrer", adjustAttribution.fbInstallReferrer);
                SharedPreferencesSingleton.getInstance(mApplication.getApplicationContext()).saveString("clickLabel", adjustAttribution.clickLabel);
                SharedPreferencesSingleton.getInstance(mApplication.getApplicationContext()).saveString("costType", adjustAttribution.costType);
                // costAmount is not a String, so concatenation with "" turns it into text; for
                // example, 1.5 is stored as "1.5".
                SharedPreferencesSingleton.getInstance(mApplication.getApplicationContext()).saveString("costAmount", adjustAttribution.costAmount + "");
                // Activation is posted to the main looper with a 1500 ms delay, so it runs on the
                // UI thread whatever thread delivered the attribution.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        SDKTrackEvent.activate(mApplication);
                    }
                }, 1500);
            }
        });
    }

    public void getGoogleAdId(Application application) {
        // Adjust returns its adid asynchronously. A null or empty reply is ignored, which leaves
        // the cached value from init in place; otherwise the value is written to preferences and
        // to YREAdBean.
        Adjust.getAdid(adid -> {
            if (!TextUtils.isEmpty(adid)) {
                Log.e("AdjustEventImpl", "onAttributionChanged.adid:" + adid);
                saveAdInfo(mApplication, adid);
                YREAdBean.setAdid(adid);
            }
        });
    }

    /**
     * apply() writes in the background, so a read made right after this call in the same process
     * still sees the new value through the in-memory SharedPreferences.
     */
    public void saveAdInfo(Context context, String adid) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("AdInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("adid", adid);
        editor.apply();
    }

    public String getAdInfo(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("AdInfo", Context.MODE_PRIVATE);
        // Returns "" when no adid has been saved yet, for example on first launch.
        String adid = sharedPreferences.getString("adid", "");
        Log.e("AdjustEventImpl", "onAttributionChanged.sp.adid:" + adid);
        return adid;
    }

    @Override
    void addEvent(String eventName, String message) {
        super.addEvent(eventName, message);
        YREBaseEvent.getInstance().sendDMA();
        AdjustEvent adjustEvent = new AdjustEvent(eventName);
        // The message travels to Adjust as the callback parameter "action" of the tracked event.
        adjustEvent.addCallbackParameter("action", message);
        Adjust.trackEvent(adjustEvent);
    }

    @Override
    void addEvent(String eventName) {
        super.addEvent(eventName);
        LogUtils.logInfo("AdjustEventImpl eventName:" + eventName);
        YREBaseEvent.getInstance().sendDMA();
        AdjustEvent adjustEvent = new AdjustEvent(eventName);
        Adjust.trackEvent(adjustEvent);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        super.onActivityPaused(activity);
        // Called after the superclass handler. BaseApplication's lifecycle callback is what routes
        // each activity's pause here.
        Adjust.onPause();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);
        Adjust.onResume();
    }

}
