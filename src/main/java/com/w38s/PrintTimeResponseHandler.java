package com.w38s;

import android.content.DialogInterface;
import android.widget.Toast;

import h8.LoadingDialog;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import w8.ApiClient;
import w8.ToastUtil;

import o8.DialogUtil;

/**
 * Handles the server's reply to a print-time request.
 */
class PrintTimeResponseHandler implements ApiClient.ResponseListener {

    final TransactionDetailsActivity activity;
    final DialogInterface dialogInterface;
    final LoadingDialog dialog;

    PrintTimeResponseHandler(TransactionDetailsActivity activity, LoadingDialog dialog, DialogInterface dialogInterface) {
        this.activity = activity;
        this.dialog = dialog;
        this.dialogInterface = dialogInterface;
    }

    @Override
    public void onSuccess(String response) {
        dialog.dismiss();
        try {
            JSONObject json = new JSONObject(response);
            if (json.getBoolean("success")) {
                // The print dialog is closed only on success, so after a failure the user stays in
                // it and can try again.
                dialogInterface.dismiss();
                // Stored in seconds, the same unit the lock timer uses.
                activity.prefs.setLastPrintTime(System.currentTimeMillis() / 1000);
                ToastUtil.makeText(activity.context, json.getString("message"), Toast.LENGTH_LONG, ToastUtil.SUCCESS).show();
            } else {
                DialogUtil.showAlert(activity.context, json.getString("message"), false);
            }
        } catch (JSONException e) {
            DialogUtil.showAlert(activity.context, Objects.requireNonNull(e.getMessage()), false);
        }
    }

    @Override
    public void onError(String error) {
        dialog.dismiss();
        DialogUtil.showAlert(activity.context, error, false);
    }
}
