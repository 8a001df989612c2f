/*
 * Handles the server's reply to a request made from the transaction details screen. The loading
 * dialog is closed first on every path. The reply is read as JSON with a "success" flag and a
 * "message". On success the message is shown as a toast and the details screen is replaced by the
 * transactions list; on failure, or when the body does not parse, the message goes to an error
 * dialog.
 */
package com.w38s;

import android.content.Intent;
import android.widget.Toast;

import app.loading.LoadingDialog;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.navigation.HttpRequester;
import app.navigation.ToastHelper;

import app.dialog.ErrorDialogs;

class ActivityResponseHandler implements HttpRequester.ResponseCallback {

    final TransactionDetailsActivity activity;
    final LoadingDialog dialog;

    ActivityResponseHandler(TransactionDetailsActivity activity, LoadingDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onSuccess(String response) {
        dialog.dismiss();
        try {
            JSONObject json = new JSONObject(response);
            // A missing or non-boolean "success" key throws JSONException, which is caught below
            // like any other parse error.
            if (json.getBoolean("success")) {
                ToastHelper.make(activity.context, json.getString("message"), Toast.LENGTH_LONG, ToastHelper.SUCCESS).show();
                activity.startActivity(new Intent(activity.context, TransactionsActivity.class));
                // Finishing after the start removes the details screen from the back stack, so
                // Back from the list does not return to it.
                activity.finish();
            } else {
                ErrorDialogs.showErrorDialog(activity.context, json.getString("message"), false);
            }
        } catch (JSONException e) {
            // The exception text is shown as-is; requireNonNull throws if the exception carries no
            // message.
            ErrorDialogs.showErrorDialog(activity.context, Objects.requireNonNull(e.getMessage()), false);
        }
    }

    @Override
    public void onError(String error) {
        dialog.dismiss();
        ErrorDialogs.showErrorDialog(activity.context, error, false);
    }
}
