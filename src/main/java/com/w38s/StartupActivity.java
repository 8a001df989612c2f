package com.w38s;

import android.content.Intent;
import android.os.Bundle;

import app.navigation.HttpRequester;

import com.w38s.services.W38sService;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher, and the screen that restarts the app. It refreshes the app config and the regions,
 * then opens the intro (and from there login) when no one is signed in, or home, with the PIN
 * screen on top when the app PIN is on. A push's action and data open the screen that they name.
 */
public class StartupActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Map<String, String> params = prefs.buildRequestParams();
        params.put("requests[0]", "app_config");
        params.put("requests[1]", "regional");
        new HttpRequester(this).request(prefs.buildApiUrl("get"), params, new HttpRequester.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // Each part is saved only on its own success. A parse error after the config
                    // is saved still keeps that config.
                    if (json.getJSONObject("app_config").getBoolean("success")) {
                        prefs.getPrefs().edit().putString("app_config", json.getJSONObject("app_config").getJSONObject("results").toString()).apply();
                    }
                    if (json.getJSONObject("regional").getBoolean("success")) {
                        prefs.setRegional(json.getJSONObject("regional").getJSONArray("results"));
                    }
                } catch (JSONException ignored) {
                    // the cached config and regions stay
                }
                open();
            }

            @Override
            public void onError(String message) {
                // A failed request still opens the app with the cached config and regions.
                open();
            }
        });
    }

    private void open() {
        // An empty username or an empty token counts as signed out.
        if (prefs.getUsername().isEmpty() || prefs.getToken().isEmpty()) {
            startActivity(new Intent(this, IntroActivity.class));
        } else {
            startService(new Intent(this, W38sService.class));
            Intent home = new Intent(this, HomeActivity.class);
            String action = getIntent().getStringExtra("action");
            String data = getIntent().getStringExtra("data");
            // startActivities puts home under the details screen, so Back returns to home. Here
            // data must be a number, or parseInt throws.
            if ("transaction_details".equals(action) || "deposit_details".equals(action)) {
                startActivities(new Intent[]{home, new Intent(this, action.equals("transaction_details")
                        ? TransactionDetailsActivity.class : DepositDetailsActivity.class)
                        .putExtra("id", Integer.parseInt(data))});
            } else {
                if (action != null) {
                    // Any other action goes to home as an extra named after the action.
                    home.putExtra(action, data);
                }
                startActivity(home);
            }
            // Started last, so the PIN screen sits on top of home.
            if (prefs.isPinAppEnabled() && !prefs.getPinApp().isEmpty()) {
                startActivity(new Intent(this, PinActivity.class)
                        .putExtra("pin", prefs.getPinApp())
                        .putExtra("activity", HomeActivity.class.getName()));
            }
        }
        // Startup is finished on every path, so Back never returns to it.
        finish();
    }
}
