/*
 * Handles the batched account response and writes the results straight into AccountActivity's
 * fields and views. On success it parses account_details into a UserAccount, sets the toolbar,
 * builds the header state, fills the name and phone labels, and caches or clears the bottom menu.
 * It then refreshes the header and navigation. A top-level success of false shows the server's
 * message, and any parse error or missing key shows the exception's message instead.
 */
package com.w38s;

import account.AccountHeader;

import app.config.UserAccount;

import app.dialog.ErrorDialogs;

import app.navigation.BottomMenuBuilder;
import app.navigation.HttpRequester;

import androidx.appcompat.widget.Toolbar;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AccountLoadCallback implements HttpRequester.ResponseCallback {

    final AccountActivity accountActivity;

    AccountLoadCallback(AccountActivity accountActivity) {
        this.accountActivity = accountActivity;
    }

    @Override
    public void onSuccess(String response) {
        try {
            JSONObject json = new JSONObject(response);

            if (json.getBoolean("success")) {
                accountActivity.account = UserAccount.fromJson(json.getJSONObject("account_details").getJSONObject("results"));

                Toolbar myToolbar = accountActivity.findViewById(R.id.topAppBar);
                myToolbar.setTitle(accountActivity.account.getName());

                accountActivity.setSupportActionBar(myToolbar);

                // Without a bottom menu, the toolbar shows an up arrow that goes through the back
                // dispatcher. It therefore finishes the activity the same way the back button
                // does.
                if ((boolean) accountActivity.prefs.getConfigValue("hide_bottom_menu", false)) {
                    myToolbar.setNavigationOnClickListener(view -> accountActivity.getOnBackPressedDispatcher().onBackPressed());

                    if (accountActivity.getSupportActionBar() != null)
                        accountActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }

                accountActivity.collapsingToolbar.setTitle(accountActivity.account.getName());

                accountActivity.accountState = new AccountHeader.HeaderState();
                accountActivity.accountState.account = accountActivity.account;

                // Settings fall back to the fixed list display, pin, print, security when the
                // sub-request is absent or reports failure. The list is stored as a JSON array
                // string, for example ["display","pin","print","security"].
                if (json.has("settings")) {
                    if (json.getJSONObject("settings").getBoolean("success")) {
                        accountActivity.accountState.settings = json.getJSONObject("settings").getJSONArray("results").toString();
                    } else {
                        accountActivity.accountState.settings = new JSONArray().put("display").put("pin").put("print").put("security").toString();
                    }
                } else {
                    accountActivity.accountState.settings = new JSONArray().put("display").put("pin").put("print").put("security").toString();
                }

                accountActivity.accountState.balanceStr = accountActivity.account.getBalanceStr();
                accountActivity.accountState.totalTrx = accountActivity.account.getTotalTrx();
                // Unlike settings, account_menu is required. A missing key throws JSONException
                // and ends the update with an error dialog, after the toolbar title has already
                // been set.
                accountActivity.accountState.menuItems = json.getJSONObject("account_menu").getJSONArray("results");

                // This is optional; when absent, unreadCount keeps whatever value HeaderState
                // starts with.
                if (json.has("unread_notification_count")) {
                    accountActivity.accountState.unreadCount = json.getJSONObject("unread_notification_count").getInt("result");
                }

                accountActivity.refreshAccountHeader();

                accountActivity.nameView.setText(accountActivity.account.getName());
                // The emailView label is filled with the phone number.
                accountActivity.emailView.setText(accountActivity.account.getPhone());

                // A successful result is cached for the next onCreate, but it is applied now only
                // when it differs from the cached string. A missing or failed result clears the
                // cache, so the default menu is used next time.
                if (json.has("bottom_menu") && json.getJSONObject("bottom_menu").getBoolean("success")) {
                    JSONObject bottomMenu = json.getJSONObject("bottom_menu").getJSONObject("results");

                    if (!accountActivity.prefs.getPrefs().getString("custom_bottom_menu", "").equals(bottomMenu.toString())) {
                        // Update only if differnt
                        accountActivity.prefs.getPrefs().edit().putString("custom_bottom_menu", bottomMenu.toString()).apply();
                        BottomMenuBuilder.apply(accountActivity.context, accountActivity.bottomMenu, bottomMenu);
                    }
                } else {
                    accountActivity.prefs.getPrefs().edit().remove("custom_bottom_menu").apply();
                }

                accountActivity.refreshNavigation();
            } else {
                ErrorDialogs.showErrorDialog(accountActivity.context, json.getString("message"), true);
            }
        } catch (JSONException e) {
            ErrorDialogs.showErrorDialog(accountActivity.context, Objects.requireNonNull(e.getMessage()), false);
        }
    }

    @Override
    public void onError(String message) {
        // A null message shows no dialog, and the views stay unloaded.
        if (message != null) {
            ErrorDialogs.showErrorDialog(accountActivity.context, message, false);
        }
    }
}
