/*
 * Checkout sheet callbacks for the transaction details screen. A finished transaction reopens the
 * details screen for the new id, with the result data when there is any. A ready order is
 * submitted as it is. The two icon taps fill a field with the transaction's phone or customer id,
 * and errors go to an error dialog.
 */
package com.w38s;

import android.content.Intent;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Map;

import app.dialog.CheckoutSheet;
import app.dialog.ErrorDialogs;

class PrintDialogCallback implements CheckoutSheet.CheckoutCallback {

    final TransactionDetailsActivity activity;

    PrintDialogCallback(TransactionDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTransactionDone(int id, String data) {
        // A new details screen is opened for the returned id, and the current one finishes so that
        // only one stays on the stack.
        Intent i = new Intent(activity.context, TransactionDetailsActivity.class);
        i.putExtra("id", id);
        if (data != null) {
            i.putExtra("data", data);
        }
        activity.startActivity(i);
        activity.finish();
    }

    @Override
    public void onOrderReady(CheckoutSheet sheet, Map data) {
        sheet.submitRequest(data);
    }

    @Override
    public void onEmailIconClick(TextInputEditText editTextPIN) {
        // The field is filled with the transaction's phone number.
        editTextPIN.setText(activity.transaction.getPhone());
    }

    @Override
    public void onNameIconClick(TextInputEditText editTextPIN) {
        // The field is filled with the transaction's customer id.
        editTextPIN.setText(activity.transaction.getCustomerId());
    }

    @Override
    public void onError(String message) {
        ErrorDialogs.showErrorDialog(activity.context, message, false);
    }
}
