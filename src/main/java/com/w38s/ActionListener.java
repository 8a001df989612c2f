/*
 * Connects the checkout sheet's callbacks to the product screen. Tapping a name or email icon
 * opens a picker that writes the chosen value into that field. A ready order goes back to the same
 * sheet to submit. A finished transaction opens its details screen, and an error shows a dialog.
 */
package com.w38s;

import app.dialog.CheckoutSheet;
import app.dialog.ErrorDialogs;

import android.content.Intent;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Map;

class ActionListener implements CheckoutSheet.CheckoutCallback {

    final ProductDetailsActivity activity;

    ActionListener(ProductDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNameIconClick(TextInputEditText nameInput) {
        activity.openPickerFor(
                nameInput, (value, name, number) -> activity.setTextKeepCursor(nameInput, value));
    }

    @Override
    public void onEmailIconClick(TextInputEditText emailInput) {
        activity.openPickerFor(
                emailInput,
                (value, name, number) -> activity.setTextKeepCursor(emailInput, value));
    }

    @Override
    public void onOrderReady(CheckoutSheet sheet, Map requestData) {
        sheet.submitRequest(requestData);
    }

    @Override
    public void onTransactionDone(int id, String request) {
        Intent intent = new Intent(activity.context, TransactionDetailsActivity.class);
        intent.putExtra("id", id);
        // The data extra is added only when a request string came back, so the details screen can
        // receive the id alone.
        if (request != null) intent.putExtra("data", request);
        activity.startActivity(intent);
        // Finishing takes the product screen off the back stack, so Back from the details screen
        // does not return here.
        activity.finish();
    }

    @Override
    public void onError(String message) {
        ErrorDialogs.showErrorDialog(activity.context, message, false);
    }
}
