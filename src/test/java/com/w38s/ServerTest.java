package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import app.config.AppManager;

import com.canhub.cropper.CropFileProvider;
import com.squareup.picasso.PicassoProvider;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Runs the app's screens against the server stand-in, started in-process on a free port. */
public abstract class ServerTest {
    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 takes a free port. The URL is published as a system property, through which the
        // app finds this server.
        server = StubServer.start(0);
        System.setProperty(StubServer.SERVER_PROPERTY, server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Each test has a new application, so the app's singleton must not keep the last one. The
     * host installs the content providers that Android installs from the manifest at start.
     */
    @Before
    public void newApplication() throws Exception {
        // The authority here matches the one in the app's manifest.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.w38s.com.squareup.picasso");
        Robolectric.buildContentProvider(ProcessLifecycleOwnerInitializer.class).create();
        Robolectric.buildContentProvider(CropFileProvider.class).create();
        // The singleton is cleared, so the next getInstance binds to this test's application.
        Field instance = AppManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the main looper until the condition holds, while the server answers on its threads. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        // Checked before idling, so a condition that already holds returns at once. The deadline
        // is 15 seconds.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // Runs only the tasks that are due; the clock is not moved.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the next screen that the app starts. */
    protected static Intent next() {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits for the next screen that the app starts, checks its class and starts it. */
    protected static <T extends Activity> T follow(Class<T> screen) {
        Intent next = next();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Posts a form to the stand-in's API as the app does and returns its JSON answer. */
    protected static JSONObject post(String name, String form) {
        try {
            // Setting output makes this a POST to /api/v2/<name>. An error status makes
            // getInputStream throw, which is reported as an IllegalStateException.
            HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/api/v2/" + name).openConnection();
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signs in as the given account of the stand-in, as the login screen stores it. */
    protected static AppManager signIn(String username, String token) {
        AppManager prefs = AppManager.getInstance(RuntimeEnvironment.getApplication());
        prefs.setUsername(username);
        prefs.setToken(token);
        return prefs;
    }
}
