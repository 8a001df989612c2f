/*
 * Shows one product's detail screen and drives its checkout, its favorite toggle and the paged
 * transactions and reviews sheets. onCreate either takes a serialized model from the intent and
 * populates the screen at once, or needs a non-zero id and waits for the network. Both paths fetch
 * fresh details through ProductCallback, which fills in the rest of the screen. The two sheets
 * share one set of paging fields and views (currentPage, totalPages, loading, progressBar,
 * recyclerView, scrollView, bottomSheet). Each show method therefore resets them before loading
 * page one, and the sheet and scroll listeners read them back through this activity.
 */
package com.w38s;

import androidx.core.content.ContextCompat;

import app.config.CatalogEntry;
import app.config.PpobProduct;
import app.config.Review;
import app.config.TransactionRecord;
import app.dialog.CheckoutSheet;
import app.navigation.AddressDatabaseHelper;
import app.navigation.HttpRequester;
import app.navigation.ToastHelper;
import app.navigation.WebBridge;
import app.ui.adapters.InfoAdapter;
import app.ui.adapters.InfoAdapter2;

import com.google.android.material.color.MaterialColors;

import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.button.MaterialButton;
import com.w38s.carouselview.CarouselView;

import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetailsActivity extends ContactPickerActivity {

    /**
     * Null until the intent extra or the first details reply supplies it. ProductCallback checks
     * it to decide whether to populate the screen.
     */
    PpobProduct productModel;
    CatalogEntry provider;
    /**
     * Display size in pixels. Only x, the width, is used, to size the carousel and its images.
     */
    Point screenSize;
    /**
     * Mirrors whether a favorites row exists for this product's id. The favorite button updates
     * the flag and the table together.
     */
    boolean isFavorite;
    HttpRequester apiClient;
    CarouselView carousel;
    WebView webView;

    /**
     * Counts come from the details reply. They stay zero until it arrives, which keeps the
     * transactions and reviews sheets from opening.
     */
    int transactionCount = 0;
    int reviewCount = 0;
    
    /**
     * Pages start at 1. The loaders compare against this to hide the full-sheet loading layout
     * only for the first page.
     */
    private final int initialPage = 1;
    /**
     * currentPage is the last page requested, totalPages is replaced by each successful reply, and
     * loading stops a second request from starting while one is in flight.
     */
    int currentPage;
    int totalPages;
    boolean loading;
    /**
     * The sheet scroll handlers write these just before comparing them.
     */
    int lastVisibleItem;
    int itemCount;
    InfoAdapter transactionsAdapter;
    InfoAdapter2 reviewsAdapter;
    RecyclerView recyclerView;
    ProgressBar progressBar;
    RelativeLayout loadingLayout;
    NestedScrollView scrollView;
    com.google.android.material.bottomsheet.BottomSheetDialog bottomSheet;

    /**
     * Read from the intent and passed to the checkout sheet as its name and email values.
     */
    String phoneNumber, customerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back finishes with a fade, so each back dispatch in this class (toolbar, invalid
        // product, missing provider) and in ProductCallback closes the screen.
        this.getOnBackPressedDispatcher().addCallback(
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        finish();
                    }
                });
        // Created before any description loads, because the loadHtml calls pass this bridge.
        this.webBridge = new WebBridge(this);

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.activity_product_details);

        phoneNumber = getIntent().getStringExtra("phoneNumber");
        customerId = getIntent().getStringExtra("customerId");

        apiClient = new HttpRequester(this);
        carousel = findViewById(R.id.carouselView);
        webView = findViewById(R.id.product_description);
        webView.getSettings().setUserAgentString("WebView");
        // Links in the description never load inside the WebView. Each URL goes to
        // prefs.handleUrl, and returning true cancels the WebView's own navigation.
        webView.setWebViewClient(
                new WebViewClient() {

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        prefs.handleUrl(url);
                        return true;
                    }
                });
        // With sales_summary off, the whole summary is hidden and hide_testimonial is never
        // checked. The reviews row is hidden only when the summary is shown and hide_testimonial
        // is true.
        if ((boolean) prefs.getConfigValue("sales_summary", true)==false) {
            findViewById(R.id.summary_layout).setVisibility(View.GONE);
        }
        else if ((boolean) prefs.getConfigValue("hide_testimonial", false)==true) {
            findViewById(R.id.reviews).setVisibility(View.GONE);
        }
        Display display = this.getWindowManager().getDefaultDisplay();
        screenSize = new Point();
        display.getSize(screenSize);
        LinearLayout carouselLayout = findViewById(R.id.carousel_layout);

        if (prefs.isDarkMode()) {
            carouselLayout.setBackgroundColor(MaterialColors.getColor(context, R.attr.colorRippleContrast, Color.BLACK));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                webView.setForceDarkAllowed(true);
            }
        }

        // The carousel area is as tall as the screen is wide, less one pixel.
        carouselLayout.getLayoutParams().height = screenSize.x - 1;

        // A serialized model lets the screen render before the network replies. Without one, a
        // zero or absent id leaves nothing to load, so a toast is shown and the user is sent back.
        if (getIntent().getSerializableExtra("productModel") == null) {
            if (getIntent().getIntExtra("id", 0) != 0) {
                loadProduct(getIntent().getIntExtra("id", 0));
            } else {
                ToastHelper.make(context, getString(R.string.toast_invalid_product), Toast.LENGTH_SHORT, ToastHelper.ERROR)
                        .show();
                this.getOnBackPressedDispatcher().onBackPressed();
            }
        } else {
            productModel = (PpobProduct) getIntent().getSerializableExtra("productModel");
            populateProduct();
            // The details are still fetched so that shipping, images, counters and description
            // arrive. In this case ProductCallback does not rebuild the model.
            loadProduct(productModel.getId());
        }
    }

    /**
     * Adds the id to the shared request parameters and asks the get endpoint for product_details.
     * ProductCallback, given the same id, handles the reply.
     */
    private void loadProduct(int id) {

        Map<String, String> data = prefs.buildRequestParams();
        data.put("requests[product_details][id]", String.valueOf(id));

        new HttpRequester(this).request(
                prefs.buildApiUrl("get"),
                data,
                new ProductCallback(this, id));
    }

    /**
     * Fills the screen from productModel and wires its buttons. It is called from onCreate or from
     * the first details reply, never both for one model. If no catalog entry matches the model's
     * product id, it backs out instead.
     */
    final void populateProduct() {

        provider = prefs.getProductById(productModel.getProductId());

        if (provider == null) {
            this.getOnBackPressedDispatcher().onBackPressed();
        } else {
            Toolbar toolbar = findViewById(R.id.product_toolbar);
            toolbar.setTitle(productModel.getName());
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            toolbar.setNavigationOnClickListener(v -> ProductDetailsActivity.this.getOnBackPressedDispatcher().onBackPressed());

            // A cached description shows at once. ProductCallback later skips reloading the
            // WebView because this layout is then visible.
            String description =
                    prefs.getVoucherDescription(productModel.getProductId(), productModel.getId());

            if (description != null && !description.isEmpty()) {
                findViewById(R.id.description_layout).setVisibility(View.VISIBLE);
                prefs.loadHtml(
                        ProductDetailsActivity.this,
                        webView,
                        description,
                        webBridge);
            }

            // The helper closes right after the count. isFavorite is true when at least one
            // favorites row has this voucher id.
            try (SQLiteOpenHelper SQLiteOp =
                         new AddressDatabaseHelper(this)) {
                SQLiteDatabase db_write = SQLiteOp.getReadableDatabase();
                isFavorite =
                        DatabaseUtils.queryNumEntries(
                                        db_write,
                                        "favorites",
                                        "voucher_id=" + productModel.getId(),
                                        null)
                                != 0;
            }
            ImageButton favoriteButton = findViewById(R.id.favorite_button);
            if (isFavorite) {
                favoriteButton.setImageDrawable(
                        ContextCompat.getDrawable(
                                context,
                                R.drawable.ic_favorite_checked));
            }

            // Each tap flips isFavorite and the table together. Removing deletes every row with
            // this voucher id; adding inserts one row holding the product, provider and voucher
            // ids. The icon and a success toast follow each change.
            favoriteButton.setOnClickListener(
                    v -> {
                        try (SQLiteOpenHelper SQLiteOp =
                                     new AddressDatabaseHelper(context)) {
                            SQLiteDatabase db_write = SQLiteOp.getReadableDatabase();
                            if (isFavorite) {
                                isFavorite = false;
                                db_write.delete(
                                        "favorites",
                                        "voucher_id=" + productModel.getId(),
                                        null);
                                favoriteButton.setImageDrawable(
                                        ContextCompat.getDrawable(
                                                context,
                                                R.drawable.ic_favorite_unchecked));
                                ToastHelper.make(
                                                v.getContext(),
                                                v.getContext()
                                                        .getString(R.string.toast_favourite_removed),
                                                Toast.LENGTH_SHORT,
                                                ToastHelper.SUCCESS)
                                        .show();
                            } else {
                                isFavorite = true;
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("product_id", productModel.getProductId());
                                contentValues.put(
                                        "provider_id", productModel.getProviderId());
                                contentValues.put("voucher_id", productModel.getId());
                                db_write.insert(
                                        "favorites", null, contentValues);
                                favoriteButton.setImageDrawable(
                                        ContextCompat.getDrawable(
                                                context,
                                                R.drawable.ic_favorite_checked));
                                ToastHelper.make(
                                                v.getContext(),
                                                v.getContext()
                                                        .getString(R.string.toast_favourite_added),
                                                Toast.LENGTH_SHORT,
                                                ToastHelper.SUCCESS)
                                        .show();
                            }
                        }
                    });

            CollapsingToolbarLayout collapsingToolbarLayout =
                    findViewById(R.id.collapsing_toolbar);
            collapsingToolbarLayout.setExpandedTitleColor(
                    getResources().getColor(android.R.color.transparent));
            collapsingToolbarLayout.setCollapsedTitleTypeface(getBoldTypeface());
            collapsingToolbarLayout.setExpandedTitleTypeface(getBoldTypeface());

            TextView productCategory = findViewById(R.id.product_category);
            productCategory.setText(Objects.requireNonNull(prefs.getProductById(productModel.getProductId())).getTitle());
            ((RelativeLayout) productCategory.getParent()).setOnClickListener(
                    v -> {
                        // Opens the intent from prefs.createOrderIntent, narrowed by this
                        // product's product_id extra.
                        Intent categoryIntent = prefs.createOrderIntent();
                        categoryIntent.putExtra(
                                "product_id", productModel.getProductId());
                        startActivity(categoryIntent);
                    });

            TextView productSKU = findViewById(R.id.product_sku);
            productSKU.setText(productModel.getCode());
            TextView productTitle = findViewById(R.id.product_title);
            productTitle.setText(productModel.getName());
            TextView productPrice = findViewById(R.id.product_price);
            productPrice.setText(productModel.getPriceText());
            TextView descriptionPrice = findViewById(R.id.description_price);
            descriptionPrice.setText(productModel.getPriceText());


            // Weight is shown only for products with a non-zero shipping value.
            if (productModel.getShipping() != 0) {
                TextView productWeight = findViewById(R.id.product_weight);

                // Weights under 1000 are shown in grams. From 1000 up they are divided by 1000 and
                // rounded to one decimal, so 1250 becomes 1.25, then 12.5, rounded to 13, shown as
                // 1.3 kg.
                if (productModel.getWeight() < 1000) {
                    productWeight.setText(
                            productModel.getWeight()
                                    + " gr");
                } else {
                    productWeight.setText(
                            roundOneDecimal(productModel.getWeight() / 1000.0)
                                    + " kg");
                }
                productWeight.setVisibility(View.VISIBLE);
            }

            if (provider != null) {
                TextView providerName = findViewById(R.id.provider_name);
                providerName.setText(provider.getTitle());
                ((RelativeLayout) providerName.getParent())
                        .setOnClickListener(
                                v -> {
                                    // Same intent as the category row, narrowed further by
                                    // provider_id.
                                    Intent providerIntent = prefs.createOrderIntent();
                                    providerIntent.putExtra(
                                            "product_id",
                                            productModel.getProductId());
                                    providerIntent.putExtra(
                                            "provider_id",
                                            productModel.getProviderId());
                                    startActivity(providerIntent);
                                });
            }

            MaterialButton checkoutButton = findViewById(R.id.add_to_cart);
            // The first matching rule sets the label: a product id starting with rental or sewa,
            // then donasi, then a lowercased name starting with cek, then bayar. If none matches,
            // the layout's default label stays.
            if (productModel
                    .getProductId()
                    .startsWith("rental")
                    || productModel
                    .getProductId()
                    .startsWith("sewa")) {
                checkoutButton.setText(R.string.button_order_rental);
            } else if (productModel
                    .getProductId()
                    .startsWith("donasi")) {
                checkoutButton.setText(R.string.button_place_donation);
            } else if (productModel
                    .getName()
                    .toLowerCase()
                    .startsWith("cek")) {
                checkoutButton.setText(R.string.button_place_check);
            } else if (productModel
                    .getName()
                    .toLowerCase()
                    .startsWith("bayar")) {
                checkoutButton.setText(R.string.button_place_pay);
            }
            // Each tap builds a new checkout sheet, and its callbacks come back through
            // ActionListener.
            checkoutButton.setOnClickListener(
                    v -> {
                        CheckoutSheet checkoutSheet = new CheckoutSheet(ProductDetailsActivity.this);
                        checkoutSheet.setProduct(productModel);
                        checkoutSheet.setName(customerId);
                        checkoutSheet.setEmail(phoneNumber);
                        checkoutSheet.setCallback(new ActionListener(this));
                        checkoutSheet.startCheckout();
                    });

            View transactionsButton = findViewById(R.id.transactions);
            transactionsButton.setOnClickListener(
                    v -> {
                        // These sheets open only after the details reply reports non-zero counts.
                        if (transactionCount != 0) showTransactionsSheet();
                    });

            View reviewsButton = findViewById(R.id.reviews);
            reviewsButton.setOnClickListener(
                    v -> {
                        if (reviewCount != 0) showReviewsSheet();
                    });
        }
    }

    /**
     * Fetches page currentPage of the product's transactions and adds each row to
     * transactionsAdapter. loading is set before the request and cleared after success, a JSON
     * error or a network error, so the scroll handlers cannot ask for another page in the
     * meantime.
     */
    private void loadTransactions() {
        loading = true;
        Map<String, String> requestData = prefs.buildRequestParams();
        requestData.put("requests[voucher_transactions][id]", String.valueOf(productModel.getId()));
        requestData.put("requests[voucher_transactions][page]", String.valueOf(currentPage));

        apiClient.request(
                prefs.buildApiUrl(
                        "get"),
                requestData,
                new HttpRequester.ResponseCallback() {

                    @Override
                    public void onSuccess(String response) {
                        // The full-sheet loading layout covers only the first page; later pages
                        // use the small progressBar.
                        if (currentPage == initialPage) {
                            loadingLayout.setVisibility(View.GONE);
                        }
                        try {
                            JSONObject responseJson = new JSONObject(response);
                            if (responseJson.getBoolean("success")) {
                                JSONArray transactions =
                                        responseJson
                                                .getJSONObject("voucher_transactions")
                                                .getJSONArray("results");
                                // totalPages is refreshed on every successful page, and the paging
                                // checks compare currentPage against it.
                                totalPages =
                                        responseJson
                                                .getJSONObject("voucher_transactions")
                                                .getInt("pages");

                                // A missing field throws and stops adding partway, but rows
                                // already added stay in the list.
                                for (int i = 0; i < transactions.length(); i++) {
                                    JSONObject transaction = transactions.getJSONObject(i);
                                    TransactionRecord transactionItem = new TransactionRecord();
                                    transactionItem.setIsUser(
                                            transaction.getBoolean(
                                                    "is_user"));
                                    transactionItem.setName(transaction.getString("name"));
                                    transactionItem.setPhone(transaction.getString("phone"));
                                    transactionItem.setCustomerId(transaction.getString("customer_id"));
                                    transactionItem.setDate(transaction.getString("date"));
                                    transactionsAdapter.addItem(transactionItem);
                                }
                            } else {
                                ToastHelper.make(
                                                context,
                                                responseJson.getString("message"),
                                                Toast.LENGTH_SHORT,
                                                ToastHelper.ERROR)
                                        .show();
                            }
                        } catch (JSONException e) {
                            ToastHelper.make(context, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                        }

                        // Also reached after a JSON error, so a bad reply still frees paging.
                        loading = false;
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        loading = false;
                        progressBar.setVisibility(View.GONE);
                        if (currentPage == initialPage) {
                            loadingLayout.setVisibility(View.GONE);
                        }
                        ToastHelper.make(context, errorMessage, Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                    }
                });
    }

    /**
     * Works like loadTransactions, but uses the voucher_reviews sub-request and fills
     * reviewsAdapter with each review's message text.
     */
    private void loadReviews() {
        loading = true;
        Map<String, String> requestData = prefs.buildRequestParams();
        requestData.put("requests[voucher_reviews][id]", String.valueOf(productModel.getId()));
        requestData.put("requests[voucher_reviews][page]", String.valueOf(currentPage));

        apiClient.request(
                prefs.buildApiUrl(
                        "get"),
                requestData,
                new HttpRequester.ResponseCallback() {

                    @Override
                    public void onSuccess(String response) {
                        if (currentPage == initialPage) {
                            loadingLayout.setVisibility(View.GONE);
                        }
                        try {
                            JSONObject responseJson = new JSONObject(response);
                            if (responseJson.getBoolean("success")) {
                                JSONArray reviews =
                                        responseJson
                                                .getJSONObject("voucher_reviews")
                                                .getJSONArray("results");
                                totalPages =
                                        responseJson
                                                .getJSONObject("voucher_reviews")
                                                .getInt("pages");

                                for (int i = 0; i < reviews.length(); i++) {
                                    JSONObject review = reviews.getJSONObject(i);
                                    Review reviewItem = new Review();
                                    reviewItem.setIsUser(
                                            review.getBoolean("is_user"));
                                    reviewItem.setName(review.getString("name"));
                                    reviewItem.setPhone(review.getString("phone"));
                                    reviewItem.setMessage(review.getString("message"));
                                    reviewItem.setDate(review.getString("date"));
                                    reviewsAdapter.addItem(reviewItem);
                                }
                            } else {
                                ToastHelper.make(
                                                context,
                                                responseJson.getString("message"),
                                                Toast.LENGTH_SHORT,
                                                ToastHelper.ERROR)
                                        .show();
                            }
                        } catch (JSONException e) {
                            ToastHelper.make(context, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                        }

                        loading = false;
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        loading = false;
                        progressBar.setVisibility(View.GONE);
                        if (currentPage == initialPage) {
                            loadingLayout.setVisibility(View.GONE);
                        }
                        ToastHelper.make(context, errorMessage, Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                    }
                });
    }

    /**
     * Sets loading at once so repeated scroll events stop triggering, and shows the small spinner.
     * The rest is posted to run later on the UI thread: scroll to the bottom to reveal the
     * spinner, move to the next page, then request it.
     */
    final void loadMoreTransactions() {
        loading = true;
        progressBar.setVisibility(View.VISIBLE);

        progressBar.post(
                () -> {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                    currentPage++;
                    loadTransactions();
                });
    }

    /**
     * The reviews version of loadMoreTransactions, with the same steps in the same order.
     */
    final void loadMoreReviews() {
        loading = true;
        progressBar.setVisibility(View.VISIBLE);

        progressBar.post(
                () -> {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                    currentPage++;
                    loadReviews();
                });
    }

    /**
     * Scales by 10, rounds, and scales back, so 2.34 gives 23.4, then 23, then 2.3.
     */
    private double roundOneDecimal(double value) {
        double scale = ((long) Math.pow(10, 1));
        return Math.round(value * scale) / scale;
    }

    /**
     * Resets the shared paging state to page one before loading, because an earlier sheet may have
     * left it on a later page. The first request starts before the dialog shows, and
     * ReviewsSheetListener wires scrolling and closing once it is on screen.
     */
    private void showReviewsSheet() {
        currentPage = initialPage;
        loading = false;
        totalPages = 0;
        lastVisibleItem = 0;
        itemCount = 0;

        View sheetView = View.inflate(context, R.layout.product_reviews_sheet, null);
        loadingLayout = sheetView.findViewById(R.id.loading_layout);
        progressBar = sheetView.findViewById(R.id.loading_progress);
        recyclerView = sheetView.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        reviewsAdapter = new InfoAdapter2();
        recyclerView.setAdapter(reviewsAdapter);

        loadReviews();

        bottomSheet = new com.google.android.material.bottomsheet.BottomSheetDialog(context);
        bottomSheet.setContentView(sheetView);
        bottomSheet.setCancelable(true);
        bottomSheet.setOnShowListener(new ReviewsSheetListener(this, sheetView, layoutManager));
        bottomSheet.show();
    }

    /**
     * The transactions version of showReviewsSheet. It rebinds the same shared fields to the new
     * sheet's views and adapter.
     */
    private void showTransactionsSheet() {
        currentPage = initialPage;
        loading = false;
        totalPages = 0;
        lastVisibleItem = 0;
        itemCount = 0;

        View sheetView = View.inflate(context, R.layout.product_transactions_sheet, null);
        loadingLayout = sheetView.findViewById(R.id.loading_layout);
        progressBar = sheetView.findViewById(R.id.loading_progress);
        recyclerView = sheetView.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        transactionsAdapter = new InfoAdapter();
        recyclerView.setAdapter(transactionsAdapter);

        loadTransactions();

        bottomSheet = new com.google.android.material.bottomsheet.BottomSheetDialog(context);
        bottomSheet.setContentView(sheetView);
        bottomSheet.setCancelable(true);
        bottomSheet.setOnShowListener(new TransactionsSheetListener(this, sheetView, layoutManager));
        bottomSheet.show();
    }

    /**
     * When switching is allowed, adds one overflow item labelled for the current mode. It flips
     * the full-version preference and restarts this screen with its own intent, so the carousel
     * check in ProductCallback runs again under the new setting.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if (prefs.isVersionSwitchAvailable()) {
            if (prefs.isFullVersion()) {
                MenuItem changeVersion = menu.add(this.getString(R.string.menu_return_light));
                changeVersion.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
                changeVersion.setOnMenuItemClickListener(
                        item -> {
                            prefs.setFullVersion(false);
                            Intent restartProductIntent = getIntent();
                            restartProductIntent.putExtra("animation", "");
                            startActivity(restartProductIntent);
                            finish();
                            return true;
                        });
            } else {
                MenuItem changeVersion =
                        menu.add(this.getString(R.string.menu_continue_light));
                changeVersion.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
                changeVersion.setOnMenuItemClickListener(
                        item -> {
                            prefs.setFullVersion(true);
                            Intent restartProductIntent = getIntent();
                            restartProductIntent.putExtra("animation", "");
                            startActivity(restartProductIntent);
                            finish();
                            return true;
                        });
            }
        }

        return super.onCreateOptionsMenu(menu);
    }
}
