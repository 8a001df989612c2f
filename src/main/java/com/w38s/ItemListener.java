/*
 * Handles taps on the catalog rows. A row tap opens the details screen with that row's product.
 * The action button opens a checkout sheet for the product, with a DialogListener that reaches
 * back to this same activity.
 */
package com.w38s;

import app.ui.adapters.OrderAdapter;
import app.dialog.CheckoutSheet;

import android.content.Intent;

class ItemListener implements OrderAdapter.ItemClickListener {

    final ProductChoicesActivity activity;

    ItemListener(ProductChoicesActivity activityParam) {
        this.activity = activityParam;
    }

    @Override
    public void onItemClick(int position) {
        Intent intent = new Intent(activity.context, ProductDetailsActivity.class);
        intent.putExtra("productModel", activity.adapter.getItem(position));
        activity.startActivity(intent);
    }

    @Override
    public void onActionClick(int position) {
        CheckoutSheet dialog = new CheckoutSheet(activity);

        dialog.setProduct(activity.adapter.getItem(position));
        // Phone and customer id are passed as null here, not taken from any row data.
        dialog.setPhone(null);
        dialog.setCustomerId(null);

        dialog.setCallback(new DialogListener(this));
        dialog.startCheckout();
    }
}
