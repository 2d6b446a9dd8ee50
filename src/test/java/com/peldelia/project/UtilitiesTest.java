/*
 * Tests helper utilities under Robolectric: NotchUtil reading the display cutout, PingUtility's
 * logging, rejection and loss report, DeviceInfoUtil's device and app fields, LanguageUtils'
 * locale table and BaseApplication.getUtmSource. Tests that change shared state such as YREHost.GC
 * put it back in a finally block.
 */
package com.peldelia.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Insets;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.InsetsController;
import android.view.InsetsState;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.syvivia.Util.NotchUtil;
import com.zalrovik.sdk.BaseApplication;
import com.zalrovik.sdk.SharedPreferencesSingleton;
import com.zalrovik.sdk.YREHost;
import com.zalrovik.sdk.utils.DeviceInfoUtil;
import com.zalrovik.sdk.utils.LanguageUtils;
import com.zalrovik.sdk.utils.PingUtility;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest extends Host {
    /**
     * Copies the window's insets state, gives it a cutout with the given safe insets and feeds it
     * to the InsetsController, then idles the main looper so the change lands before the caller
     * asserts.
     */
    private static void showCutout(Activity activity, Insets safeInsets) {
        InsetsController controller = activity.getWindow().getDecorView().getViewRootImpl().getInsetsController();
        InsetsState state = new InsetsState(controller.getState(), true);
        state.setDisplayCutout(new DisplayCutout(safeInsets, null, null, null, null));
        controller.onStateChanged(state);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void notchIsTheCutoutsSideInset() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // No cutout gives 0; right-only 40 gives 40; with left 24 and right 40 the left inset 24
        // wins.
        assertEquals(0, NotchUtil.GetNotch(activity));
        showCutout(activity, Insets.of(0, 0, 40, 0));
        assertEquals(40, NotchUtil.GetNotch(activity));
        showCutout(activity, Insets.of(24, 0, 40, 0));
        assertEquals(24, NotchUtil.GetNotch(activity));
    }

    /**
     * Reads the entries Robolectric captured for the PingUtility log tag.
     */
    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("PingUtility").stream().anyMatch(item -> item.msg.contains(text));
    }

    private static long rejectedPings() {
        return ShadowLog.getLogsForTag("PingUtility").stream().filter(item -> item.msg.contains("Ping rejected")).count();
    }

    @Test
    public void pingLogsStatisticsAndReportsLoss() {
        Context context = RuntimeEnvironment.getApplication();
        // Cleared so the ping_errors writes checked below come from this test only.
        Host.unity.reset();
        PingUtility ping = new PingUtility(context, FirebaseAnalytics.getInstance(context));
        // One ping to loopback is expected to log statistics with 0% loss.
        ping.pingDomain("127.0.0.1", 1);
        // ping refuses the loopback broadcast address and sends nothing: no statistics line, total loss
        ping.pingDomain("127.255.255.255", 1);
        ping.shutdown();
        ping.pingDomain("127.0.0.1", 1); // turned away and logged, not thrown at the caller
        // Only the ping after shutdown has been rejected so far.
        assertEquals(1, rejectedPings());
        PingUtility busy = new PingUtility(context, FirebaseAnalytics.getInstance(context));
        for (int i = 0; i < 15; i++) {
            busy.pingDomain("127.0.0.1", 2); // 4 running and 10 queued: the 15th is turned away too
        }
        // 14 of the 15 calls are taken and the last is rejected, two rejections in all.
        assertEquals(2, rejectedPings());
        busy.shutdown();

        // Matched in the Chinese wording the utility logs.
        assertTrue(logged("127.0.0.1 的 Ping 统计信息"));
        assertTrue(logged("(0% 丢失)"));
        String said = Host.unitySaid();
        // indexOf equal to lastIndexOf means at most one ping_errors write; the next line proves
        // it exists and is the broadcast ping's.
        assertEquals(said.indexOf("FirebaseDatabase set ping_errors/"), said.lastIndexOf("FirebaseDatabase set ping_errors/"));
        assertTrue(said, said.matches("(?s).*FirebaseDatabase set ping_errors/\\S+ = \\{.*domain=127\\.255\\.255\\.255.*"));
        assertTrue(said.contains("error_type=FULL_PACKET_LOSS"));
        assertTrue(logged("Event: ping_error\n"));
    }

    @Test
    public void deviceInfoDescribesDeviceAndApp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("Pixel 7 Pro");
        JSONObject device = new JSONObject(DeviceInfoUtil.getDeviceInfoJson());
        assertEquals("Google", device.getString("Device"));
        // Spaces in the model become underscores: Pixel 7 Pro is expected as Pixel_7_Pro.
        assertEquals("Pixel_7_Pro", device.getString("model"));
        assertEquals("15", device.getString("osVersion"));
        SharedPreferencesSingleton.getInstance(context).saveString("FBID", "fb-1");
        JSONObject ext = new JSONObject(DeviceInfoUtil.getSdkExt(context));
        // aaid is expected empty here, while fb_app_uid echoes the saved FBID.
        assertEquals("", ext.getString("aaid"));
        assertEquals("fb-1", ext.getString("fb_app_uid"));
        assertEquals(1000L, DeviceInfoUtil.getLongVersionCode(context));
    }

    @Test
    public void languageComesFromLocaleOnlyForLmhzen() {
        Context context = RuntimeEnvironment.getApplication();
        RuntimeEnvironment.setQualifiers("zh-rTW");
        // With the default game code the locale is ignored and zh-rTW still gives EN.
        assertEquals("EN", LanguageUtils.getLanguageCode(context));
        String gameCode = YREHost.GC;
        YREHost.GC = "LMHZEN";
        try {
            // ja is expected as English, unlike the EN returned for other game codes.
            String[][] table = {{"zh-rTW", "TW"}, {"zh-rCN", "ZH"}, {"pt-rBR", "BR"}, {"ko", "KR"}, {"ja", "English"}};
            for (String[] row : table) {
                RuntimeEnvironment.setQualifiers(row[0]);
                assertEquals(row[0], row[1], LanguageUtils.getLanguageCode(context));
            }
        } finally {
            YREHost.GC = gameCode;
        }
    }

    @Test
    public void utmSourceIsReadFromReferrer() {
        // The parameter is found in a bare query and in a full URL; without it the result is Not
        // found, and null gives the parse error text.
        assertEquals("abc", BaseApplication.getUtmSource("utm_source=abc&utm_medium=cpc"));
        assertEquals("ads", BaseApplication.getUtmSource("http://127.0.0.1/?utm_source=ads"));
        assertEquals("Not found", BaseApplication.getUtmSource("utm_medium=cpc"));
        assertEquals("Error parsing query string", BaseApplication.getUtmSource(null));
    }
}
