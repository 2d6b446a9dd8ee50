/*
 * Exercises CoreManager's account deletion and three pay-check requests against the local backend
 * that Host runs, after each test has started a player activity and the SDK's startup. Deletion
 * tests go through confirmDeletion, which installs ExitTrap so that System.exit records its status
 * and throws instead of ending the JVM, clicks one dialog button, then waits for that exit or for
 * the failure log text. Pay-check tests go through payChecks, whose listeners fill one map keyed
 * by call name, and compare those answers and the posted forms with what the backend recorded.
 */
package com.peldelia.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.zalrovik.sdk.SharedPreferencesSingleton;
import com.zalrovik.sdk.utils.CoreManager;
import com.zalrovik.standin.BackendStandIn;

import java.security.Permission;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AccountAndPayChecksTest extends Host {
    private static final String DELETE = "delUserCache.do";
    private Activity activity;

    @Before
    public void player() {
        activity = Host.startPlayer();
        MainActivity.application_startup("GameRoot");
    }

    /** Stands in for the end of the process: System.exit is refused and its status kept. */
    @SuppressWarnings("removal")
    private static final class ExitTrap extends SecurityManager {
        /**
         * Null until checkExit runs; volatile so that a status written on another thread is seen
         * by the waitFor poll on the test thread.
         */
        volatile Integer status;

        @Override
        public void checkExit(int status) {
            this.status = status;
            // Throwing refuses the exit, so the test JVM keeps running and the caller of
            // System.exit gets a SecurityException instead.
            throw new SecurityException("exit " + status);
        }

        /**
         * Both permission checks are left empty so that, once installed, the trap refuses nothing
         * except exiting.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }
    }

    /**
     * sure picks the positive or negative dialog button; exits is only read when sure, and picks
     * what to wait for: a recorded exit status, or the failure text in the captured log.
     * Cancelling waits for nothing, since no request or exit should follow it.
     */
    @SuppressWarnings("removal")
    private ExitTrap confirmDeletion(boolean sure, boolean exits) {
        ExitTrap trap = new ExitTrap();
        System.setSecurityManager(trap);
        try {
            CoreManager.getInstance().delUserCache(activity);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.getButton(sure ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            if (sure) {
                Host.waitFor(() -> exits ? trap.status != null : logged("删除账户失败"));
            }
        } finally {
            // Cleared in finally so the trap never outlives this call, even when an assertion
            // above fails.
            System.setSecurityManager(null);
        }
        return trap;
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void deletionAsksThenPostsSessionAndEndsProcess() throws Exception {
        Host.login();
        JSONObject session = new JSONObject(Host.backend.received("logininit").get(0).reply);
        // posts counts earlier deletions, so posts + 1 proves the cancelled dialog sent nothing,
        // and get(posts) is the new request, for example index 2 when two were recorded before.
        // The form renames session fields: time goes out as t and uick as ck.
        int posts = Host.backend.received(DELETE).size();
        confirmDeletion(false, false);
        ExitTrap trap = confirmDeletion(true, true);

        assertEquals(0, (int) trap.status);
        List<BackendStandIn.Received> deletes = Host.backend.received(DELETE);
        assertEquals(posts + 1, deletes.size());
        Map<String, String> form = deletes.get(posts).form;
        assertEquals(session.getString("passport"), form.get("passport"));
        assertEquals(session.getString("siteCode"), form.get("siteCode"));
        assertEquals(session.getString("time"), form.get("t"));
        assertEquals(session.getString("uick"), form.get("ck"));
        assertEquals("EN", form.get("language"));
    }

    @Test
    public void refusedDeletionKeepsRunning() {
        // An unknown passport saved where the deletion reads it, as the form check below confirms;
        // the request is refused, and only the failure log appears, with no exit.
        SharedPreferencesSingleton.getInstance(activity).saveString("passport", "p-unknown");
        ExitTrap trap = confirmDeletion(true, false);
        assertNull(trap.status);
        List<BackendStandIn.Received> deletes = Host.backend.received(DELETE);
        assertEquals("p-unknown", deletes.get(deletes.size() - 1).form.get("passport"));
    }

    /**
     * Builds a listener that stores the reply body, or "failure " plus the exception's text, under
     * the given call name, so one map collects all three outcomes.
     */
    private static CoreManager.RequestResultListener into(Map<String, String> answers, String call) {
        return new CoreManager.RequestResultListener() {
            @Override
            public void onSuccess(String responseBody) {
                answers.put(call, responseBody);
            }

            @Override
            public void onFailure(Exception e) {
                answers.put(call, "failure " + e);
            }
        };
    }

    private static Map<String, String> payChecks() {
        // Concurrent because listeners may answer on other threads while waitFor reads the size on
        // the test thread.
        Map<String, String> answers = new ConcurrentHashMap<>();
        CoreManager core = CoreManager.getInstance();
        core.webCallGooglePay(RuntimeEnvironment.getApplication(), "open.pcnc.apk", "onid-1", "p-1", "hbt.google.opone.0.99", "7",
                "Gems", "role-1", "5", "tok", into(answers, "web"));
        core.checkPayStorage("open.pcnc.apk", "onid-1", "p-2", "hbt.google.opone.1.99", "7", "Gems", "role-1", "5",
                "tok", "1:x", into(answers, "storage"));
        core.checkPayIsFirst("p-3", into(answers, "first"));
        // Three entries means every call has answered, whether with a reply or a failure.
        Host.waitFor(() -> answers.size() == 3);
        return answers;
    }

    @Test
    public void payChecksPostTheirFormsAndHandOverTheReply() {
        Map<String, String> answers = payChecks();
        BackendStandIn.Received web = last("/inapp/init.do");
        BackendStandIn.Received storage = last("/iapGc/googleplay/init");
        BackendStandIn.Received first = last("/pay/payInfo.do");
        assertEquals(web.reply, answers.get("web"));
        assertEquals(storage.reply, answers.get("storage"));
        assertEquals(first.reply, answers.get("first"));
        assertEquals("p-1", web.form.get("psd"));
        // pcncgp7 matches the game code PCNCGP in lower case followed by the 7 passed to
        // webCallGooglePay.
        assertEquals("pcncgp7", web.form.get("sc"));
        assertEquals("hbt.google.opone.1.99", storage.form.get("icd"));
        assertEquals("1:x", storage.form.get("tag"));
        assertEquals("p-3", first.form.get("passport"));
    }

    /**
     * The latest record for a path; with none recorded, get(-1) throws and the test fails.
     */
    private static BackendStandIn.Received last(String path) {
        List<BackendStandIn.Received> list = Host.backend.received(path);
        return list.get(list.size() - 1);
    }

    @Test
    public void refusedConnectionReachesOnFailure() throws Exception {
        // With the backend stopped, each connection is refused, so every answer must be the
        // failure text of a java.net.ConnectException. The finally block restarts the backend with
        // 1000, the value Host's class setup uses, so the tests that follow see it as usual.
        Host.stopBackend();
        try {
            for (String answer : payChecks().values()) {
                assertTrue(answer, answer.startsWith("failure java.net.ConnectException"));
            }
        } finally {
            Host.startBackend(1000);
        }
    }
}
