package com.peldelia.project;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Unity's part, and no more: Robolectric is the Android host and creates GameApplication from the
 * manifest; this class starts the backend stand-in, starts the player activity and calls the
 * bridge as the game does. Not a test (the README test command leaves it out); run it with
 * mvn -B -q test -Dtest=UnityHostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample extends Host {
    @Test
    public void playTheGame() throws Exception {
        // the player activity, once the loading screen has the CDN config
        Host.startPlayer();
        MainActivity.application_startup("GameRoot");
        waitForStandIn("POST /appsmobile/odc/initVersion.do");
        System.out.println("Unity: check_mode = \"" + MainActivity.sdk_info("check_mode") + "\"");

        // a Google account already signed in on the device; Android starts the sign-in activity
        Host.login();

        MainActivity.game_event("enter_game",
                "{\"fake_user_id\":\"role-1\",\"role_level\":\"12\",\"role_name\":\"Hero\",\"server_id\":\"7\"}");
        MainActivity.game_event("cdn_update", "{\"progress\":100}");
        waitForStandIn("POST /role/log.do");

        MainActivity.do_payment("{\"throughCargo\":\"cargo-1\",\"giftType\":\"8\",\"rechargeId\":\"r-1\",\"price\":\"4.99\","
                + "\"productName\":\"Gems\",\"serverId\":\"7\",\"userId\":\"role-1\",\"userLevel\":\"12\"}");
        Activity pay = Host.startRequestedActivity();
        waitForStandIn("POST /pay/iapGc/googleplay/init");
        // no Play Store here: billing answers BILLING_UNAVAILABLE, the unpaid answer, and the activity finishes
        Host.waitFor(pay::isFinishing);

        MainActivity.auth_logout("{}");
        System.out.println("Unity: the stand-in received the order " + Host.backend.received("/googleplay/init").get(0));
        System.out.println("Unity: the stand-in received the role report " + Host.backend.received("role/log.do").get(0));
    }

    /** Waits until the stand-in has printed the call it received. */
    private static void waitForStandIn(String call) {
        Host.waitFor(() -> Host.unitySaid().contains("BackendStandIn " + call));
    }
}
