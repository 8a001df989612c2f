/*
 * Handles taps on price list items for OrderActivity: a plain tap opens the product details
 * screen, and the action button starts a checkout sheet; both carry the current phone and customer
 * id text and the adapter item at the tapped position.
 */
package com.w38s;

import app.ui.adapters.OrderAdapter;

import app.dialog.CheckoutSheet;

import android.content.Intent;

import androidx.core.content.ContextCompat;

class ProductListener implements OrderAdapter.ItemClickListener {
    final OrderActivity activity;

    ProductListener(OrderActivity activity) {
        this.activity = activity;
    }


    @Override
    public void onItemClick(int position) {
        Intent intent = new Intent(activity.context, ProductDetailsActivity.class);

        // Put phone number and customer id if it's not null
        if (activity.phoneInput.getText() != null) {
            String phone = activity.phoneInput.getText().toString();

            intent.putExtra("phoneNumber", phone);
        }

        if (activity.customerIdInput.getText() != null) {
            String customerId = activity.customerIdInput.getText().toString();
            intent.putExtra("customerId", customerId);
        }

        // Put the product model
        intent.putExtra("productModel", activity.productAdapter.getItem(position));

        activity.startActivity(intent);
    }


    /**
     * The sheet is prefilled and given a ProductActionListener callback before startCheckout, so
     * its events reach the activity.
     */
    @Override
    public void onActionClick(int position) {
        // Initialize CheckoutDialog
        CheckoutSheet orderDialog_ = new CheckoutSheet(activity);
        // Set Product
        orderDialog_.setProduct(activity.productAdapter.getItem(position));

        // Predefined data
        if (activity.phoneInput.getText() != null) {
            orderDialog_.setPhone(activity.phoneInput.getText().toString());
        }
        // The end icon is set only when customer id text is available, matching the barcode or
        // date mode chosen in setupFields.
        if (activity.customerIdInput.getText() != null) {
            orderDialog_.setCustomerId(activity.customerIdInput.getText().toString());
            // Set barcode icon
            if (activity.isBarcodeField) {
                orderDialog_.setEndIcon(ContextCompat.getDrawable(activity.context, R.drawable.ic_barcode_24dp));
                // Set calendar icon
            } else if (activity.isDateField) {
                orderDialog_.setEndIcon(ContextCompat.getDrawable(activity.context, R.drawable.ic_calendar));
            }
        }

        // Register Callback
        orderDialog_.setCallback(new ProductActionListener(ProductListener.this));

        // Start Order
        orderDialog_.startCheckout();
    }
}
