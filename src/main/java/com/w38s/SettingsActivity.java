package com.w38s;

import app.config.UserAccount;
import app.dialog.ErrorDialogs;
import app.navigation.HttpRequester;
import app.ui.SettingsFragment;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.w38s.settings.PinAppActivity;
import com.w38s.settings.PinTrxActivity;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the settings list. The account and the settings groups come as extras ("account",
 * "settings"); either one missing is fetched as the account screen does. The "action" extra opens
 * the app PIN ("pin-app") or transaction PIN ("pin-trx") screen on top; "edit-pin" is read by the
 * fragment itself.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // On recreation, for example after setAppTheme, the fragment manager restores the settings
        // fragment. The PIN screens are not opened again.
        if (savedInstanceState != null) {
            return;
        }
        String action = getIntent().getStringExtra("action");
        // Started before the fragment is shown, so the PIN screen sits on top of settings.
        if ("pin-app".equals(action)) {
            startActivity(new Intent(context, PinAppActivity.class));
        } else if ("pin-trx".equals(action)) {
            startActivity(new Intent(context, PinTrxActivity.class));
        }

        UserAccount account = (UserAccount) getIntent().getSerializableExtra("account");
        String settings = getIntent().getStringExtra("settings");
        // With both extras present, no request is made.
        if (account != null && settings != null) {
            showSettings(account, settings);
            return;
        }

        Map<String, String> params = prefs.buildRequestParams();
        // Both parts are asked for even when one extra is given; a given extra wins over the
        // reply.
        params.put("requests[0]", "account_details");
        params.put("requests[1]", "settings");
        new HttpRequester(this).request(prefs.buildApiUrl("get"), params, new HttpRequester.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (!json.getBoolean("success")) {
                        ErrorDialogs.showErrorDialog(context, json.getString("message"), true);
                        return;
                    }
                    // As on the account screen, a failed settings part falls back to the four
                    // built-in groups.
                    JSONObject settingsPart = json.optJSONObject("settings");
                    // A failed or missing account_details part throws here and ends in the error
                    // dialog below.
                    showSettings(account != null ? account : UserAccount.fromJson(json.getJSONObject("account_details").getJSONObject("results")),
                            settings != null ? settings : settingsPart != null && settingsPart.getBoolean("success")
                                    ? settingsPart.getJSONArray("results").toString()
                                    : new JSONArray().put("display").put("pin").put("print").put("security").toString());
                } catch (JSONException e) {
                    ErrorDialogs.showErrorDialog(context, e.getMessage(), false);
                }
            }

            @Override
            public void onError(String error) {
                ErrorDialogs.showErrorDialog(context, error, false);
            }
        });
    }

    private void showSettings(UserAccount account, String settings) {
        // State loss is allowed because the reply can arrive after the activity saved its state.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings_container, SettingsFragment.newInstance(account, settings))
                .commitAllowingStateLoss();
    }

    /**
     * Called by the theme list with 0 for light, 1 for dark and 2 for the system setting, and
     * stored as the app_theme_id that BaseActivity applies (1 light, 2 dark, 0 system).
     */
    public void setAppTheme(int option) {
        // Maps the list position to the stored id; for example, option 1 (dark) stores 2. An
        // option outside 0 to 2 throws. recreate applies the theme.
        prefs.getPrefs().edit().putInt("app_theme_id", new int[]{1, 2, 0}[option]).apply();
        recreate();
    }
}
