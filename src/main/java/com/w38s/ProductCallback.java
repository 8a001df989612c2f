/*
 * Handles the product-details reply for ProductDetailsActivity. It hides the spinner, then leaves
 * the screen with an error toast if the outer or the nested success flag is false. The product
 * model is built and shown only when the screen has none yet. It then fills in the shipping
 * origin, the image carousel, the transaction and review counters and the description. The
 * counters it writes into the activity decide whether the transactions and reviews sheets can
 * open. Any missing or mistyped JSON field stops the remaining steps and shows the exception
 * message as a toast.
 */
package com.w38s;

import app.config.PpobProduct;
import app.indicator.animation.AnimationType;
import app.indicator.animation.Anchor;
import app.navigation.HttpRequester;
import app.navigation.ToastHelper;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ProductCallback implements HttpRequester.ResponseCallback {

    final ProductDetailsActivity owner;
    final int productId;

    ProductCallback(ProductDetailsActivity owner, int productId) {
        this.owner = owner;
        this.productId = productId;
    }

    @Override
    public void onSuccess(String response) {
        // The spinner is hidden first, so it goes away on every outcome, including the early
        // returns and JSON errors below.
        owner.findViewById(R.id.loading_progress).setVisibility(View.GONE);

        try {
            JSONObject jsonResponse = new JSONObject(response);

            // There are two levels of success. The outer flag covers the whole request and the
            // nested one covers the product_details sub-request. If either is false, the screen
            // closes through the back dispatcher, whose callback finishes the activity.
            if (!jsonResponse.getBoolean("success")) {
                ToastHelper.make(owner.context, jsonResponse.getString("message"), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                owner.getOnBackPressedDispatcher().onBackPressed();
                return;
            }

            if (!jsonResponse.getJSONObject("product_details").getBoolean("success")) {
                ToastHelper.make(owner.context, jsonResponse.getJSONObject("product_details").getString("message"), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                owner.getOnBackPressedDispatcher().onBackPressed();
                return;
            }

            JSONObject productResults = jsonResponse.getJSONObject("product_details").getJSONObject("results");

            // When the activity started with a serialized model, onCreate already populated it, so
            // the model is not rebuilt here. Only launches with just an id build the model from
            // this reply.
            if (owner.productModel == null) {
                owner.productModel = PpobProduct.fromJson(owner.context, productResults);
                owner.populateProduct();
            }

            // An empty shipping_from leaves the shipping row hidden. Otherwise the {CITY}
            // placeholder in the template string is replaced with the city.
            if (!productResults.getString("shipping_from").isEmpty()) {
                TextView shippingLocation = owner.findViewById(R.id.shipping_location);
                shippingLocation.setText(owner.getString(R.string.shipping_origin).replace("{CITY}", productResults.getString("shipping_from")));
                ((RelativeLayout) shippingLocation.getParent()).setVisibility(View.VISIBLE);
            }

            JSONArray images = productResults.getJSONArray("images");
            // The carousel is set up only in the full version and only when at least one image
            // exists. Otherwise its visibility is left as the layout set it.
            if (owner.prefs.isFullVersion() && images.length() > 0) {
                owner.carousel.setSize(images.length());
                owner.carousel.setResource(R.layout.carousel);
                owner.carousel.setAutoPlay(false);
                owner.carousel.enableSnapping(true);
                owner.carousel.setIndicatorAnimationType(AnimationType.THIN_WORM);
                owner.carousel.setCarouselOffset(Anchor.CENTER);
                owner.carousel.setCarouselViewListener((view, position) -> {
                    ImageView imageView = view.findViewById(R.id.image_view_adapter);
                    // Each image is as tall as the screen is wide, less one pixel, which matches
                    // the carousel container height set in onCreate.
                    imageView.getLayoutParams().height = owner.screenSize.x - 1;
                    try {
                        RequestCreator requestBuilder = Picasso.get()
                                .load(owner.prefs.ensureAbsoluteUrl(images.getString(position)));
                        requestBuilder.placeholder(R.drawable.ic_image_placeholder);
                        requestBuilder.error(R.drawable.ic_loading_error);
                        requestBuilder.into(imageView);
                    } catch (JSONException e) {
                        imageView.setImageResource(R.drawable.ic_loading_error);
                    }
                });
                owner.carousel.show();
                owner.carousel.setVisibility(View.VISIBLE);
            }

            // These counts are stored on the activity because the transactions and reviews buttons
            // open their sheets only when the counts are non-zero.
            owner.transactionCount = productResults.getInt("total_transactions");
            owner.reviewCount = productResults.getInt("total_reviews");

            ((TextView) owner.findViewById(R.id.total_transactions)).setText(String.valueOf(owner.transactionCount));
            ((TextView) owner.findViewById(R.id.total_reviews)).setText(String.valueOf(owner.reviewCount));

            if (!productResults.getString("description").isEmpty()) {
                // The description is saved in preferences, keyed by this product's id as a string,
                // before it is shown.
                Map<String, String> cacheData = new HashMap<>();
                cacheData.put(String.valueOf(productId), productResults.getString("description"));
                owner.prefs.setVoucherDescriptions(cacheData);

                LinearLayout descriptionLayout = owner.findViewById(R.id.description_layout);
                // If populateProduct already showed a cached description, the layout is visible
                // and the WebView is not loaded a second time.
                if (descriptionLayout.getVisibility() == View.GONE) {
                    descriptionLayout.setVisibility(View.VISIBLE);
                    owner.prefs.loadHtml(owner, owner.webView, productResults.getString("description"), owner.webBridge);
                }
            }

        } catch (JSONException e) {
            // A JSON error here leaves whatever was already filled in place and skips the rest.
            ToastHelper.make(owner.context, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
        }
    }

    @Override
    public void onError(String errorMessage) {
        // The spinner is cleared on a network failure too; the screen stays open and only a toast
        // reports the error.
        owner.findViewById(R.id.loading_progress).setVisibility(View.GONE);
        ToastHelper.make(owner.context, errorMessage, Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
    }
}
