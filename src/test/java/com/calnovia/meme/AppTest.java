/*
 * Base for Robolectric tests that talk to a real local HTTP server over loopback. Each test starts
 * MemeServer on a free port, passes its address to the app in a system property, and clears Ion's
 * cookies and Utils.initialized. Ion replies arrive on the main looper, so waitUntil and settle
 * pump that looper between short sleeps. launch and signIn drive the app, serverGet reads server
 * state without a session, and click presses only views that are actually shown.
 */
package com.calnovia.meme;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.koushikdutta.ion.Ion;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import memeserver.MemeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Shared set-up: a fresh server stand-in on 127.0.0.1 per test, the app pointed at it, signed out. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    MemeServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 asks for any free port; getPort reports which one was taken.
        server = MemeServer.start(0);
        System.setProperty("meme.server", "127.0.0.1:" + server.getPort());
        // Ion.COOKIES is shared by the app and the test, so clearing it drops any session a
        // previous test left behind.
        Ion.COOKIES.getCookieStore().removeAll();
        Utils.initialized = false;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (the app's replies arrive on it), failing after 10 s. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms sleep is about 10 s, not counting the time spent idling the looper.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        assertTrue("condition not met in time", false);
    }

    /** Lets pending requests finish and their replies run. */
    static void settle() throws InterruptedException {
        // 25 rounds of 20 ms, about 0.5 s; used when the expected outcome is that nothing happens,
        // so there is no condition to wait on.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts an activity as Android does: its first layout comes before the server's first reply. */
    <T extends Activity> T launch(Class<T> cls, Intent intent) {
        synchronized (server) {
            // setup() runs create, start, postCreate and resume and makes the activity visible,
            // all while the lock is held.
            ActivityController<T> c = Robolectric.buildActivity(cls, intent);
            return c.setup().get();
        }
    }

    <T extends Activity> T launch(Class<T> cls) {
        return launch(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** Signs in through the app's HTTP stand-in, so the session cookie holds for the app's next requests. */
    void signIn(String login) throws Exception {
        // A one-slot array, because the lambda can only capture effectively final locals.
        final String[] reply = new String[1];
        Ion.with(RuntimeEnvironment.getApplication()).load(Utils.baseUrl + "/login.php").setBodyParameter("login", login).setBodyParameter("pass", "1234").asString()
                .setCallback((e, result) -> reply[0] = result);
        waitUntil(() -> reply[0] != null);
    }

    /** Asks the server directly (no session) what it now holds. */
    String serverGet(String path) throws Exception {
        // A plain connection carries no cookies, so the server sees a request without a session.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void click(Activity a, int id) {
        View v = a.findViewById(id);
        // isShown also needs every parent to be visible; the failure message names the resource
        // entry.
        assertTrue("visible " + a.getResources().getResourceEntryName(id), v != null && v.isShown());
        v.performClick();
    }
}
