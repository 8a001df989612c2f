/*
 * Shows the price list for one product. It resolves the product from intent extras, loads cached
 * or freshly fetched vouchers and number validators, and lets the user pick a provider from a
 * dropdown or have one picked by matching the typed phone number against validator regexes.
 * Picking a provider sorts the shared providers list and fills the grid adapter with that
 * provider's items. Item taps go through ProductListener, and a ready checkout comes back through
 * ProductActionListener, which parks the sheet and parameters here and starts the location
 * permission, GPS and submit chain. Barcode scanning, a date picker and contact picking fill the
 * customer id and phone fields.
 */
package com.w38s;

import app.ui.adapters.OrderAdapter;

import app.dialog.CheckoutSheet;
import app.dialog.ErrorDialogs;
import app.dialog.TermsDialog;
import app.dialog.ThemedAlertBuilder;
import app.dialog.WebViewDialog;

import app.loading.LoadingDialog;

import app.config.CatalogEntry;
import app.config.AppSession;
import app.config.PpobProduct;

import app.navigation.HttpRequester;
import app.navigation.ToastHelper;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the scanner's ResultHandler so a scanner view can hand decoded codes to handleResult.
 */
public class OrderActivity extends ContactPickerActivity implements ZXingScannerView.ResultHandler {

    /**
     * Grid adapter for the selected provider's items; it is created in the delayed setup, so code
     * that can run earlier must check it for null, as the search watcher does.
     */
    OrderAdapter productAdapter;
    CatalogEntry product;
    /**
     * Selected provider id; 0 means none is selected, and applyProvider ignores 0.
     */
    int providerId = 0;
    TextInputEditText phoneInput, customerIdInput;
    /**
     * providerLocked is true when the intent fixes the provider, which disables the dropdown and
     * stops phone-based matching; isBarcodeField and isDateField come from the product caption and
     * are also read by the checkout listeners.
     */
    boolean providerLocked = false, isBarcodeField, isDateField;
    /**
     * Built from the provider_ids extra as raw key to label strings in insertion order and passed
     * to the voucher filter; null when the extra is absent.
     */
    LinkedHashMap providerIds;
    /**
     * Filtered voucher items for this product; applyProvider sorts this list in place, so later
     * dropdown lists follow the last sort order.
     */
    ArrayList<PpobProduct> providers;
    /**
     * Each entry carries a regex and a providers id array, both read by matchProvider.
     */
    JSONArray validators;
    TextInputLayout phoneLayout, customerIdLayout;
    /**
     * Provider id as a string mapped to its label, filled by showSuggestions; matchProvider only
     * counts providers present here.
     */
    HashMap providerNames;
    /**
     * Last phone number that matched a validator; numbers that extend it skip re-matching.
     */
    String matchedNumber;
    AutoCompleteTextView providerDropdown;
    SuggestionAdapter suggestionAdapter;
    LinearLayout suggestionsLayout;
    ImageButton clearButton;
    TextInputEditText searchInput;
    TextWatcher searchWatcher;
    /**
     * Debounce timer owned by SearchWatcher; replaced on each edit and cancelled on the next one.
     */
    Timer searchTimer;
    TabLayout tabLayout;
    TextView titleView;
    RecyclerView recyclerView;
    GridLayoutManager gridLayoutManager;
    ZXingScannerView scannerView;
    BottomSheetDialog bottomSheet;
    /**
     * Field that receives the next scan result; it is set just before the camera permission check.
     */
    EditText targetField;
    ActivityResultLauncher<Intent> locationSettingsLauncher;
    CheckoutSheet orderDialog;
    /**
     * Checkout parameters and sheet stored by ProductActionListener until the location checks
     * decide whether to submit or dismiss the order.
     */
    Map pendingParams;
    ActivityResultLauncher<String[]> permissionLauncher3;
    AppSession.MessageTexts cameraMessages; // permission messages
    AppSession.PermissionState permissionMessages; // permission messages

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The back callback is registered before the product checks below, so their early exits
        // already finish with the slide-out animation.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                overridePendingTransition(R.anim.no_anim, R.anim.activity_slide_out);
                finish();
            }
        });

        // Takes the product id from product_id, then key, then id, using the first one present.
        String productId = null;
        if (getIntent().getStringExtra("product_id") != null) {
            productId = getIntent().getStringExtra("product_id");

        } else if (getIntent().getStringExtra("key") != null) {
            productId = getIntent().getStringExtra("key");

        } else if (getIntent().getStringExtra("id") != null) {
            productId = getIntent().getStringExtra("id");
        }

        // Without a resolvable product nothing else can be built, so the activity closes through
        // the back callback and onCreate returns before setContentView.
        if (productId == null) {
            getOnBackPressedDispatcher().onBackPressed();
            return;
        }

        product = prefs.getProductById(productId);

        if (product == null) {
            getOnBackPressedDispatcher().onBackPressed();
            return;
        }

        setFormatNumbers(product.isExpanded());

        permissionMessages = prefs.getPermissionChecker().getLocationPermission();
        cameraMessages = prefs.getPermissionChecker().getCameraPermission();

        // Fires when the user returns from location settings; the pendingAction check limits the
        // GPS re-check to returns started from the GPS dialog.
        locationSettingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (pendingAction == actionGps) {
                checkGpsEnabled();
            }
        });

        // Only the fine location entry is looked at: a grant moves on to the GPS check, and a
        // denial either explains with a link-enabled message or applies the mandatory rule
        // directly.
        permissionLauncher3 = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), permissions -> {
            for (Map.Entry<String, Boolean> entry : permissions.entrySet()) {
                if (entry.getKey().equals(Manifest.permission.ACCESS_FINE_LOCATION)) {

                    if (entry.getValue()) {
                        checkGpsEnabled();

                    } else {
                        String message = permissionMessages.getDeniedMessage();

                        // An empty denied message skips the dialog and goes straight to the
                        // mandatory rule in the branch below.
                        if (!message.isEmpty()) {
                            View v = View.inflate(context, R.layout.message_dialog_link, null);
                            TextView messageView = v.findViewById(R.id.message_tv);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                messageView.setText(Html.fromHtml((String) message, Html.FROM_HTML_MODE_LEGACY));
                            } else {
                                messageView.setText(Html.fromHtml((String) message));
                            }
                            messageView.setOnTouchListener(createLinkTouchListener(messageView));

                            new ThemedAlertBuilder(context)
                                    .setCancelable(false)
                                    .setTitle(R.string.permission_title)
                                    .setView(v)
                                    .setNegativeButton(R.string.no, (dialog, which) -> {
                                        if (orderDialog != null) {
                                            // When location is mandatory the checkout is
                                            // abandoned; otherwise the order is submitted without
                                            // location.
                                            if (permissionMessages.getRule().isMandatory()) {
                                                orderDialog.dismissSheet();
                                                orderDialog = null;
                                            } else {
                                                orderDialog.submitRequest(pendingParams);
                                            }
                                        }
                                    })
                                    .setPositiveButton(R.string.settings, (dialog, whichButton) -> {
                                        // Opens this app's system details page so the user can
                                        // grant the permission by hand; the pending checkout is
                                        // dropped because no result comes back from that page.
                                        Intent settingsIntent = new Intent();
                                        settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        settingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        settingsIntent.setData(Uri.parse("package:" + context.getPackageName()));
                                        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                        context.startActivity(settingsIntent);

                                        if (orderDialog != null) {
                                            orderDialog.dismissSheet();
                                            orderDialog = null;
                                        }
                                    })
                                    .show();

                        } else {
                            if (orderDialog != null) {
                                if (permissionMessages.getRule().isMandatory()) {
                                    orderDialog.dismissSheet();
                                    orderDialog = null;
                                } else {
                                    orderDialog.submitRequest(pendingParams);
                                }
                            }
                        }
                    }
                }
            }
        });

        // A nonzero provider_id locks the provider; the provider_ids list is parsed only
        // otherwise.
        if (getIntent().getIntExtra("provider_id", 0) != 0) {
            providerLocked = true;
            providerId = getIntent().getIntExtra("provider_id", 0);

        } else {
            if (getIntent().hasExtra("provider_ids")) {
                String ids = getIntent().getStringExtra("provider_ids");
                Objects.requireNonNull(ids);
                // Each ';' separated pair becomes key and label, for example "12|A|B;15" gives
                // {"12":"A|B", "15":""}.
                String[] pairs = ids.split(";");
                providerIds = new LinkedHashMap();
                for (String pair : pairs) {
                    String[] parts = pair.split("\\|", 2); // hanya split di | pertama
                    providerIds.put(parts[0], parts.length > 1 ? parts[1] : "");
                }
            }
        }

        overridePendingTransition(R.anim.activity_slide_in, R.anim.activity_stay);
        setContentView(R.layout.vp_order_product);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        }
        toolbar.setTitle(product.getTitle());

        // INIT providerNames AND ADAPTER
        providerNames = new HashMap();
        suggestionAdapter = new SuggestionAdapter();
        // Reads whatever vouchers and validators are cached; loadProviders fetches fresh ones when
        // either is empty.
        providers = prefs.getFilteredVouchers(product.getId(), providerIds);
        validators = prefs.getValidators();

        customerIdInput = findViewById(R.id.customer_id_input_et);
        customerIdLayout = (TextInputLayout) customerIdInput.getParent().getParent();

        phoneInput = findViewById(R.id.phone_input_et);
        phoneLayout = (TextInputLayout) phoneInput.getParent().getParent();

        providerDropdown = findViewById(R.id.provider_dropdown_menu);
        suggestionsLayout = findViewById(R.id.suggestions_layout);
        clearButton = findViewById(R.id.clear_button);
        tabLayout = findViewById(R.id.product_prefix_tablayout);

        clearButton.setVisibility(View.GONE);

        // Filters the visible product list as the user types in the search field; it is attached
        // only while search is open, see setupButtons and clearSearch.
        searchWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (productAdapter != null) {
                    productAdapter.getFilter().filter(s.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        };

        // Setup runs 200 ms later. setupRecyclerView comes first because setupFields may call
        // matchProvider, which uses productAdapter; cached suggestions are shown before the
        // network check so the dropdown is usable at once.
        new Handler().postDelayed(() -> {
            setupRecyclerView();
            setupFields();
            setupButtons();

            if (!providers.isEmpty()) {
                showSuggestions(false);
            }

            loadProviders(false);
        }, 200);

        // Set up refresh listener
        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // A pull always forces a fetch; the spinner stops at once because loadProviders shows its
        // own loading dialog.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            loadProviders(true);
            swipeRefreshLayout.setRefreshing(false);
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The refresh action is added only for three fixed hosts; on the others refreshing is done
        // by pulling down.
        if (prefs.getHost2().equals("shop-one.example") || prefs.getHost2().equals("shop-two.example") || prefs.getHost2().equals("shop-three.example")) {
            MenuItem item = menu.add(R.string.refresh);
            item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_refresh_white_24dp);
            item.setOnMenuItemClickListener(menuItem -> {
                loadProviders(true);
                return false;
            });
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // scannerView is non-null only while a scanner sheet exists, so the camera is released
        // when the activity leaves the foreground and restarted in onResume.
        if (scannerView != null) {
            scannerView.stopCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 101 is the request code passed by checkCameraPermission.
        if (requestCode == 101) {
            // An empty grant array is treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showScannerSheet();

            } else {
                // A denial with an empty message shows nothing and leaves the scanner closed.
                String message = cameraMessages.getDeniedMessage();

                if (!message.isEmpty()) {
                    View v = View.inflate(context, R.layout.message_dialog_link, null);
                    TextView messageView = v.findViewById(R.id.message_tv);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        messageView.setText(Html.fromHtml((String) message, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        messageView.setText(Html.fromHtml((String) message));
                    }
                    messageView.setOnTouchListener(createLinkTouchListener(messageView));

                    new ThemedAlertBuilder(context)
                            .setCancelable(false)
                            .setTitle(R.string.permission_title)
                            .setView(v)
                            .setNegativeButton(R.string.no, (dialogInterface, i) -> {
                            })
                            .setPositiveButton(R.string.settings, (dialogInterface, i) -> {
                                Intent settingsIntent = new Intent();
                                settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                settingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                settingsIntent.setData(Uri.parse("package:" + context.getPackageName()));
                                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                context.startActivity(settingsIntent);
                            })
                            .show();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (scannerView != null) {
            scannerView.setResultHandler(this);
            scannerView.startCamera();
        }
    }

    /**
     * pendingAction records which launcher was started last so the settings result callback can
     * tell a return from GPS settings apart.
     */
    int pendingAction = 0;
    final int actionGps = 1;
    final int actionPermission = 2;

    /**
     * Starts the pre-submit chain for the stored checkout: with the feature off the order is
     * submitted at once, a missing permission is asked for through a rationale dialog, and a
     * granted permission moves on to checkGpsEnabled.
     */
    void checkLocationPermission() {
        if (permissionMessages.getRule().isEnabled()) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                String message = permissionMessages.getRationaleMessage();
                View v = View.inflate(context, R.layout.message_dialog_link, null);
                TextView messageView = v.findViewById(R.id.message_tv);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    messageView.setText(Html.fromHtml((String) message, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    messageView.setText(Html.fromHtml((String) message));
                }
                messageView.setOnTouchListener(createLinkTouchListener(messageView));

                new ThemedAlertBuilder(context)
                        .setCancelable(false)
                        .setTitle(R.string.permission_title)
                        .setView(v)
                        .setNegativeButton(R.string.no, (dialog, which) -> {
                            if (orderDialog != null) {
                                if (permissionMessages.getRule().isMandatory()) {
                                    orderDialog.dismissSheet();
                                    orderDialog = null;
                                } else {
                                    orderDialog.submitRequest(pendingParams);
                                }
                            }
                        })
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                            // Launches the system request; its result arrives in
                            // permissionLauncher3.
                            pendingAction = actionPermission;
                            permissionLauncher3.launch(new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
                        })
                        .show();

            } else {
                checkGpsEnabled();
            }

        } else {
            if (orderDialog != null) {
                orderDialog.submitRequest(pendingParams);
            }
        }
    }


    void checkCameraPermission() {
        // Below API 23 permissions are granted at install, so the scanner opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            String message = cameraMessages.getRationaleMessage();
            View v = View.inflate(context, R.layout.message_dialog_link, null);
            TextView messageView = v.findViewById(R.id.message_tv);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                messageView.setText(Html.fromHtml((String) message, Html.FROM_HTML_MODE_LEGACY));
            } else {
                messageView.setText(Html.fromHtml((String) message));
            }
            messageView.setOnTouchListener(createLinkTouchListener(messageView));

            new ThemedAlertBuilder(context)
                    .setCancelable(false)
                    .setTitle(R.string.permission_title)
                    .setView(v)
                    .setNegativeButton(R.string.no, (dialogInterface, i) -> {
                        // The negative button reads the mandatory flag of the location rule in
                        // permissionMessages and exits the app when it is set.
                        if (permissionMessages.getRule().isMandatory()) {
                            ExitActivity.exitApp(context);
                        }
                    })
                    .setPositiveButton(R.string.ok, (dialogInterface, i) -> requestPermissions(new String[]{Manifest.permission.CAMERA}, 101))
                    .show();

        } else {
            showScannerSheet();
        }
    }

    /**
     * Configures the customer id and phone fields from the product's flags, applies prefilled
     * extras, and attaches the phone debounce watcher.
     */
    private void setupFields() {

        if (product.getCaption() != null) {

            customerIdLayout.setHint(product.getCaption());
            customerIdLayout.setVisibility(View.VISIBLE);

            // The caption picks the end icon, case-insensitively: one containing "barcode" or
            // "qrcode" opens the scanner, one containing "tanggal" opens the date picker, and any
            // other opens the contact picker.
            if (product.getCaption().toLowerCase().contains("barcode") || product.getCaption().toLowerCase().contains("qrcode")) {
                isBarcodeField = true;
                customerIdLayout.setEndIconDrawable(R.drawable.ic_barcode_24dp);
                customerIdLayout.setEndIconOnClickListener(v -> {
                    targetField = customerIdInput;
                    checkCameraPermission();
                });

            } else {
                if (product.getCaption().toLowerCase().contains("tanggal")) {
                    isDateField = true;
                    customerIdLayout.setEndIconDrawable(R.drawable.ic_calendar);
                    customerIdLayout.setEndIconOnClickListener(v -> showDatePicker(customerIdInput));
                } else {
                    customerIdLayout.setEndIconOnClickListener(v ->
                            openPickerFor(customerIdInput, (value, label, detail) ->
                                    setTextKeepCursor(customerIdInput, value)));
                }
            }
        }

        TextInputLayout vlayout = (TextInputLayout) providerDropdown.getParent().getParent();
        // The dropdown's hint comes from the product's url field.
        vlayout.setHint(product.getUrl());

        // A locked provider disables the dropdown so the user cannot switch providers.
        if (providerLocked && providerId != 0) vlayout.setEnabled(false);

        ((TextView) findViewById(R.id.product_subtitle_tv)).setText(product.getSubtitle());
        titleView = findViewById(R.id.product_subtitle_tv);
        titleView.setText(product.getSubtitle());

        // The phone field is shown only for products whose isBold flag is set.
        phoneLayout.setVisibility(product.isBold() ? View.VISIBLE : View.GONE);

        phoneLayout.setEndIconOnClickListener(v ->
                openPickerFor(phoneInput, (value, label, detail) ->
                        setTextKeepCursor(phoneInput, value)));

        if (getIntent().getStringExtra("phone") != null) {
            phoneInput.setText(getIntent().getStringExtra("phone"));
            // A prefilled phone triggers one immediate match unless the provider is locked.
            if (!providerLocked) matchProvider(normalizePhone(getIntent().getStringExtra("phone")));
        }

        if (getIntent().getStringExtra("customer_id") != null) {
            customerIdInput.setText(getIntent().getStringExtra("customer_id"));
        }

        // The watcher is added after the prefill so setting the extra's text does not also
        // schedule a delayed match.
        phoneInput.addTextChangedListener(new SearchWatcher(this));
    }


    private void setupRecyclerView() {
        recyclerView = findViewById(R.id.recycler_view);
        // The layout manager is built from the stored image preference; the display button
        // rebuilds it the same way.
        gridLayoutManager = prefs.createGridLayoutManager(prefs.shouldShowProductImage());
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        productAdapter = new OrderAdapter(this);
        productAdapter.setClickListener(new ProductListener(this));
        recyclerView.setAdapter(productAdapter);
    }


    private void setupButtons() {
        searchInput = findViewById(R.id.search_input_et);
        TextInputLayout searchLayout = (TextInputLayout) searchInput.getParent().getParent();
        // Opening search hides the suggestions and subtitle, shows the search field with the
        // keyboard, and attaches searchWatcher; the end icon closes search and reloads the
        // selected provider's list.
        clearButton.setOnClickListener(v -> {
            clearButton.setVisibility(View.GONE);
            suggestionsLayout.setVisibility(View.GONE);
            searchLayout.setVisibility(View.VISIBLE);

            searchInput.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(searchInput, 1);
            }

            titleView.setVisibility(View.GONE);
            searchInput.addTextChangedListener(searchWatcher);
            searchLayout.setEndIconOnClickListener(icon -> {
                clearSearch();
                selectProvider(providerId);
            });
        });

        // Toggling flips the stored preference, then rebuilds the layout manager and tells the
        // adapter whether to show images.
        if (prefs.shouldShowProductImageButton()) {
            findViewById(R.id.display_button).setOnClickListener(v -> {

                if (prefs.shouldShowProductImage()) {
                    prefs.setShowProductImage(false);

                    ToastHelper.make(context, getString(R.string.display_list_message), 0, ToastHelper.DEFAULT).show();
                } else {
                    prefs.setShowProductImage(true);

                    ToastHelper.make(context, getString(R.string.display_grid_message), 0, ToastHelper.DEFAULT).show();
                }

                gridLayoutManager = prefs.createGridLayoutManager(prefs.shouldShowProductImage());
                recyclerView.setLayoutManager(gridLayoutManager);
                productAdapter.setShowImages(prefs.shouldShowProductImage());
            });
        } else {
            findViewById(R.id.display_button).setVisibility(View.GONE);
        }

        // Toggling sort re-applies the current provider so its list is re-sorted: by price when
        // on, by name when off.
        findViewById(R.id.sort_button).setOnClickListener(v -> {

            if (prefs.isSortEnabled()) {
                prefs.setSort(false);
                ToastHelper.make(context, getString(R.string.sort_off_message), 0, ToastHelper.DEFAULT).show();
            } else {
                prefs.setSort(true);
                ToastHelper.make(context, getString(R.string.sort_on_message), 0, ToastHelper.DEFAULT).show();
            }

            selectProvider(providerId);
        });
    }

    /**
     * Only the GPS provider is checked. When it is off a dialog offers the location settings; when
     * it is on, a loading dialog owned by this activity is shown and the stored order is submitted
     * once that dialog is dismissed. Without a LocationManager the order is submitted unchecked.
     */
    private void checkGpsEnabled() {
        boolean locationProviderEnabled;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (lm != null) {
            locationProviderEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

            if (!locationProviderEnabled) {
                String message = permissionMessages.getGpsMessage();
                View v = View.inflate(context, R.layout.message_dialog_link, null);
                TextView messageView = v.findViewById(R.id.message_tv);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    messageView.setText(Html.fromHtml((String) message, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    messageView.setText(Html.fromHtml((String) message));
                }
                messageView.setOnTouchListener(createLinkTouchListener(messageView));

                new ThemedAlertBuilder(context)
                        .setCancelable(false)
                        .setTitle(R.string.location_settings_title)
                        .setView(v)
                        .setNegativeButton(R.string.no, (dialog, which) -> {
                            if (orderDialog != null) {
                                if (permissionMessages.getRule().isMandatory()) {
                                    orderDialog.dismissSheet();
                                    orderDialog = null;
                                } else {
                                    orderDialog.submitRequest(pendingParams);
                                }
                            }
                        })
                        .setPositiveButton(R.string.activate, (dialog, which) -> {
                            // pendingAction is set before launching so the result callback
                            // re-enters this method after the user returns.
                            pendingAction = actionGps;
                            locationSettingsLauncher.launch(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        })
                        .show();

            } else {
                LoadingDialog loader = new LoadingDialog.LoadingDialogBuilder(context).setOwner(this, true).build();

                loader.setOnDismissListener(dialog -> {
                    if (orderDialog != null) {
                        orderDialog.submitRequest(pendingParams);
                    }
                });
                loader.show();
            }

        } else {
            if (orderDialog != null) {
                orderDialog.submitRequest(pendingParams);
            }
        }
    }


    private void clearSearch() {
        // The watcher is removed before the text is cleared so emptying the field does not run the
        // adapter filter.
        searchInput.removeTextChangedListener(searchWatcher);
        titleView.setVisibility(View.VISIBLE);
        clearButton.setVisibility(View.GONE);
        ((TextInputLayout) searchInput.getParent().getParent()).setVisibility(View.GONE);
        searchInput.setText("");
        suggestionsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Fetches balance, validators and this product's vouchers in one request. Without hasClick the
     * fetch is skipped when both cached lists are non-empty.
     */
    private void loadProviders(boolean hasClick) {
        // Check if data was loaded completely
        if (hasClick || providers.isEmpty() || validators.length() == 0) {

            LoadingDialog dialog = new LoadingDialog.LoadingDialogBuilder(context)
                    .setMessage(getString(R.string.message_loading))
                    .setCancelable(false).build();
            dialog.show();

            // Fetch latest data
            Map requestMap = prefs.buildRequestParams();
            requestMap.put("requests[0]", "balance");
            requestMap.put("requests[2]", "validators");
            requestMap.put("requests[vouchers][product]", product.getId());

            HttpRequester client = new HttpRequester(this);
            client.request(prefs.buildApiUrl("get"), requestMap, new HttpRequester.ResponseCallback() {
                @Override
                public void onSuccess(String json) {
                    dialog.dismiss();

                    try {
                        JSONObject response = new JSONObject(json);
                        // A false success flag shows the server message; a missing validators or
                        // vouchers key leaves that part of the state as it was.
                        if (response.getBoolean("success")) {

                            if (response.has("validators")) {
                                JSONObject validatorsObject = response.getJSONObject("validators");
                                // Save validators
                                validators = validatorsObject.getJSONArray("results");
                                prefs.setValidators(validators);
                            }
                            if (response.has("vouchers")) {
                                JSONObject vouchersObject = response.getJSONObject("vouchers");
                                prefs.setVouchers(product.getId(), vouchersObject.getJSONArray("results"));
                                // After the cache is replaced, the lock is re-read from the
                                // intent, and providerNames and matchedNumber are reset so the
                                // dropdown is rebuilt and the next typed number is matched afresh.
                                providers = prefs.getFilteredVouchers(product.getId(), providerIds);
                                // Check if providerId exists
                                if (getIntent().getIntExtra("provider_id", 0) != 0) {
                                    providerLocked = true;
                                    providerId = getIntent().getIntExtra("provider_id", 0);
                                }
                                providerNames = new HashMap<>();
                                matchedNumber = null;
                                providerDropdown.setAdapter(null);
                                providerDropdown.setText("");
                                if (productAdapter != null) {
                                    productAdapter.clearItems();
                                }
                                // hasClick is passed on so re-selecting the same provider after a
                                // manual refresh still reloads its list.
                                showSuggestions(hasClick);
                            }
                        } else {
                            ErrorDialogs.showErrorDialog(context, response.getString("message"), false);
                        }
                    } catch (JSONException e) {
                        // The exception's message is shown to the user as the error text.
                        String message = e.getMessage();
                        Objects.requireNonNull(message);
                        ErrorDialogs.showErrorDialog(context, message, false);
                    }
                }

                @Override
                public void onError(String error) {
                    dialog.dismiss();

                    ErrorDialogs.showErrorDialog(context, error, false);
                }
            });
        }
    }

    /**
     * Match provider based on phone number prefix
     */
    void matchProvider(String phoneNumber) {
        // Skip the check while the typed phone number still starts with the last matched number
        if (matchedNumber == null || !phoneNumber.startsWith(matchedNumber)) {
            // For example, after "0812" has matched, typing "08123" skips this block, while
            // deleting back to "081" runs it again because "081" does not start with "0812".
            try {
                int firstMatchedProviderId = 0;
                ArrayList<String> providerIds = new ArrayList<>();
                // Loop through validators data to get data of phone number beginning
                for (int i = 0; i < validators.length(); i++) {
                    // find() succeeds on a match anywhere in the number unless the regex itself
                    // anchors it.
                    JSONObject validator = validators.getJSONObject(i);
                    // Match the typed phone number beginning
                    Matcher matcher = Pattern.compile(validator.getString("regex")).matcher(phoneNumber);
                    // If its matched
                    if (matcher.find()) {
                        // Set matchedNumber as typed phone number
                        matchedNumber = phoneNumber;
                        JSONArray providers = validator.getJSONArray("providers");
                        // Loop through available providers on the validator data
                        for (int k = 0; k < providers.length(); k++) {
                            // Add the provider to providerIds array
                            String providerId = String.valueOf(providers.getInt(k));
                            // Only add a provider that have price list
                            if (providerNames.containsKey(providerId)) {
                                // Ids from all matching validators are merged without duplicates;
                                // the first kept id wins the auto-selection, so validator order
                                // sets the priority.
                                if (!providerIds.contains(providerId)) providerIds.add(providerId);
                                // Set the first matched provider, so user don't have to select the provider manually on the dropdown
                                if (firstMatchedProviderId == 0)
                                    firstMatchedProviderId = providers.getInt(k);
                            }
                        }
                    }
                }
                // If any provider matched, automatically set the provider and sort the products prices
                if (firstMatchedProviderId != 0) {
                    // Only on one specific host is the dropdown narrowed to the matched providers;
                    // elsewhere it keeps the full list.
                    if (prefs.getHost2().equals("shop-four.example")) populateSuggestions(providerIds);
                    providerId = firstMatchedProviderId;
                    providerDropdown.setText((CharSequence) providerNames.get(String.valueOf(firstMatchedProviderId)));
                    selectProvider(firstMatchedProviderId);
                    tabLayout.setVisibility(View.GONE);
                } else {
                    // Reset
                    matchedNumber = null;
                    if (prefs.getHost2().equals("shop-four.example")) showSuggestions(false);
                    providerDropdown.setText("");
                    // With no match the product list is emptied, even if a provider had been
                    // chosen by hand.
                    productAdapter.clearItems();
                    tabLayout.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
            }
        }
    }

    /**
     * A new scanner view is created for each sheet; the peek height is set to the screen height so
     * the sheet opens fully, and the camera starts only once the sheet is shown.
     */
    private void showScannerSheet() {
        View scannerLayout = View.inflate(context, R.layout.bottom_sheet_barcode_scanner, null);
        ViewGroup contentFrame = (ViewGroup) scannerLayout.findViewById(R.id.content_frame);
        scannerView = new ZXingScannerView(this);
        contentFrame.addView(scannerView);
        bottomSheet = new BottomSheetDialog(context);
        bottomSheet.setContentView(scannerLayout);

        bottomSheet.setOnShowListener(dialog -> {
            FrameLayout bottomSheet_ = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);

            if (bottomSheet_ != null) {
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                BottomSheetBehavior.from(bottomSheet_).setPeekHeight(metrics.heightPixels);
                scannerView.setResultHandler(OrderActivity.this);
                scannerView.startCamera();
            }
        });
        // Dismissal stops the camera and nulls scannerView, which keeps onPause and onResume from
        // touching a closed scanner.
        bottomSheet.setOnDismissListener(dialog -> {
            if (scannerView != null) {
                scannerView.stopCamera();
                scannerView = null;
            }
        });
        bottomSheet.show();
    }

    /**
     * Writes the decoded text into the field chosen before scanning, then dismisses the sheet,
     * whose dismiss listener stops the camera.
     */
    @Override
    public void handleResult(Result rawResult) {
        // Set scanned result to input field
        targetField.setText(rawResult.getText());
        if (bottomSheet != null) {
            bottomSheet.dismiss();
        }
    }

    /**
     * Narrows the dropdown to the given provider ids, one entry per id, in the current order of
     * providers.
     */
    private void populateSuggestions(List providerIds) {
        suggestionAdapter = new SuggestionAdapter();
        providerDropdown.setAdapter(suggestionAdapter);
        List providedIds = new ArrayList();
        for (int i = 0; i < providers.size(); i++) {
            String providerId = String.valueOf((providers.get(i)).getProviderId());
            if (providerIds.contains(providerId) && !providedIds.contains(providerId)) {
                providedIds.add(providerId);
                SuggestionItem item = new SuggestionItem();
                item.setId((providers.get(i)).getProviderId());
                item.setName((providers.get(i)).getLabel());
                item.setSelected(false);
                suggestionAdapter.addItem(item);
            }
        }
        // Picking the provider that is already selected is ignored here.
        providerDropdown.setOnItemClickListener((parent, view, position, id) -> {
            int selectedId = (int) suggestionAdapter.getItemId(position);
            if (providerId != selectedId) {
                providerId = selectedId;
                selectProvider(selectedId);
            }
        });
    }

    /**
     * Turns taps on links in a permission message into actions: "tos" opens the terms dialog,
     * "privacy-policy" opens a web view dialog, and any other URL goes to prefs.handleUrl.
     * Returning true when no link is under the touch consumes the event.
     */
    private View.OnTouchListener createLinkTouchListener(TextView messageView) {
        return (v, event) -> {
            Spanned spans = (Spanned) messageView.getText();
            int offset = prefs.getOffsetForPoint(messageView, event.getX(), event.getY());
            URLSpan[] links = spans.getSpans(offset, offset, URLSpan.class);

            if (links.length > 0) {
                if (links[0].getURL().equals("tos")) {
                    new TermsDialog(OrderActivity.this, true).setListener(new TermsDialog.Listener() {
                        @Override
                        public void onDecline() {
                            // Declining either document exits the app only when the location rule
                            // is mandatory.
                            if (permissionMessages.getRule().isMandatory()) {
                                ExitActivity.exitApp(context);
                            }
                        }

                        @Override
                        public void onAccept() {
                        }
                    }).show();

                } else if (links[0].getURL().equals("privacy-policy")) {
                    new WebViewDialog(OrderActivity.this, true).setListener(new WebViewDialog.WebDialogListener() {
                        @Override
                        public void onDecline() {
                            if (permissionMessages.getRule().isMandatory()) {
                                ExitActivity.exitApp(context);
                            }
                        }

                        @Override
                        public void onAccept() {
                        }
                    }).show();

                } else {
                    prefs.handleUrl(links[0].getURL());
                }
                return false;
            }
            return true;
        };
    }

    /**
     * Builds one dropdown entry per distinct provider id, in providers order. providerNames
     * doubles as the duplicate check and is not cleared here, so ids left from an earlier call add
     * no entry; loadProviders resets it before calling.
     */
    private void showSuggestions(boolean hasClick) {
        suggestionAdapter = new SuggestionAdapter();
        providerDropdown.setAdapter(suggestionAdapter);
        for (int i = 0; i < providers.size(); i++) {
            String providerId = String.valueOf((providers.get(i)).getProviderId());
            if (!providerNames.containsKey(providerId)) {
                providerNames.put(providerId, (providers.get(i)).getLabel());
                SuggestionItem item = new SuggestionItem();
                item.setId((providers.get(i)).getProviderId());
                item.setName((providers.get(i)).getLabel());
                item.setSelected(false);
                suggestionAdapter.addItem(item);
            }
        }
        providerDropdown.setOnItemClickListener((parent, view, position, id) -> {
            int selectedId = (int) suggestionAdapter.getItemId(position);
            // With hasClick, picking the current provider again still reloads its list.
            if (hasClick || providerId != selectedId) {
                providerId = selectedId;
                selectProvider(selectedId);
            }
        });
        // A locked provider is shown and applied at once, but only if it has vouchers.
        if (providerLocked && providerNames.containsKey(String.valueOf(providerId))) {
            providerDropdown.setText((CharSequence) providerNames.get(String.valueOf(providerId)));
            selectProvider(providerId);
        }
    }

    /**
     * Writes the picked date as dd/MM/yyyy into the target field and closes the dialog on the
     * first change.
     */
    void showDatePicker(EditText targetField) {
        CalendarView calendar = new CalendarView(context);
        Dialog dialog = new ThemedAlertBuilder(context)
                .setView(calendar)
                .create();
        dialog.setOnShowListener(dialogInterface -> {
            calendar.setOnDateChangeListener((calendarView, year, month, dayOfMonth) -> {
                String day = String.valueOf(dayOfMonth);
                // CalendarView months are zero-based, hence the +1; single digits are zero-padded,
                // so day 5 and month index 2 become "05" and "03".
                String month_ = String.valueOf(month + 1);
                String year_ = String.valueOf(year);
                if ((day.length()) == 1) {
                    day = ("0" + day);
                }
                if ((month_.length()) == 1) {
                    month_ = ("0" + month_);
                }
                targetField.setText((day + ("/" + (month_ + ("/" + year_)))));
                dialog.dismiss();
            });
        });
        dialog.show();
    }

    /**
     * Used for user-driven selections; it passes clearSearch true, so a nonzero id also closes any
     * open search.
     */
    private void selectProvider(int providerId) {
        applyProvider(providerId, true);
    }

    /**
     * Sorts the whole shared providers list in place, then copies only the chosen provider's items
     * into the adapter; id 0 does nothing.
     */
    private void applyProvider(int providerId, boolean clearSearch) {
        if (providerId != 0) {
            if (prefs.isSortEnabled()) {
                // Ascending by price when sort is enabled, otherwise by name.
                Collections.sort(providers, (o1, o2) -> o1.getPrice() - o2.getPrice());
            } else {
                Collections.sort(providers, (o1, o2) -> o1.getName().compareTo(o2.getName()));
            }
            if (clearSearch) clearSearch();
            providerDropdown.setAdapter(suggestionAdapter);
            productAdapter.clearItems();

            for (int i = 0; i < providers.size(); i++) {
                if ((providers.get(i)).getProviderId() == providerId) {
                    productAdapter.addItem(providers.get(i));
                }
            }
            // The suggestions row is adjusted only while the clear button is showing; it is hidden
            // when the provider has no items.
            if (clearButton.getVisibility() == View.VISIBLE) {
                if (productAdapter.getItemCount() > 0) {
                    suggestionsLayout.setVisibility(View.VISIBLE);
                } else {
                    suggestionsLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Keeps its own item list and overrides getCount and getItem over it; getItem returns the
     * label the dropdown displays, and getItemId returns the provider id read by the click
     * listeners.
     */
    class SuggestionAdapter extends ArrayAdapter {
        private final ArrayList items = new ArrayList<>();

        SuggestionAdapter() {
            super(context, R.layout.dropdown_menu_popup_item, R.id.provider_name_tv);
        }

        /**
         * Each add notifies observers so an open dropdown refreshes.
         */
        private void addItem(SuggestionItem item) {
            items.add(item);
            notifyDataSetChanged();
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return ((SuggestionItem) items.get(position)).getName();
        }

        @Override
        public long getItemId(int position) {
            return ((SuggestionItem) items.get(position)).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            // Show the check mark on the first entry only
            if (position == 0) {
                view.findViewById(R.id.checkImage).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.checkImage).setVisibility(View.GONE);
            }

            return view;
        }
    }

    /**
     * One dropdown entry: id is the provider id and name its label.
     */
    private static class SuggestionItem {
        private int id;
        private String name;
        private boolean selected;

        private void setSelected(boolean selected) {
            this.selected = selected;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
