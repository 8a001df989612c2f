/*
 * Links the checkout sheet's events to HomeActivity. Both icon taps open the contact picker for
 * that field and write the chosen number without moving the cursor. A ready order is submitted
 * unchanged. A finished transaction opens its details with the order id and optional HTML and then
 * finishes the home screen, and errors show a dialog.
 */
package com.w38s;

import app.dialog.CheckoutSheet;
import app.dialog.ErrorDialogs;

import android.content.Intent;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Map;

class TransactionSheetCallbacks implements CheckoutSheet.CheckoutCallback {
    final HomeActivity activity;

    TransactionSheetCallbacks(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onEmailIconClick(TextInputEditText field) {
        activity.openPickerFor(field,(number,name,photo) -> activity.setTextKeepCursor(field,number));
    }

    @Override
    public void onOrderReady(CheckoutSheet sheet,Map params) {
        sheet.submitRequest(params);
    }

    @Override
    public void onTransactionDone(int ordersId,String htmlInfo) {
        Intent checkoutIntent = new Intent(activity.context,TransactionDetailsActivity.class);
        checkoutIntent.putExtra("id",ordersId);
        if(htmlInfo != null) {
            checkoutIntent.putExtra("data",htmlInfo);
        }
        activity.startActivity(checkoutIntent);
        // Finishing removes this home screen from the back stack behind the transaction details.
        activity.finish();
    }

    @Override
    public void onNameIconClick(TextInputEditText field) {
        activity.openPickerFor(field,(number,name,photo) -> activity.setTextKeepCursor(field,number));
    }

    @Override
    public void onError(String message) {
        ErrorDialogs.showErrorDialog(activity.context,message,false);
    }
}
