/*
 * Handles taps on favorites rows. Tapping a row opens ProductDetailsActivity with that row's
 * product; the action button starts checkout for it in a CheckoutSheet, whose results go to
 * OptionsDialogListener.
 */
package com.w38s;

import app.ui.adapters.OrderAdapter;

import app.dialog.CheckoutSheet;

import android.content.Intent;

import app.config.PpobProduct;

class ItemActionListener implements OrderAdapter.ItemClickListener {
    final FavoritesActivity activity;
    
    ItemActionListener(FavoritesActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onItemClick(int position) {
        Intent intent = new Intent(activity.context, ProductDetailsActivity.class);
        intent.putExtra("productModel", activity.adapter.getItem(position));
        activity.startActivity(intent);
    }
    
    @Override
    public void onActionClick(int position) {
        PpobProduct product = activity.adapter.getItem(position);
        CheckoutSheet sheet = new CheckoutSheet(activity);
        sheet.setProduct(product);
        // Checkout starts with no phone number or customer id filled in.
        sheet.setPhone(null);
        sheet.setCustomerId(null);
        sheet.setCallback(new OptionsDialogListener(this, product));
        sheet.startCheckout();
    }
}
