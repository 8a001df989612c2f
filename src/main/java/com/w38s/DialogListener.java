/*
 * Relays checkout-sheet events back to the activity reached through the ItemListener. A contact
 * pick writes into the tapped field, a ready order is submitted through the same sheet, and a
 * finished transaction opens the details screen and closes the catalog. Errors are shown as a
 * dialog.
 */
package com.w38s;

import app.dialog.CheckoutSheet;
import app.dialog.ErrorDialogs;

import android.content.Intent;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Map;

class DialogListener implements CheckoutSheet.CheckoutCallback {

    final ItemListener itemListener;

    DialogListener(ItemListener listener) {
        this.itemListener = listener;
    }

    @Override
    public void onEmailIconClick(TextInputEditText emailInputEditText) {
        // The picked contact's number, not its name, is written into the field.
        itemListener.activity.openPickerFor(emailInputEditText, (number, name, photo) -> {
            itemListener.activity.setTextKeepCursor(emailInputEditText, number);
        });
    }

    @Override
    public void onOrderReady(CheckoutSheet sheet, Map params) {
        sheet.submitRequest(params);
    }

    @Override
    public void onTransactionDone(int id, String message) {
        // The id is always passed, but "data" is added only for a non-null message, so the details
        // screen sees no "data" extra at all when none came back.
        Intent intent = new Intent(itemListener.activity.context, TransactionDetailsActivity.class);
        intent.putExtra("id", id);
        if (message != null) {
            intent.putExtra("data", message);
        }
        itemListener.activity.startActivity(intent);
        itemListener.activity.finish();
    }

    @Override
    public void onNameIconClick(TextInputEditText nameInputEditText) {
        itemListener.activity.openPickerFor(nameInputEditText, (number, name, photo) -> {
            // As with the email field, the picked contact's number, not its name, is what goes
            // into the name field.
            itemListener.activity.setTextKeepCursor(nameInputEditText, number);
        });
    }

    @Override
    public void onError(String message) {
        ErrorDialogs.showErrorDialog(itemListener.activity.context, message, false);
    }
}
