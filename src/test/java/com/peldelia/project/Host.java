package com.peldelia.project;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;

import com.unity3d.player.UnityPlayer;
import com.zalrovik.sdk.config.AppInfoConfig;
import com.zalrovik.standin.BackendStandIn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The test side of Unity's host: the backend stand-in (up for each test class that extends this),
 * the player activity, and what Unity was sent.
 */
abstract class Host {
    static final int PORT = 18765;
    static final ByteArrayOutputStream unity = new ByteArrayOutputStream();
    static BackendStandIn backend;

    static {
        PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[] {(byte) b}, 0, 1);
            }

            // whole writes, so a reader never sees half a message
            @Override
            public void write(byte[] b, int off, int len) {
                out.write(b, off, len);
                unity.write(b, off, len);
            }
        }, true));
    }

    @BeforeClass
    public static void backendUp() throws IOException {
        startBackend(1000);
    }

    @AfterClass
    public static void backendDown() {
        stopBackend();
    }

    static void startBackend(long releasedVersion) throws IOException {
        stopBackend();
        backend = BackendStandIn.start(PORT, releasedVersion);
    }

    static void stopBackend() {
        if (backend != null) backend.stop();
        backend = null;
    }

    /** A server on loopback whose every reply is a 200 that breaks off halfway through its body. */
    static MockWebServer breakingOff() throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("{\"code\":\"1000\",\"tag\":\"1\",\"orderId\":\"o-1\"}")
                        .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
            }
        });
        server.start(InetAddress.getLoopbackAddress(), 0);
        return server;
    }

    /** Starts the player activity once the CDN config has arrived, as a game's loading screen waits for it. */
    static Activity startPlayer() {
        waitFor(() -> AppInfoConfig.yf_complaint_url != null);
        unity.reset();
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        return UnityPlayer.currentActivity;
    }

    /** Puts a Google account on the device, signed in, where play-services-auth keeps it (its store and its in-memory copy). */
    static void signInGoogleAccount(String playerId) {
        GoogleSignInAccount account = GoogleSignInAccount.zaa(playerId, null, playerId + "@example.com", "Player",
                null, null, null, Long.MAX_VALUE / 1000, playerId, new HashSet<>());
        zbn.zbc(RuntimeEnvironment.getApplication()).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, account);
    }

    /** Starts the activity the SDK last asked Android for, from the recorded intent, as Android would. */
    static Activity startRequestedActivity() throws ClassNotFoundException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** auth_login as the game calls it, with a signed-in Google account; waits for Unity's answer. */
    static void login() throws ClassNotFoundException {
        signInGoogleAccount("player-1");
        MainActivity.auth_login("{}");
        startRequestedActivity();
        waitFor(() -> unitySaid().contains("OnAuthLogin"));
    }

    static String unitySaid() {
        return unity.toString();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
