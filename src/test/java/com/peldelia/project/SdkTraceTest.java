package com.peldelia.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.ILogger;
import com.zalrovik.sdk.SDKTrackEvent;
import com.zalrovik.sdk.SharedPreferencesSingleton;
import com.zalrovik.sdk.YREHost;
import com.zalrovik.sdk.ZALROVIK;
import com.zalrovik.sdk.crash.CrashHandler;
import com.zalrovik.sdk.https.CreateOrderApiRequestUtil;
import com.zalrovik.sdk.https.LoggingOkHttpClient;
import com.zalrovik.sdk.referrer.InstallReferrerUtil;
import com.zalrovik.sdk.utils.DeviceIdManager;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import okhttp3.FormBody;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SdkTraceTest extends Host {
    /**
     * A loopback base URL the tests expect to fail; the trace checks look for it in the reported
     * message.
     */
    private static final String CLOSED = "http://127.0.0.1:9/";
    private Application app;

    @Before
    public void application() {
        app = RuntimeEnvironment.getApplication();
    }

    /** The first call to path that matches, once the stand-in has it. */
    private static Map<String, String> await(String path, Predicate<Map<String, String>> match) {
        Host.waitFor(() -> Host.backend.received(path).stream().anyMatch(r -> match.test(r.form)));
        return Host.backend.received(path).stream().filter(r -> match.test(r.form)).findFirst().get().form;
    }

    @Test
    public void failedInitAndOrderAreTraced() {
        String primary = YREHost.YF_INIT;
        YREHost.YF_INIT = CLOSED + "odc/initVersion.do";
        try {
            ZALROVIK.getInstance().init(Robolectric.setupActivity(android.app.Activity.class), ok -> { });
            Map<String, String> trace = await("/trace/event.do",
                    f -> "initfail".equals(f.get("type")) && f.get("message").contains(CLOSED));
            assertEquals("PCNCGP", trace.get("gc"));
        } finally {
            YREHost.YF_INIT = primary;
        }
        // The closed URL is the primary with YF_BACK_UP_PAY as backup; the trace must name the
        // primary.
        CreateOrderApiRequestUtil.executeRequest(app, CLOSED + "pay", YREHost.YF_BACK_UP_PAY, LoggingOkHttpClient.get(),
                new FormBody.Builder().build(), body -> { });
        await("/trace/event.do", f -> "createorderfail".equals(f.get("type")) && f.get("message").contains(CLOSED + "pay"));
    }

    @Test
    public void activatePostsTheSavedAttribution() {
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
        // Installed before CrashHandler.init, so it is the handler in place when init runs; the
        // asserts expect the crash to reach it once, as the same object.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        CrashHandler.getInstance(app).init();
        RuntimeException boom = new RuntimeException("boom-crash");
        Thread thread = new Thread(() -> {
            throw boom;
        });
        thread.start();
        // join returns after the thread has died, which is after its uncaught exception was
        // dispatched.
        thread.join();
        assertTrue(await("/trace/event.do", f -> "crash".equals(f.get("type"))).get("message").contains("boom-crash"));
        assertEquals(1, handedOn.size());
        assertSame(boom, handedOn.get(0));
    }

    @Test
    public void resumeAndPauseReachAdjust() {
        List<String> said = new CopyOnWriteArrayList<>();
        // The proxy keeps only calls with a format string and an Object[] of arguments, formatting
        // them into lines; every call returns null.
        AdjustFactory.setLogger((ILogger) Proxy.newProxyInstance(ILogger.class.getClassLoader(), new Class<?>[] {ILogger.class},
                (proxy, method, args) -> {
                    if (args != null && args.length == 2 && args[1] instanceof Object[]) said.add(String.format((String) args[0], (Object[]) args[1]));
                    return null;
                }));
        try {
            ActivityController<android.app.Activity> controller = Robolectric.buildActivity(android.app.Activity.class).setup();
            controller.pause();
        } finally {
            // Reset in finally so the proxy stops collecting after this test.
            AdjustFactory.setLogger(null);
        }
        // setup() resumes the activity and pause() pauses it, so exactly one line of each is
        // expected.
        assertEquals(said.toString(), 1, said.stream().filter(s -> s.endsWith(" onResume")).count());
        assertEquals(said.toString(), 1, said.stream().filter(s -> s.endsWith(" onPause")).count());
    }

    @Test
    public void referrerAndAdIdAnswerUnavailable() {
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
        // The two callbacks may answer in either order, so only the count is awaited.
        Host.waitFor(() -> answers.size() == 2);
        assertTrue(answers.toString(), answers.contains("unavailable FEATURE_NOT_SUPPORTED"));
        assertTrue(answers.toString(), answers.contains("adid []"));
    }
}
