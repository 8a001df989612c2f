/*
 * Finishes on creation without a transition animation. It registers a back callback that finishes
 * and suppresses the transition, fires back at once, then calls finish again. If a menu is built,
 * it requests the account from the API. On success it adds the balance to the toolbar, either as a
 * colored chip or as a plain titled item.
 */
package com.w38s;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.activity.OnBackPressedCallback;

import com.google.android.material.chip.Chip;

import app.navigation.HttpRequester;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DepositActivityV3 extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            final DepositActivityV3 depositActivity = DepositActivityV3.this;

            @Override
            public void handleOnBackPressed() {
                depositActivity.finish();
                // Zero for both animation resources closes the activity with no visible
                // transition.
                depositActivity.overridePendingTransition(0, 0);
            }
        });

        // Dispatches back immediately, which runs the callback registered above.
        getOnBackPressedDispatcher().onBackPressed();
        finish();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Map postData = prefs.buildRequestParams();
        postData.put("requests[0]", "account");

        HttpRequester requester = new HttpRequester(DepositActivityV3.this);
        // The item is added in this callback, after onCreateOptionsMenu has already returned.
        requester.request(prefs.buildApiUrl("get"), postData, new HttpRequester.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    if(obj.getBoolean("success")) {
                        if(obj.has("account")) {
                                String bgColor = prefs.getPrefs().getString("tb_bg_c", "");
                                String strokeColor = prefs.getPrefs().getString("tb_stroke_c", "");
                                String textColor = prefs.getPrefs().getString("tb_text_c", "");
                            // The chip layout is used only when all three stored toolbar colors
                            // are non-empty; if any is empty, the balance becomes a plain item
                            // title instead.
                            if(!bgColor.isEmpty() && !textColor.isEmpty() && !strokeColor.isEmpty()) {
                                        MenuItem item = menu.add(R.string.label_balance);
                                item.setActionView(R.layout.balance_layout);
                                item.setShowAsActionFlags(2);
                                Chip chip = item.getActionView().findViewById(R.id.balance_chip);

                                chip.setText(obj.getJSONObject("account").getJSONObject("results").getString("balance_str"));
                                // Stored colors apply only in light mode; dark mode uses fixed
                                // resource colors.
                                if(!prefs.isDarkMode()) {
                                    chip.setChipBackgroundColor(ColorStateList.valueOf(Color.parseColor(bgColor)));
                                    chip.setChipStrokeColor(ColorStateList.valueOf(Color.parseColor(strokeColor)));
                                    chip.setTextColor(Color.parseColor(textColor));
                                } else {
                                    chip.setChipBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.primary_color)));
                                    chip.setChipStrokeColor(ColorStateList.valueOf(getResources().getColor(R.color.white)));
                                    chip.setTextColor(getResources().getColor(R.color.white));
                                }
                            } else {
                                MenuItem item = menu.add(obj.getJSONObject("account").getJSONObject("results").getString("balance_str"));
                                item.setShowAsActionFlags(2);
                                item.setCheckable(false);
                            }
                        }
                    }
                } catch (JSONException ignored) {}
            }
            // Network errors and malformed JSON are both dropped silently, leaving the menu
            // without a balance item.
            @Override
            public void onError(String message) {}
        });
        return super.onCreateOptionsMenu(menu);
    }
}
