/*
 * Passes CheckoutSheet events to OrderActivityV3. It hands over the sheet and its parameters
 * before the location steps, opens the transaction details on success, reports errors in a dialog,
 * and picks the action behind each field icon.
 */
package com.w38s;

import app.dialog.CheckoutSheet;
import app.dialog.ErrorDialogs;

import android.content.Intent;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Map;

/**
 * {@code CheckoutSheet.CheckoutCallback} for {@link OrderActivityV3}.
 */
class OrderActionListener implements CheckoutSheet.CheckoutCallback {

    final OrderActivityV3 activity;


    /**
     * Constructor.
     */
    OrderActionListener(OrderActivityV3 activity) {
        this.activity = activity;
    }

    @Override
    public void onEmailIconClick(TextInputEditText editText) {
        activity.openPickerFor(editText, (number, name, photo) -> activity.setTextKeepCursor(editText, number));
    }

    @Override
    public void onOrderReady(CheckoutSheet checkoutSheet, Map sheetParams) {
        // Both fields must be set before requestLocationPermission, because every path through the
        // location steps ends in submitRequest(sheetParams) or dismissSheet on checkoutSheet.
        activity.sheetParams = sheetParams;
        activity.checkoutSheet = checkoutSheet;
        activity.requestLocationPermission();
    }

    @Override
    public void onTransactionDone(int transactionId, String message) {
        Intent intent = new Intent(activity.context, TransactionDetailsActivity.class);
        intent.putExtra("id", transactionId);
        if (message != null)
            intent.putExtra("data", message);

        activity.startActivity(intent);
        // Finishing here means that going back from the details screen skips the order form.
        activity.finish();
    }

    @Override
    public void onError(String message) {
        ErrorDialogs.showErrorDialog(activity.context, message, false);
    }

    @Override
    public void onNameIconClick(TextInputEditText editText) {

        // Scanning takes precedence over the date picker. Both flags come from the category
        // caption in loadProviders.
        if (activity.cameraEnabled) {
            activity.requestCameraScan(editText);

        } else if (activity.dateEnabled) {
            activity.showDatePicker(editText);

        } else {
            activity.openPickerFor(editText, (number, name, photo) -> activity.setTextKeepCursor(editText, number));
        }
    }
}
