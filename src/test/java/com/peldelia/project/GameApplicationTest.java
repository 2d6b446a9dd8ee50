/*
 * Checks that Robolectric starts the app through GameApplication, and that its startup loads the
 * app-info and Adjust settings, aims the SDK host at Host's local port and installs the Adjust
 * event implementation.
 */
package com.peldelia.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalrovik.sdk.AdjustEventImpl;
import com.zalrovik.sdk.YREBaseEvent;
import com.zalrovik.sdk.config.AdjustEventConfig;
import com.zalrovik.sdk.config.AppInfoConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameApplicationTest extends Host {
    @Test
    public void startLoadsConfigsAndAdjust() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof GameApplication);
        assertEquals("http://127.0.0.1:" + Host.PORT + "/", AppInfoConfig.host);
        assertEquals("PCNCGP", AppInfoConfig.gameCode);
        assertEquals("pcncapptoken", AdjustEventConfig.APP_TOKEN);
        assertEquals("ev0015", AdjustEventConfig.ADJUST_enter_game);
        // The complaint URL arrives later than the other settings, so it is polled for; its port
        // 18765 is Host.PORT.
        Host.waitFor(() -> AppInfoConfig.yf_complaint_url != null);
        assertEquals("http://127.0.0.1:18765/complaint/index.html", AppInfoConfig.yf_complaint_url);
        assertTrue(YREBaseEvent.getInstance() instanceof AdjustEventImpl);
    }
}
