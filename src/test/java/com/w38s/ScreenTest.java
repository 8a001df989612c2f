package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Helpers of MoneyTest and ContentTest: screens driven as a user does, against the stand-in. */
public abstract class ScreenTest extends ServerTest {

    /** Posts the name and value pairs as a form to the stand-in's API. */
    static JSONObject post(String name, String... pairs) {
        // Pairs alternate name and value; an odd count ends in an index error. Only the values are
        // URL-encoded, so a name such as requests[0] goes through as written.
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        }
        return post(name, form.toString());
    }

    /** Logs in through the stand-in's login endpoint and stores the session as the app does. */
    static String login(String user, String password) throws Exception {
        String token = post("login", "username", user, "password", password).getJSONObject("results").getString("token");
        signIn(user, token);
        return token;
    }

    /** The account's balance as the stand-in shows it to the app, e.g. "Rp 1.500". */
    static String balance(String user, String token) throws Exception {
        return post("get", "auth_username", user, "auth_token", token, "requests[0]", "balance")
                .getJSONObject("balance").getJSONObject("results").getString("balance_str");
    }

    static String rupiah(String balance, long change) {
        // Keeps only the digits, then adds the change. For example, "Rp 1.500" with -500 gives
        // 1000, formatted with ROOT's comma as "Rp 1,000", then "Rp 1.000".
        return String.format(java.util.Locale.ROOT, "Rp %,d", Long.parseLong(balance.replaceAll("\\D", "")) + change).replace(',', '.');
    }

    /** All the text that a view shows, its children's included. */
    static String text(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /**
     * Starts a screen and draws its first frame (where the toolbar's menu is made) before the
     * stand-in may answer, as a real server is slower than one frame.
     */
    static <T extends Activity> T start(Class<T> screen, Intent intent) throws Exception {
        // While the server's store is locked here, server work that locks it cannot answer. The
        // screen is thus built and drawn first.
        Field store = StubServer.class.getDeclaredField("store");
        store.setAccessible(true);
        synchronized (store.get(server)) {
            T shown = Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
            // 20 ms is more than one 16 ms frame, so the first frame is drawn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return shown;
        }
    }

    /**
     * Frames are drawn only as the clock moves (the deposit screen's header bobs without end), so
     * waits move the clock along with the real time in which the stand-in answers.
     */
    @Before
    public void framesFollowTheClock() {
        // With frames paused, a frame is drawn only when the clock moves, which until() does 16 ms
        // at a time.
        ShadowChoreographer.setPaused(true);
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked only after at least one frame has run, and the wait gives up
        // after 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        do {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // The real-time pause lets the server's threads answer.
            Thread.sleep(5);
        } while (!condition.getAsBoolean());
    }

    /** As follow(), with start(). */
    static <T extends Activity> T open(Class<T> screen) throws Exception {
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return start(screen, next[0]);
    }

    /** Waits until the last dialog shown holds the text. */
    static void dialogShows(String expected) throws InterruptedException {
        String[] shown = {null};
        try {
            until(() -> (shown[0] = text(ShadowDialog.getLatestDialog().getWindow().getDecorView())).contains(expected));
        } catch (AssertionError e) {
            // On a timeout, this reports the expected text against the last text shown, instead of
            // a bare "timed out".
            assertEquals(expected, shown[0]);
        }
    }
}
