/*
 * Routes CheckoutSheet callbacks back into the OrderActivity held by ProductListener: icon taps
 * reuse the activity's picker, scanner and date tools, a ready order is parked on the activity and
 * sent through its location checks, and a completed transaction replaces the activity with the
 * details screen.
 */
package com.w38s;

import app.dialog.CheckoutSheet;
import app.dialog.ErrorDialogs;

import android.content.Intent;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Map;

class ProductActionListener implements CheckoutSheet.CheckoutCallback {
    final ProductListener listener;

    ProductActionListener(ProductListener listener) {
        this.listener = listener;
    }


    @Override
    public void onEmailIconClick(TextInputEditText inputView) {
        // Initialize contact picker
        listener.activity.openPickerFor(inputView, (value, label, detail) ->
                listener.activity.setTextKeepCursor(inputView, value));
    }


    @Override
    public void onNameIconClick(TextInputEditText inputView) {
        // The caption flags that set the customer id icon choose the tool here: scanner first,
        // then date picker, otherwise contact picker.
        if (listener.activity.isBarcodeField) {

            listener.activity.targetField = inputView; // Set target field for scanner result

            listener.activity.checkCameraPermission(); // Check camera permission

        } else if (listener.activity.isDateField) {
            // Show calendar dialog
            listener.activity.showDatePicker(inputView);

        } else {
            // Initialize contact picker
            listener.activity.openPickerFor(inputView, (value, label, detail) ->
                    listener.activity.setTextKeepCursor(inputView, value));
        }
    }


    @Override
    public void onOrderReady(CheckoutSheet checkoutDialog, Map params) {
        // Both are stored before the check because the permission and GPS dialogs later submit or
        // dismiss the order from these fields.
        listener.activity.pendingParams = params;
        listener.activity.orderDialog = checkoutDialog;

        // Check location permission
        listener.activity.checkLocationPermission();
    }


    @Override
    public void onTransactionDone(int id, String transactionData) {
        // Open transaction details
        Intent intent = new Intent(listener.activity.context, TransactionDetailsActivity.class);
        intent.putExtra("id", id);
        if (transactionData != null) {
            intent.putExtra("data", transactionData);
        }
        // The transaction id and any data are passed on, then this activity finishes so going back
        // does not return to the price list.
        listener.activity.startActivity(intent);

        // Finishing this activity
        listener.activity.finish();
    }


    @Override
    public void onError(String response) {
        ErrorDialogs.showErrorDialog(listener.activity.context, response, false);
    }
}
