/*
 * Tests HttpRequester, the app's form poster, against the server: a login, a password change and
 * an account read chained through the token the server returns, then the error messages shown when
 * no server answers. Every request goes through call, which blocks until the callback fires and
 * returns its text.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import app.config.AppManager;
import app.navigation.HttpRequester;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HttpRequesterTest extends ServerTest {

    /**
     * Turns the asynchronous request into a return value: the callback writes into a one-element
     * array, which the anonymous class can change, and waitFor polls until it is set; errors are
     * prefixed with error: so both outcomes come back as plain strings.
     */
    private static String call(Activity activity, String url, Map params) {
        String[] answer = new String[1];
        new HttpRequester(activity).request(url, params, new HttpRequester.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                answer[0] = response;
            }

            @Override
            public void onError(String message) {
                answer[0] = "error: " + message;
            }
        });
        waitFor(() -> answer[0] != null);
        return answer[0];
    }

    @Test
    public void postsParametersAsAFormAndKeepsTheNewToken() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppManager prefs = AppManager.getInstance(activity);
        Map params = prefs.buildRequestParams();
        params.put("username", "demo");
        params.put("password", "demo1234");
        JSONObject login = new JSONObject(call(activity, prefs.buildApiUrl("login"), params));
        // The login token is stored as the session before buildRequestParams is called again, so
        // the requests that follow carry it.
        signIn("demo", login.getJSONObject("results").getString("token"));

        params = prefs.buildRequestParams();
        params.put("current_password", "demo1234");
        params.put("new_password", "demo12345");
        assertTrue(new JSONObject(call(activity, prefs.buildApiUrl("change-password"), params)).getBoolean("success"));
        // Changing the password yields a new token, and HttpRequester must have saved it in the
        // preferences; the account read below is then made with that new token.
        assertNotEquals(login.getJSONObject("results").getString("token"), prefs.getToken());

        params = prefs.buildRequestParams();
        params.put("requests[0]", "account");
        JSONObject account = new JSONObject(call(activity, prefs.buildApiUrl("get"), params)).getJSONObject("account");
        assertEquals("Demo", account.getJSONObject("results").getString("name"));
    }

    @Test
    public void networkFailureShowsTheConfiguredMessageForOrders() throws Exception {
        // A server is started and stopped at once, so its URL has nothing listening and every
        // request to it fails at the network.
        StubServer gone = StubServer.start(0);
        gone.stop();
        // The system property points the app's API URLs at the stopped server; the finally block
        // sets it back so later tests reach the live one.
        System.setProperty(StubServer.SERVER_PROPERTY, gone.url());
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            AppManager prefs = AppManager.getInstance(activity);
            // The app config gives the order endpoint its own failure text; get has no entry and
            // falls back to the network_error string.
            prefs.getPrefs().edit().putString("app_config", "{\"http_failure_messages\":{\"order\":\"Cek riwayat transaksi\"}}").apply();
            assertEquals("error: Cek riwayat transaksi", call(activity, prefs.buildApiUrl("order"), prefs.buildRequestParams()));
            assertEquals("error: " + activity.getString(R.string.network_error), call(activity, prefs.buildApiUrl("get"), prefs.buildRequestParams()));
        } finally {
            System.setProperty(StubServer.SERVER_PROPERTY, server.url());
        }
    }
}
