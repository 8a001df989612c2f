/*
 * Handles the checkout sheet's callbacks for one favorite product. It shows errors, lets both icon
 * buttons fill the input from the contact picker, and submits the order params unchanged. When the
 * transaction is done, it opens the transaction details and closes the favorites screen.
 */
package com.w38s;

import app.dialog.CheckoutSheet;
import app.dialog.ErrorDialogs;

import android.content.Intent;

import app.config.CatalogEntry;
import app.config.PpobProduct;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Map;

class OptionsDialogListener implements CheckoutSheet.CheckoutCallback {
    final ItemActionListener itemActionListener;
    final PpobProduct product;
    
    OptionsDialogListener(ItemActionListener listener, PpobProduct product) {
        itemActionListener = listener;
        this.product = product;
    }
    
    @Override
    public void onError(String message) {
        ErrorDialogs.showErrorDialog(itemActionListener.activity.context, message, false);
    }
    
    @Override
    public void onNameIconClick(TextInputEditText input) {
        // Number formatting in the picker follows the catalog entry's isExpanded flag; if the
        // product code has no catalog entry, the earlier setting is kept. The picked number
        // replaces the input's text while keeping the cursor.
        CatalogEntry entry = itemActionListener.activity.appManager.getProductById(product.getCode());
        if (entry != null) itemActionListener.activity.setFormatNumbers(entry.isExpanded());
        itemActionListener.activity.openPickerFor(input, (number, name, label) -> itemActionListener.activity.setTextKeepCursor(input, number));
    }
    
    @Override
    public void onEmailIconClick(TextInputEditText input) {
        CatalogEntry entry = itemActionListener.activity.appManager.getProductById(product.getCode());
        // Behaves exactly like the name icon: it opens the same contact picker and writes the
        // picked number into the input.
        if (entry != null) itemActionListener.activity.setFormatNumbers(entry.isExpanded());
        itemActionListener.activity.openPickerFor(input, (number, name, label) -> itemActionListener.activity.setTextKeepCursor(input, number));
    }
    
    @Override
    public void onOrderReady(CheckoutSheet sheet, Map params) {
        sheet.submitRequest(params);
    }
    
    @Override
    public void onTransactionDone(int id, String data) {
        Intent intent = new Intent(itemActionListener.activity.context, TransactionDetailsActivity.class);
        intent.putExtra("id", id);
        // The data extra is added only when the checkout returned data.
        if (data != null) intent.putExtra("data", data);
        itemActionListener.activity.startActivity(intent);
        itemActionListener.activity.finish();
    }
}
