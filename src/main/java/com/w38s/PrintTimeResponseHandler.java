/*
 * Handles the reply to a request made from the transaction details screen while another dialog is
 * open. The loading dialog is closed on every path. On success the given dialog is closed too, the
 * current time in epoch seconds is stored as the last print time, and the server message is shown
 * as a toast. On a failure flag, a parse error or a transport error, an error dialog is shown and
 * the given dialog stays open.
 */
package com.w38s;

import android.content.DialogInterface;
import android.widget.Toast;

import app.loading.LoadingDialog;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.navigation.HttpRequester;
import app.navigation.ToastHelper;

import app.dialog.ErrorDialogs;

class PrintTimeResponseHandler implements HttpRequester.ResponseCallback {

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
                // Only a successful reply closes the caller's dialog.
                dialogInterface.dismiss();
                // Stored in seconds, by dividing the millisecond clock by 1000.
                activity.prefs.setLastPrintTime(System.currentTimeMillis() / 1000);
                ToastHelper.make(activity.context, json.getString("message"), Toast.LENGTH_LONG, ToastHelper.SUCCESS).show();
            } else {
                ErrorDialogs.showErrorDialog(activity.context, json.getString("message"), false);
            }
        } catch (JSONException e) {
            ErrorDialogs.showErrorDialog(activity.context, Objects.requireNonNull(e.getMessage()), false);
        }
    }

    @Override
    public void onError(String error) {
        dialog.dismiss();
        ErrorDialogs.showErrorDialog(activity.context, error, false);
    }
}
