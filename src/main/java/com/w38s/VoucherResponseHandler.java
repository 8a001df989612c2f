/*
 * Handles the reply to a voucher lookup for the current transaction. The reply has an outer
 * success flag and a nested "vouchers_by_id" object with its own success flag, message and results
 * array. Each result whose id equals the transaction's voucher id becomes a PpobProduct and starts
 * a checkout sheet. Every description is collected by id and saved to prefs when there is at least
 * one. Errors from either level are shown in a dialog, but a transport error only closes the
 * loading dialog.
 */
package com.w38s;

import app.loading.LoadingDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.PpobProduct;

import app.navigation.HttpRequester;

import app.dialog.ErrorDialogs;

class VoucherResponseHandler implements HttpRequester.ResponseCallback {

    final TransactionDetailsActivity activity;
    final LoadingDialog dialog;

    VoucherResponseHandler(TransactionDetailsActivity activity, LoadingDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onSuccess(String response) {
        dialog.dismiss();
        try {
            JSONObject json = new JSONObject(response);
            if (json.getBoolean("success")) {
                // The nested object has its own success flag; when it is false, its own message is
                // shown instead of the outer one.
                if (json.getJSONObject("vouchers_by_id").getBoolean("success")) {
                    JSONArray array = json.getJSONObject("vouchers_by_id").getJSONArray("results");
                    Map<String, String> voucherNames = new HashMap<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        // Each matching entry starts its own checkout, so two entries with the
                        // same id would start two.
                        if (activity.transaction.getVoucherId() == obj.getInt("id")) {
                            PpobProduct checkoutData = PpobProduct.fromJson(activity.context, obj);
                            activity.createCheckoutSheet(checkoutData).startCheckout();
                        }
                        if (obj.has("description")) {
                            // Keys are the id as a string, so id 12 is stored under "12"; entries
                            // without a description are skipped.
                            voucherNames.put(String.valueOf(obj.getInt("id")), obj.getString("description"));
                        }
                    }
                    // An empty map is not saved, so earlier stored descriptions remain.
                    if (!voucherNames.isEmpty()) {
                        activity.prefs.setVoucherDescriptions(voucherNames);
                    }
                } else {
                    ErrorDialogs.showErrorDialog(activity.context, json.getJSONObject("vouchers_by_id").getString("message"), false);
                }
            } else {
                ErrorDialogs.showErrorDialog(activity.context, json.getString("message"), false);
            }
        } catch (JSONException e) {
            // Missing keys, such as an absent "vouchers_by_id", also land here, and the exception
            // message is shown.
            ErrorDialogs.showErrorDialog(activity.context, Objects.requireNonNull(e.getMessage()), false);
        }
    }

    @Override
    public void onError(String error) {
        // On a transport error the loading dialog is closed and no message is shown.
        dialog.dismiss();
    }
}
