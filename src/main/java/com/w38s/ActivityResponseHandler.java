package com.w38s;

import android.content.Intent;
import android.widget.Toast;

import h8.LoadingDialog;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import w8.ApiClient;
import w8.ToastUtil;

import o8.DialogUtil;

/**
 * Handles the server's reply to a transaction action, going to the transaction list on success.
 */
class ActivityResponseHandler implements ApiClient.ResponseListener {

    final TransactionDetailsActivity activity;
    final LoadingDialog dialog;

    ActivityResponseHandler(TransactionDetailsActivity activity, LoadingDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onSuccess(String response) {
        // The loading dialog is dismissed first on every path, including parse errors.
        dialog.dismiss();
        try {
            JSONObject json = new JSONObject(response);
            if (json.getBoolean("success")) {
                ToastUtil.makeText(activity.context, json.getString("message"), Toast.LENGTH_LONG, ToastUtil.SUCCESS).show();
                activity.startActivity(new Intent(activity.context, TransactionsActivity.class));
                // Closes the details screen so Back does not return to the old state.
                activity.finish();
            } else {
                DialogUtil.showAlert(activity.context, json.getString("message"), false);
            }
        } catch (JSONException e) {
            // JSONException always carries a message, so requireNonNull does not throw here.
            DialogUtil.showAlert(activity.context, Objects.requireNonNull(e.getMessage()), false);
        }
    }

    @Override
    public void onError(String error) {
        dialog.dismiss();
        DialogUtil.showAlert(activity.context, error, false);
    }
}
