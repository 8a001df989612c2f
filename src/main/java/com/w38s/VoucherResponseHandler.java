package com.w38s;

import h8.LoadingDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import t8.CheckoutData;

import w8.ApiClient;

import o8.DialogUtil;

/**
 * Fetches voucher data, opens checkout for the transaction's voucher and caches all voucher
 * descriptions.
 */
class VoucherResponseHandler implements ApiClient.ResponseListener {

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
                // The nested vouchers_by_id object has its own success flag and message, separate
                // from the outer one.
                if (json.getJSONObject("vouchers_by_id").getBoolean("success")) {
                    JSONArray array = json.getJSONObject("vouchers_by_id").getJSONArray("results");
                    Map<String, String> voucherNames = new HashMap<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        // Each result whose id matches opens a checkout sheet, so a repeated id
                        // opens more than one.
                        if (activity.transaction.getVoucherId() == obj.getInt("id")) {
                            CheckoutData checkoutData = CheckoutData.fromJson(activity.context, obj);
                            activity.createCheckoutSheet(checkoutData).display();
                        }
                        if (obj.has("description")) {
                            voucherNames.put(String.valueOf(obj.getInt("id")), obj.getString("description"));
                        }
                    }
                    // Descriptions are saved only when at least one arrived, so an empty result
                    // keeps the earlier cache.
                    if (!voucherNames.isEmpty()) {
                        activity.prefs.setVoucherDescriptions(voucherNames);
                    }
                } else {
                    DialogUtil.showAlert(activity.context, json.getJSONObject("vouchers_by_id").getString("message"), false);
                }
            } else {
                DialogUtil.showAlert(activity.context, json.getString("message"), false);
            }
        } catch (JSONException e) {
            DialogUtil.showAlert(activity.context, Objects.requireNonNull(e.getMessage()), false);
        }
    }

    @Override
    public void onError(String error) {
        // Network errors only close the loading dialog; the user sees no alert.
        dialog.dismiss();
    }
}
