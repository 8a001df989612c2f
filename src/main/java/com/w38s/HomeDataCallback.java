/*
 * Applies the account reply requested by fetchAccountData. It updates the drawer header and the
 * toolbar chip, caches the notification count, user fields and menu configs, then shows a server
 * popup or the privacy sheet. Last, it redraws the top section in place. fromResume true
 * suppresses the review prompt. A JSON error stops processing silently at that point and keeps the
 * changes already made, and request errors are ignored.
 */
package com.w38s;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import app.config.AccountHolder;

import app.navigation.BottomMenuBuilder;
import app.navigation.HttpRequester;

import org.json.JSONException;
import org.json.JSONObject;

class HomeDataCallback implements HttpRequester.ResponseCallback {
    final HomeActivity activity;
    /**
     * True when the request came from onResume; it only decides whether the review flow may start.
     */
    final boolean fromResume;

    HomeDataCallback(HomeActivity activity, boolean fromResume) {
        this.activity = activity;
        this.fromResume = fromResume;
    }

    @Override
    public void onSuccess(String str) {
        try {
            JSONObject root = new JSONObject(str);
            if(root.getBoolean("success")) {

                activity.appManager.saveConfig(root);
                JSONObject accountResults = root.getJSONObject("account").getJSONObject("results");
                activity.userNameView.setText(accountResults.getString("name"));
                activity.userEmailView.setText(accountResults.getString("phone"));
                // The chip config is built from a greeting with the account name and from the
                // toolbar_button results, or an empty object when the reply has none.
                JSONObject info = new JSONObject().put("title","Hai, " + accountResults.getString("name"));
                JSONObject button = root.has("toolbar_button") ? root.getJSONObject("toolbar_button").getJSONObject("results") : new JSONObject();

                AccountHolder.update(activity.context,info,button);
                activity.updateAccountChip();
                if(root.has("unread_notification_count")) {
                    activity.appManager.getPrefs().edit().putInt("notification_count",root.getJSONObject("unread_notification_count").getInt("result")).apply();
                }
                if(root.has("bottom_menu") && root.getJSONObject("bottom_menu").getBoolean("success")) {
                    JSONObject menuJson = root.getJSONObject("bottom_menu").getJSONObject("results");
                    // The bottom bar is rebuilt only when the serialized menu differs from the
                    // cached one, and the cache is cleared when the block is missing or
                    // unsuccessful.
                    if(!activity.appManager.getPrefs().getString("custom_bottom_menu","").equals(menuJson.toString())) {
                        activity.appManager.getPrefs().edit().putString("custom_bottom_menu",menuJson.toString()).apply();
                        BottomMenuBuilder.apply(activity.context,activity.bottomNav,menuJson);
                    }
                } else {
                    activity.appManager.getPrefs().edit().remove("custom_bottom_menu").apply();
                }

                // A popup is shown only when the key holds an object reporting success.
                if(root.has("popup") && root.get("popup") instanceof JSONObject) {
                    if (root.getJSONObject("popup").getBoolean("success")) {
                        JSONObject popupJson = root.getJSONObject("popup").getJSONObject("results");
                        activity.showPopupDialog(popupJson);
                    }
                }

                // These cached values fill the drawer header and the balance section on the next
                // start, before the network replies.
                activity.appManager.getPrefs().edit().putString("balance_str",accountResults.getString("balance_str")).putString("user_name",accountResults.getString("name")).putString("user_email",accountResults.getString("email")).putString("user_phone",accountResults.getString("phone")).apply();
                activity.appManager.getPrefs().edit().remove("custom_top_menu_v5").apply();
                activity.appManager.getPrefs().edit().remove("custom_top_menu_v4").apply();
                activity.appManager.getPrefs().edit().remove("custom_top_menu_v3").apply();
                if(root.has("top_menu_v2") && root.getJSONObject("top_menu_v2").getBoolean("success")) {
                    activity.appManager.getPrefs().edit().putString("custom_top_menu_v2",root.getJSONObject("top_menu_v2").getJSONObject("results").toString()).apply();
                } else {
                    activity.appManager.getPrefs().edit().remove("custom_top_menu_v2").apply();
                }
                if(root.has("top_menu") && root.getJSONObject("top_menu").getBoolean("success")) {
                    JSONObject menuJson = root.getJSONObject("top_menu").getJSONObject("results");
                    activity.appManager.getPrefs().edit().putString("custom_top_menu",menuJson.toString()).apply();
                } else {
                    activity.appManager.getPrefs().edit().remove("custom_top_menu").apply();
                }
                if(root.has("navigation_menu") && root.getJSONObject("navigation_menu").getBoolean("success")) {
                    if(root.getJSONObject("navigation_menu").has("override")) {
                        root.getJSONObject("navigation_menu").getBoolean("override");
                    }
                    activity.addNavigationItems(root.getJSONObject("navigation_menu").getJSONArray("results"));
                }
                if(root.has("payments")) {
                    activity.appManager.setPayments(root.getJSONObject("payments").getJSONArray("results"));
                }
                if(root.has("payment_group")) {
                    activity.appManager.setPaymentGroup(root.getJSONObject("payment_group").getJSONObject("results"));
                }
                // The privacy sheet, with its exit and close buttons, takes priority. Only without
                // it, on a non-resume fetch with a balance above zero, does the in-app review flow
                // start; a balance of 0 skips it.
                if(root.has("privacy_policy")) {
                    activity.showPolicyContent(root.getJSONObject("privacy_policy").getString("content"), true);
                } else if(!fromResume) {
                    if(accountResults.getLong("balance") > 0) {
                        ReviewManager dialog = ReviewManagerFactory.create(activity);
                        dialog.requestReviewFlow().addOnSuccessListener(config -> dialog.launchReviewFlow(activity, (ReviewInfo)config).addOnSuccessListener(output -> {}));
                    }
                }
                // Replaces index 0 so the top section picks up the top menu configs stored above.
                activity.refreshTopMenu(true);
            }
        } catch(JSONException ignored) {}
    }
    @Override
    public void onError(String message) {}
}
