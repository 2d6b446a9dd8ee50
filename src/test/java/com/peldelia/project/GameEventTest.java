/*
 * Drives MainActivity.game_event as Unity would and checks three outcomes: the Adjust tokens each
 * event tracks, the role records posted to the backend, and the web pages started as activities.
 * ShadowAdjust replaces Adjust.trackEvent for the class and collects tokens in a static list that
 * setup clears after logging in, so only each test's own events remain. Setup also keeps the
 * passport from the latest logininit reply, to compare with posted forms and page URLs.
 */
package com.peldelia.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.zalrovik.sdk.YREHost;
import com.zalrovik.sdk.utils.IPAddressUtils;
import com.zalrovik.standin.BackendStandIn;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameEventTest.ShadowAdjust.class)
public class GameEventTest extends Host {
    /** Records the token of each event handed to Adjust.trackEvent. */
    @Implements(Adjust.class)
    public static class ShadowAdjust {
        /**
         * Static so the shadowed static method can reach it, and therefore shared by all tests;
         * copy-on-write so that a thread adding while a test iterates does not cause a
         * ConcurrentModificationException.
         */
        static final List<String> tokens = new CopyOnWriteArrayList<>();

        @Implementation
        protected static void trackEvent(AdjustEvent event) {
            tokens.add(event.getEventToken());
        }
    }

    private Activity activity;
    private String passport;

    @Before
    public void player() throws Exception {
        activity = Host.startPlayer();
        MainActivity.application_startup("GameRoot");
        Host.login();
        List<BackendStandIn.Received> logins = Host.backend.received("/logininit");
        passport = new JSONObject(logins.get(logins.size() - 1).reply).getString("passport");
        ShadowAdjust.tokens.clear();
    }

    /**
     * Returns the live list, not a copy, so the next call clears what an earlier caller holds;
     * each caller compares right away. Asserting with no wait relies on tracking having happened
     * before game_event returns.
     */
    private static List<String> tokensFor(String event, String json) {
        ShadowAdjust.tokens.clear();
        MainActivity.game_event(event, json);
        return ShadowAdjust.tokens;
    }

    @Test
    public void eventsTrackTheirAdjustTokens() {
        assertEquals(Arrays.asList("ev0019"), tokensFor("check_version", "{}"));
        assertEquals(Arrays.asList("ev0005", "ev0007", "ev0009"), tokensFor("cdn_update", "{\"progress\":100}"));
        // An argument that is not JSON tracks nothing, while chat_event with {} tracks ev0010 in
        // the table below.
        assertEquals(Arrays.asList(), tokensFor("chat_event", "not json"));
    }

    @Test
    public void eachEventAndProgressPicksItsToken() {
        String role = "\"fake_user_id\":\"t1\",\"role_level\":\"5\",\"role_name\":\"Hero\",\"server_id\":\"7\"";
        // Each row is an event, its JSON argument, and the expected token list as List.toString
        // prints it. For cdn_update, progress 30 gives one token, 60 gives two and 100 (above)
        // gives three, while 0, 5 and -1 each give a token of their own; player_level_up adds a
        // second token at new_level 6 but not at 5.
        String[][] cases = {
            {"cdn_update", "{\"progress\":0}", "[ev0022]"},
            {"cdn_update", "{\"progress\":5}", "[ev0006]"},
            {"cdn_update", "{\"progress\":30}", "[ev0005]"},
            {"cdn_update", "{\"progress\":60}", "[ev0005, ev0007]"},
            {"cdn_update", "{\"progress\":-1}", "[ev0008]"},
            {"open_login_ui", "{}", "[ev0023]"},
            {"enter_game", "{" + role + "}", "[ev0015]"},
            {"guide_battle_over", "{" + role + "}", "[ev0014]"},
            {"player_level_up", "{\"new_level\":\"5\"," + role + "}", "[ev0021]"},
            {"player_level_up", "{\"new_level\":\"6\"," + role + "}", "[ev0021, ev0024]"},
            {"chat_event", "{}", "[ev0010]"},
            {"pass_stage", "{}", "[ev0003]"},
            {"daily_task_reward_2", "{}", "[ev0002]"},
            {"daily_task_reward_4", "{}", "[ev0001]"},
            {"first_recharge", "{}", "[ev0016]"},
        };
        for (String[] c : cases) {
            // The message names the row, so a failure shows which event and argument broke.
            assertEquals(c[0] + " " + c[1], c[2], tokensFor(c[0], c[1]).toString());
        }
    }

    /**
     * Rebuilds the list from the backend's role/log.do records on every poll, clearing it first so
     * that no record is counted twice, until at least count of them carry the role id.
     */
    private List<BackendStandIn.Received> rolesOf(String roleId, int count) {
        List<BackendStandIn.Received> roles = new CopyOnWriteArrayList<>();
        Host.waitFor(() -> {
            roles.clear();
            for (BackendStandIn.Received r : Host.backend.received("role/log.do")) {
                if (roleId.equals(r.form.get("roleId"))) roles.add(r);
            }
            return roles.size() >= count;
        });
        return roles;
    }

