/*
 * Receives CheckoutSheet events for OrderActivityV2. A ready order is stored on the activity and
 * routed through its location checks before submission, and a finished transaction opens its
 * details screen and closes the order screen. Icon taps on the sheet's inputs open the scanner,
 * the date picker or the contact picker.
 */
package com.w38s;

import app.dialog.CheckoutSheet;
import app.dialog.ErrorDialogs;

import android.content.Intent;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Map;

class SheetListener implements CheckoutSheet.CheckoutCallback {

    final OrderActivityV2 activity;

    SheetListener(OrderActivityV2 activity) {
        this.activity = activity;
    }

    @Override
    public void onOrderReady(CheckoutSheet sheet, Map params) {
        activity.sheetParams = params;
        activity.sheet = sheet;
        // The activity must hold sheet and sheetParams before this call, because every branch of
        // the location checks reads them to submit or dismiss.
        activity.checkLocationPermission();
    }

    @Override
    public void onTransactionDone(int id, String body) {
        Intent intent = new Intent(activity.context, TransactionDetailsActivity.class);
        intent.putExtra("id", id);
        if (body != null) intent.putExtra("data", body);
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    public void onNameIconClick(TextInputEditText input) {
        // The icon action follows the flags from bindProviders: scan first, then date, with the
        // contact picker otherwise.
        if (activity.isBarcodeField) {
            activity.requestCameraScan(input);
        } else if (activity.isDateField) {
            activity.showDatePicker(input);
        } else {
            activity.openPickerFor(input, (number, name, photo) -> activity.setTextKeepCursor(input, number));
        }
    }

    @Override
    public void onEmailIconClick(TextInputEditText input) {
        activity.openPickerFor(input, (number, name, photo) -> activity.setTextKeepCursor(input, number));
    }

    @Override
    public void onError(String error) {
        ErrorDialogs.showErrorDialog(activity.context, error, false);
    }
}
