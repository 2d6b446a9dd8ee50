package com.zalrovik.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.ILogger;
import com.zalrovik.sdk.config.AppInfoConfig;
import com.zalrovik.sdk.crash.CrashHandler;
import com.zalrovik.sdk.https.CreateOrderApiRequestUtil;
import com.zalrovik.sdk.https.LoggingOkHttpClient;
import com.zalrovik.sdk.referrer.InstallReferrerUtil;
import com.zalrovik.sdk.utils.DeviceIdManager;
import com.zalrovik.standin.BackendStandIn;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import okhttp3.FormBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SdkTraceTest {
    private static final String CLOSED = "http://127.0.0.1:9/";
    private BackendStandIn backend;
    private Application app;

    @Before
    public void backend() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = BackendStandIn.start(URI.create(AppInfoConfig.host).getPort(), 1000);
    }

    @After
    public void stop() {
        backend.stop();
    }

    /** The first call to path that matches, running the main looper while it waits. */
    private Map<String, String> await(String path, Predicate<Map<String, String>> match) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            for (BackendStandIn.Received r : backend.received(path)) {
                if (match.test(r.form)) return r.form;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Test
    public void failedInitAndOrderAreTraced() throws Exception {
        String primary = YREHost.YF_INIT;
        YREHost.YF_INIT = CLOSED + "odc/initVersion.do";
        try {
            ZALROVIK.getInstance().init(Robolectric.setupActivity(android.app.Activity.class), ok -> { });
            Map<String, String> trace = await("/trace/event.do", f -> "initfail".equals(f.get("type")));
            assertTrue(trace.get("message"), trace.get("message").contains(YREHost.YF_INIT));
            assertEquals("PCNCGP", trace.get("gc"));
        } finally {
            YREHost.YF_INIT = primary;
        }
        CreateOrderApiRequestUtil.executeRequest(app, CLOSED + "pay", YREHost.YF_BACK_UP_PAY, LoggingOkHttpClient.get(),
                new FormBody.Builder().build(), body -> { });
        assertTrue(await("/trace/event.do", f -> "createorderfail".equals(f.get("type"))).get("message").contains(CLOSED + "pay"));
    }

    @Test
    public void activatePostsTheSavedAttribution() throws Exception {
        SharedPreferencesSingleton.getInstance(app).saveString("network", "Organic");
        SharedPreferencesSingleton.getInstance(app).saveString("trackerToken", "tt1");
        SDKTrackEvent.activate(app);
        Map<String, String> form = await("/trace/attribution.do", f -> "tt1".equals(f.get("trackerToken")));
        assertEquals("Organic", form.get("network"));
        assertEquals("PCNCGP", form.get("gc"));
        assertEquals("open.pcnc.apk", form.get("pck"));
    }

    @Test
    public void crashIsReportedAndHandedOn() throws Exception {
        List<Throwable> handedOn = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        CrashHandler.getInstance(app).init();
        RuntimeException boom = new RuntimeException("boom-crash");
        Thread thread = new Thread(() -> {
            throw boom;
        });
        thread.start();
        thread.join();
        assertTrue(await("/trace/event.do", f -> "crash".equals(f.get("type"))).get("message").contains("boom-crash"));
        assertEquals(1, handedOn.size());
        assertSame(boom, handedOn.get(0));
    }

    @Test
    public void resumeAndPauseReachAdjust() {
        List<String> said = new CopyOnWriteArrayList<>();
        AdjustFactory.setLogger((ILogger) Proxy.newProxyInstance(ILogger.class.getClassLoader(), new Class<?>[] {ILogger.class},
                (proxy, method, args) -> {
                    if (args != null && args.length == 2 && args[1] instanceof Object[]) said.add(String.format((String) args[0], (Object[]) args[1]));
                    return null;
                }));
        try {
            ActivityController<android.app.Activity> controller = Robolectric.buildActivity(android.app.Activity.class).setup();
            controller.pause();
        } finally {
            AdjustFactory.setLogger(null);
        }
        assertEquals(said.toString(), 1, said.stream().filter(s -> s.endsWith(" onResume")).count());
        assertEquals(said.toString(), 1, said.stream().filter(s -> s.endsWith(" onPause")).count());
    }

    @Test
    public void referrerAndAdIdAnswerUnavailable() throws Exception {
        List<String> answers = new CopyOnWriteArrayList<>();
        new InstallReferrerUtil(app).fetchInstallReferrer(new InstallReferrerUtil.ReferrerCallback() {
            public void onReferrerSuccess(String url) {
                answers.add("success " + url);
            }

            public void onReferrerFailed(String error) {
                answers.add("failed " + error);
            }

            public void onReferrerUnavailable(String error) {
                answers.add("unavailable " + error);
            }
        });
        DeviceIdManager.getInstance(app).getDeviceId((googleAdId, androidId) -> answers.add("adid [" + googleAdId + "]"));
        long end = System.currentTimeMillis() + 10000;
        while (answers.size() < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(answers.toString(), answers.contains("unavailable FEATURE_NOT_SUPPORTED"));
        assertTrue(answers.toString(), answers.contains("adid []"));
    }
}