    @Test
    public void enterGamePostsTheRole() {
        MainActivity.game_event("enter_game", "{\"fake_user_id\":\"r1\",\"role_level\":\"3\",\"role_name\":\"Hero\",\"server_id\":\"7\"}");
        Map<String, String> form = rolesOf("r1", 1).get(0).form;
        assertEquals(passport, form.get("passport"));
        // Both server fields come from the single server_id value 7.
        assertEquals("7", form.get("serverCode"));
        assertEquals("7", form.get("serverName"));
        assertEquals("Hero", form.get("roleName"));
        assertEquals("3", form.get("roleLevel"));
    }

    @Test
    public void roleNamesAndMissingKeys() {
        MainActivity.game_event("enter_game", "{\"fake_user_id\":\"r2\",\"role_level\":\"9\",\"role_name\":\"Hero\"}");
        // A missing server_id still tracks the enter_game token straight away.
        assertEquals(Arrays.asList("ev0015"), ShadowAdjust.tokens);
        MainActivity.game_event("guide_battle_over", "{\"fake_user_id\":\"r2\",\"role_level\":\"1\",\"server_id\":\"7\"}");
        MainActivity.game_event("enter_game", "{\"fake_user_id\":\"r2\",\"role_level\":\"2\",\"role_name\":\"65008\",\"server_id\":\"7\"}");
        MainActivity.game_event("player_level_up", "{\"new_level\":\"3\",\"fake_user_id\":\"r2\",\"role_level\":\"3\",\"role_name\":\"65008\",\"server_id\":\"7\"}");
        // Three posts are awaited for r2, with levels 1, 2 and 3; the first enter_game, at level 9
        // without server_id, is expected not to post. The levels are sorted so the check does not
        // depend on the order the posts were recorded in. Both the missing role_name and 65008 are
        // expected to go out empty.
        List<BackendStandIn.Received> roles = rolesOf("r2", 3);
        assertEquals(Arrays.asList("1", "2", "3"), roles.stream().map(r -> r.form.get("roleLevel")).sorted().collect(Collectors.toList()));
        assertTrue(roles.stream().allMatch(r -> "".equals(r.form.get("roleName"))));
    }

    @Test
    public void pagesOpenAsCustomTabs() {
        String base = "http://127.0.0.1:" + Host.PORT + "/";
        MainActivity.game_event("sdk_service", "{}");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertTrue(intent.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        Uri uri = intent.getData();
        assertTrue(uri.toString(), uri.toString().startsWith(base + "customer_service/index.html?"));
        // Key and value pairs of the expected query; sc, ri and rl are expected empty, and this
        // test sends no enter_game first.
        String[] expected = {"gc", "PCNCGP", "lang", "EN", "os", "android", "ps", passport, "pn", "open.pcnc.apk",
                "ealPck", "open.pcnc.apk", "sc", "", "ri", "", "rl", ""};
        // Steps by two through the pairs, using the key as the assertion message.
        for (int i = 0; i < expected.length; i += 2) {
            assertEquals(expected[i], expected[i + 1], uri.getQueryParameter(expected[i]));
        }

        MainActivity.game_event("sdk_facebook", "{}");
        assertEquals(base + "community/index.html", shadowOf(activity).getNextStartedActivity().getDataString());

        MainActivity.game_event("sdk_complaint", "{}");
        // The expected ip comes from the same IPAddressUtils call, so it matches even when there
        // is no IPv4 address and the value is empty.
        assertEquals(base + "complaint/index.html?passport=" + passport + "&lang=EN&os=android&gamecode=PCNCGP&ip="
                + IPAddressUtils.getIPAddress(activity) + "&packageName=open.pcnc.apk",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void emptyPageUrlOpensNothing() {
        // The three page URLs are static, so they are saved here and restored in finally for later
        // tests; with all three empty, no activity may be started.
        String server = YREHost.YF_SERVER_URL, community = YREHost.YF_COMMUNITY_URL, complaint = YREHost.YF_COMPLAINT_URL;
        YREHost.YF_SERVER_URL = YREHost.YF_COMMUNITY_URL = YREHost.YF_COMPLAINT_URL = "";
        try {
            MainActivity.game_event("sdk_service", "{}");
            MainActivity.game_event("sdk_facebook", "{}");
            MainActivity.game_event("sdk_complaint", "{}");
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            YREHost.YF_SERVER_URL = server;
            YREHost.YF_COMMUNITY_URL = community;
            YREHost.YF_COMPLAINT_URL = complaint;
        }
    }
}
