/*
 * Covers the Unity bridge in MainActivity: login and logout answers, which Host captures as
 * UnitySendMessage lines on standard output, the session saved to preferences, check mode, and the
 * network dialog shown when initialisation fails. Failure cases point static YREHost URLs at other
 * endpoints or at a server that breaks off mid-reply, or they stop the backend. Each change is
 * undone in finally, so later tests see the normal setup. Sign-in cases drive
 * R2GoogleAccountSignInAct through recorded intents and delivered results.
 */
package com.peldelia.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.api.Status;
import com.unity3d.player.UnityPlayer;
import com.zalrovik.sdk.SharedPreferencesSingleton;
import com.zalrovik.sdk.YREHost;
import com.zalrovik.sdk.googlelogin.GoogleGamesError;
import com.zalrovik.sdk.googlelogin.R2GoogleAccountSignInAct;
import com.zalrovik.sdk.googlelogin.callback.GoogleGamesCallback;
import com.zalrovik.standin.BackendStandIn;

import java.util.List;

import okhttp3.mockwebserver.MockWebServer;

import open.pcnc.apk.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends Host {
    /**
     * The exact line expected after any failed login; checks use contains, and tests reset the
     * capture between attempts so that each check sees only its own attempt.
     */
    private static final String FAILED = "UnitySendMessage GameRoot OnAuthLogin {\"result\":\"Failed\"}";

    /**
     * Only the player is started here, because several tests change the backend or YREHost before
     * calling application_startup themselves.
     */
    @Before
    public void player() {
        Host.startPlayer();
    }

    @Test
    public void loginAnswersUnityWithPassportAndSession() throws Exception {
        MainActivity.application_startup("GameRoot");
        Host.login();
        List<BackendStandIn.Received> logins = Host.backend.received("/logininit");
        JSONObject reply = new JSONObject(logins.get(logins.size() - 1).reply);
        String passport = reply.getString("passport");
        // sessionKey joins time, uick and siteCode with a bar, so a reply with time 1, uick u and
        // siteCode s gives 1|u|s.
        assertTrue(Host.unitySaid(), Host.unitySaid().contains("UnitySendMessage GameRoot OnAuthLogin {\"result\":\"OK\",\"fpId\":\""
                + passport + "\",\"sessionKey\":\"" + reply.getString("time") + "|" + reply.getString("uick") + "|" + reply.getString("siteCode") + "\"}"));
        SharedPreferencesSingleton saved = SharedPreferencesSingleton.getInstance(RuntimeEnvironment.getApplication());
        // Each of the four reply fields must be stored under its own key name.
        for (String key : new String[] {"passport", "siteCode", "time", "uick"}) {
            assertEquals(reply.getString(key), saved.getString(key, null));
        }
    }

    @Test
    public void checkModeFollowsTheStandInTag() throws Exception {
        // check_mode follows the backend's released version: with 999 it becomes 1 and language
        // reads empty, and with 1000 it becomes empty again. Both steps wait, because the answer
        // arrives after startup returns.
        Host.startBackend(999);
        MainActivity.application_startup("GameRoot");
        Host.waitFor(() -> MainActivity.sdk_info("check_mode").equals("1"));
        assertEquals("", MainActivity.sdk_info("language"));
        Host.startBackend(1000);
        MainActivity.application_startup("GameRoot");
        Host.waitFor(() -> MainActivity.sdk_info("check_mode").isEmpty());
    }

    @Test
    public void initFailureShowsTheNetworkDialog() throws Exception {
        // With no backend, the init request cannot connect, which must bring up the dialog;
        // finally restarts the backend even if the check fails.
        Host.stopBackend();
        try {
            assertNetworkDialog(R.id.positive_button);
        } finally {
            Host.startBackend(1000);
        }
        String gameCode = YREHost.GC;
        YREHost.GC = ""; // the stand-in answers an init without gc with code 1001
        try {
            assertNetworkDialog(R.id.negative_button);
        } finally {
            YREHost.GC = gameCode;
        }
    }

    @Test
    public void initReplyThatBreaksOffGoesToTheBackupThenTheDialog() throws Exception {
        // Init is pointed at a server whose 200 replies break off mid-body. The backup count is
        // taken first, so the wait sees a new backup request. Then the backup is pointed at the
        // same server, so the next startup fails on both and shows the dialog.
        MockWebServer broken = Host.breakingOff();
        String init = YREHost.YF_INIT;
        String backup = YREHost.YF_BACKUP_INIT;
        YREHost.YF_INIT = broken.url("/odc/initVersion.do").toString();
        try {
            int retries = Host.backend.received("/backup-appsmobile/odc/initVersion.do").size();
            MainActivity.application_startup("GameRoot");
            Host.waitFor(() -> Host.backend.received("/backup-appsmobile/odc/initVersion.do").size() > retries);
            YREHost.YF_BACKUP_INIT = YREHost.YF_INIT;
            assertNetworkDialog(R.id.positive_button);
        } finally {
            YREHost.YF_INIT = init;
            YREHost.YF_BACKUP_INIT = backup;
            broken.shutdown();
        }
    }

    /**
     * Runs startup, waits for a showing dialog, and checks that it is built on the current Unity
     * activity and shows the four expected texts. It then clicks the given button; either button
     * must close the dialog.
     */
    private static void assertNetworkDialog(int button) {
        MainActivity.application_startup("GameRoot");
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's context is a wrapper, so its base context is what gets compared with the
        // activity.
        assertSame(UnityPlayer.currentActivity, ((ContextWrapper) dialog.getContext()).getBaseContext());
        Context app = RuntimeEnvironment.getApplication();
        int[][] texts = {{R.id.dialog_title, R.string.text_kind_tips}, {R.id.dialog_message, R.string.text_network_failure},
                {R.id.positive_button, R.string.text_sure}, {R.id.negative_button, R.string.text_cancel}};
        for (int[] text : texts) {
            assertEquals(app.getString(text[1]), ((TextView) dialog.findViewById(text[0])).getText().toString());
        }
        dialog.findViewById(button).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void refusedOrFailedLoginAnswersFailed() throws Exception {
        MainActivity.application_startup("GameRoot");
        String login = YREHost.YF_LOGIN;
        YREHost.YF_LOGIN = YREHost.HOST + "role/log.do"; // answers a login form with code 1001
        try {
            Host.login();
        } finally {
            YREHost.YF_LOGIN = login;
        }
        assertTrue(Host.unitySaid(), Host.unitySaid().contains(FAILED));
        Host.unity.reset();
        Host.stopBackend();
        try {
            Host.login();
        } finally {
            Host.startBackend(1000);
        }
        assertTrue(Host.unitySaid(), Host.unitySaid().contains(FAILED));
        Host.unity.reset();
        MockWebServer broken = Host.breakingOff();
        // A reply that breaks off mid-body must count as a failed login too.
        YREHost.YF_LOGIN = broken.url("/login/v3/logininit").toString();
        try {
            Host.login();
        } finally {
            YREHost.YF_LOGIN = login;
            broken.shutdown();
        }
        assertTrue(Host.unitySaid(), Host.unitySaid().contains(FAILED));
    }

    @Test
    public void cancelledOrFailedSignInAnswersFailed() throws Exception {
        MainActivity.application_startup("GameRoot");
        zbn.zbc(RuntimeEnvironment.getApplication()).zbd(); // no Google account signed in on the device
        // Two sign-in results are tried: a cancelled status under the googleSignInStatus extra,
        // and no data at all; each must answer Failed.
        Intent cancelled = new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
        for (Intent result : new Intent[] {cancelled, null}) {
            Host.unity.reset();
            MainActivity.auth_login("{}");
            ShadowActivity signIn = shadowOf(Host.startRequestedActivity());
            // Delivers the cancelled result for the sign-in intent the screen started, as Android
            // would on return.
            signIn.receiveResult(signIn.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, result);
            assertTrue(Host.unitySaid(), Host.unitySaid().contains(FAILED));
        }
    }

    @Test
    public void recreatedSignInScreenRunsOneFlowAndAnswersOnce() throws Exception {
        MainActivity.application_startup("GameRoot");
        zbn.zbc(RuntimeEnvironment.getApplication()).zbd(); // no Google account signed in on the device
        MainActivity.auth_login("{}");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<R2GoogleAccountSignInAct> screen = Robolectric.buildActivity(R2GoogleAccountSignInAct.class, intent).setup();
        Intent signIn = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        screen.recreate(); // e.g. a rotation while Google's sign-in screen is open
        ShadowActivity.IntentForResult started;
        // Drains every activity the recreated screen started for result; none of them may repeat
        // the original sign-in component.
        while ((started = shadowOf(screen.get()).getNextStartedActivityForResult()) != null) {
            assertNotEquals(signIn.getComponent(), started.intent.getComponent()); // no second sign-in flow
        }
        // The result reaches the recreated instance, keyed by the original sign-in intent.
        shadowOf(screen.get()).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        String said = Host.unitySaid();
        assertTrue(said, said.contains(FAILED));
        // Equal first and last positions prove that FAILED appears exactly once, after contains
        // has shown it appears at least once.
        assertEquals(said, said.indexOf(FAILED), said.lastIndexOf(FAILED));
    }

    @Test
    public void logoutAnswersOkAndSignsOutOfGoogle() {
        MainActivity.application_startup("GameRoot");
        Host.signInGoogleAccount("player-1");
        MainActivity.auth_logout("{}");
        assertTrue(Host.unitySaid(), Host.unitySaid().contains("UnitySendMessage GameRoot OnAuthLogout {\"result\":\"OK\"}"));
        // A one-element array lets the anonymous callback write the outcome from inside.
        String[] outcome = {null};
        R2GoogleAccountSignInAct.logoutGoogleAccount(UnityPlayer.currentActivity, new GoogleGamesCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                outcome[0] = "signed out";
            }

            @Override
            public void onError(GoogleGamesError error) {
                outcome[0] = error.toString();
            }

            @Override
            public void onCancel() {
                outcome[0] = "cancelled";
            }
        });
        Host.waitFor(() -> outcome[0] != null);
        assertNotNull(outcome[0]); // without Play services the remote sign-out fails: an error, after the local one
        // The local signed-in account must be gone, whatever the callback reported.
        assertNull(GoogleSignIn.getLastSignedInAccount(RuntimeEnvironment.getApplication()));
    }
}
