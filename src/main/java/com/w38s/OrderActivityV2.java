/*
 * Drives the order screen for one catalog product. onCreate resolves the product and optional
 * provider ids from intent extras and sets up the two input fields. It then either binds cached
 * vouchers or fetches balance, validators and vouchers first, after which bindProviders and
 * setupTabs build one tab per provider. Typing into phoneInput runs filterProviders, which matches
 * the number against each validator regex and rebuilds the tabs for the matching providers.
 * Choosing an item opens a CheckoutSheet through showItemSheet, and its SheetListener stores the
 * sheet and params here and calls checkLocationPermission, whose dialogs end in
 * sheet.submitRequest or sheet.dismissSheet; scanning, speech, contact and date input write into
 * targetField or a passed field.
 */
package com.w38s;

import app.ui.adapters.TabPagerAdapter;
import app.ui.adapters.VoucherAdapter;
import com.google.zxing.Result;
import androidx.core.content.ContextCompat;
import app.config.AppSession;
import app.config.CatalogEntry;
import app.config.PpobProduct;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import app.dialog.CheckoutSheet;
import app.dialog.ErrorDialogs;
import app.dialog.TermsDialog;
import app.dialog.ThemedAlertBuilder;
import app.dialog.WebViewDialog;
import app.ui.ProductListFragment;
import app.loading.LoadingDialog;
import app.navigation.HttpRequester;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the ZXing result handler, so a decoded scan arrives in handleResult and is
 * written into targetField.
 */
public class OrderActivityV2 extends ContactPickerActivity implements ZXingScannerView.ResultHandler {

    /**
     * True once a provider id came from the intent; bindProviders clears it again when no loaded
     * voucher belongs to providerId.
     */
    boolean hasProvider = false;
    LinearLayout tabContainer;
    /**
     * Each element is an object with a "regex" string and a "providers" array of integer ids, as
     * read by filterProviders; it starts from the appManager cache and is replaced after a
     * successful fetch.
     */
    JSONArray validators;
    TabLayout tabLayout;
    ViewPager2 viewPager;
    /**
     * Field that the next speech or scan result is written into; requestCameraScan and
     * startSpeechInput set it before starting their flow.
     */
    EditText targetField;
    TextInputLayout primaryLayout;
    TextInputLayout secondaryLayout;
    TextInputEditText primaryInput;
    TextInputEditText phoneInput;
    BottomSheetDialog bottomSheet;
    /**
     * PpobProduct items for this product, already filtered by getFilteredVouchers against
     * providerNames; it is reloaded after each successful fetch.
     */
    ArrayList providerItems;
    CatalogEntry product;
    /**
     * Maps a provider id string to the label of the first item carrying that id. It is both the
     * tab title fallback and the set of providers filterProviders may show.
     */
    HashMap providerHints = new HashMap();
    ZXingScannerView scanner;
    boolean isDateField;
    CheckoutSheet sheet;
    /**
     * Only built from the "provider_ids" extra. Its insertion order fixes the tab order, and a
     * non-empty value overrides the tab title for that key.
     */
    LinkedHashMap providerNames;
    /**
     * Permission texts for the camera, used by requestCameraScan and onRequestPermissionsResult;
     * permissionState holds the location texts and rule.
     */
    AppSession.MessageTexts deniedProvider;
    /**
     * Index of the recent entry removed while an undo snackbar is showing; -1 means there is
     * nothing to restore.
     */
    int removedIndex = -1;
    String removedProvider;
    boolean isBarcodeField;
    /**
     * The last normalized phone text that matched a validator; filterProviders skips any input
     * that still starts with it.
     */
    String lastInput;
    /**
     * Order params handed over by SheetListener.onOrderReady and passed unchanged to
     * sheet.submitRequest once the location checks finish.
     */
    Map sheetParams;
    int providerId = 0;

    /**
     * Values for pendingAction; only STEP_LOCATION and STEP_SPEECH are read, in the speechLauncher
     * result handler.
     */
    final int STEP_LOCATION = 1;
    final int STEP_PERMISSION = 2;
    final int STEP_SPEECH = 3;

    TextWatcher phoneWatcher;
    ActivityResultLauncher speechLauncher;
    // which flow the shared activity launcher was started for
    int pendingAction = 0;
    AppSession.PermissionState permissionState;
    ActivityResultLauncher permissionLauncher4;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every exit goes through this callback, including the early returns in onCreate, so the
        // screen always closes with the slide-down animation.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed () {
                OrderActivityV2.this.overridePendingTransition(R.anim.stay, R.anim.slide_down);
                OrderActivityV2.this.finish();
            }
        });
        permissionState = appManager.getPermissionChecker().getLocationPermission();
        deniedProvider = appManager.getPermissionChecker().getCameraPermission();

        // This launcher serves both the speech recognizer and the location settings screen.
        // pendingAction tells the result which flow started it: returning from settings re-checks
        // GPS, and returning from speech fills the field.
        speechLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (pendingAction == STEP_LOCATION) {
                checkLocationEnabled();
            } else if (pendingAction == STEP_SPEECH) {
                if (result.getResultCode() == RESULT_OK) {
                    Intent data = result.getData();
                    if (targetField != null) {
                        ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                        // Only the first recognition result is used, with all whitespace removed,
                        // so "0812 345" becomes "0812345"; a non-OK result leaves the field
                        // untouched.
                        if (results != null) targetField.setText(results.get(0).replaceAll("\\s+", ""));
                    }
                }
            }
        });

        // Result of the location request started from the rationale dialog. A grant goes on to the
        // GPS check, and a denial shows the configured denied message.
        permissionLauncher4 = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), permissions -> {
            for (Map.Entry<String, Boolean> entry : permissions.entrySet()) {
                if (entry.getKey().equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (entry.getValue()) {
                        checkLocationEnabled();
                    } else {
                        String message = permissionState.getDeniedMessage();
                        if (!message.isEmpty()) {
                            View v = View.inflate(context, R.layout.dialog_tc_3, null);
                            TextView tv = v.findViewById(R.id.textViewTermsAndConditions);
                            tv.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(message));
                            tv.setOnTouchListener(createLinkTouchListener(tv));
                            // Cancel behaves as in the rationale dialog: a mandatory rule drops
                            // the pending checkout, otherwise the order is submitted without
                            // location.
                            new ThemedAlertBuilder(context).setCancelable(false).setTitle(R.string.title_permission).setView(v).setNegativeButton(R.string.button_cancel, (dialog, which) -> {
                                if (sheet != null) {
                                    if (permissionState.getRule().isMandatory()) {
                                        sheet.dismissSheet();
                                        sheet = null;
                                    } else {
                                        sheet.submitRequest(sheetParams);
                                    }
                                }
                            }).setPositiveButton(R.string.button_setting, (dialog, which) -> {
                                // Going to settings always drops the pending checkout, whatever
                                // the rule says, and then opens this app's system details page.
                                if (sheet != null) {
                                    sheet.dismissSheet();
                                    sheet = null;
                                }
                                Intent intent = new Intent();
                                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.setData(Uri.parse("package:" + context.getPackageName()));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                context.startActivity(intent);
                            }).show();
                        } else {
                            // With an empty denied message no dialog appears, and the same
                            // mandatory or optional outcome as Cancel is applied directly.
                            if (sheet != null) {
                                if (permissionState.getRule().isMandatory()) {
                                    sheet.dismissSheet();
                                    sheet = null;
                                } else {
                                    sheet.submitRequest(sheetParams);
                                }
                            }
                        }
                    }
                }
            }
        });

        overridePendingTransition(R.anim.slide_up, R.anim.no_animation);
        setContentView(R.layout.activity_order_2);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(v -> OrderActivityV2.this.getOnBackPressedDispatcher().onBackPressed());
        }

        // The product id is taken from the first non-null extra in the order "product_id", "key",
        // "id"; if none is present the screen closes at once.
        String productId = null;
        if (getIntent().getStringExtra("product_id") != null) productId = getIntent().getStringExtra("product_id");
        else if (getIntent().getStringExtra("key") != null) productId = getIntent().getStringExtra("key");
        else if (getIntent().getStringExtra("id") != null) productId = getIntent().getStringExtra("id");
        if (productId == null) {
            getOnBackPressedDispatcher().onBackPressed();
            return;
        }

        // A single "provider_id" wins over "provider_ids". The list form is entries separated by
        // ";", each an id optionally followed by "|" and a name. For example "5|A;7" gives
        // providerNames {5:"A", 7:""} with providerId 5. A non-numeric first id makes
        // Integer.parseInt throw.
        if (getIntent().getIntExtra("provider_id", 0) != 0) {
            hasProvider = true;
            providerId = getIntent().getIntExtra("provider_id", 0);
        } else if (getIntent().hasExtra("provider_ids")) {
            String ids = getIntent().getStringExtra("provider_ids");
            Objects.requireNonNull(ids);
            String[] entries = ids.split(";");
            providerNames = new LinkedHashMap();
            for (String entry : entries) {
                String[] parts = entry.split("\\|", 2);
                providerNames.put(parts[0], parts.length > 1 ? parts[1] : "");
                if (providerId == 0) {
                    hasProvider = true;
                    providerId = Integer.parseInt(parts[0]);
                }
            }
        }

        product = appManager.getProductById(productId);
        if (product == null) {
            getOnBackPressedDispatcher().onBackPressed();
            return;
        }
        // Returns early for an unknown product, before any view is bound, so everything below can
        // assume product is non-null.
        setFormatNumbers(product.isExpanded());
        providerItems = appManager.getFilteredVouchers(product.getId(), providerNames);
        validators = appManager.getValidators();

        primaryInput = findViewById(R.id.primary_input);
        phoneInput = findViewById(R.id.phone_input);

        primaryLayout = findViewById(R.id.primary_layout);
        secondaryLayout = findViewById(R.id.secondary_layout);

        tabContainer = findViewById(R.id.tab_container);
        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.view_pager);

        // Each edit of the phone field re-filters the provider tabs. The watcher detaches itself
        // while filtering, so a text change made during filtering cannot re-enter it.
        phoneWatcher = (new TextWatcher() {
            @Override
            public void beforeTextChanged (CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged (CharSequence s, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged (Editable s) {
                phoneInput.removeTextChangedListener(this);
                filterProviders(normalizePhone(s.toString()));
                phoneInput.addTextChangedListener(this);
            }
        });

        phoneInput.addTextChangedListener(phoneWatcher);

        if (product.getCaption() != null && !product.getCaption().isEmpty()) {
            primaryLayout.setHint(product.getCaption());
        }

        if (product.getSubtext() != null && !product.getSubtext().isEmpty()) {
            secondaryLayout.setHint(product.getSubtext());
        }

        // The tag picks the keyboard for primaryInput. With a null tag the layout's own input type
        // stays.
        if (product.getTag() != null) {
            switch (product.getTag()) {
                case "number" -> primaryInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                case "rp" -> {
                    primaryInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    // The watcher reformats the digits with grouping separators as the user types.
                    // In the "in"/"ID" locale 1234567 becomes "1.234.567", and the cursor is moved
                    // to the end.
                    primaryInput.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged (CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged (CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged (Editable s) {
                            // The listener is removed before setText, because setText fires
                            // afterTextChanged again and would otherwise recurse.
                            primaryInput.removeTextChangedListener(this);
                            try {
                                String originalString = s.toString().replaceAll("\\D", "");
                                // Empty input, such as after deleting every digit, or more digits
                                // than fit in a long makes parseLong throw; the catch then leaves
                                // the text as typed.
                                long longval = Long.parseLong(originalString);
                                DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(new Locale("in", "ID"));
                                formatter.applyPattern("#,##0.###");
                                String formattedString = formatter.format(longval);

                                primaryInput.setText(formattedString);
                                if (primaryInput.getText() != null )
                                    primaryInput.setSelection(primaryInput.getText().length());
                            } catch (NumberFormatException nfe) {
                                // do nothing
                            }

                            primaryInput.addTextChangedListener(this);
                        }
                    });
                }
                case "email" -> primaryInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                default -> primaryInput.setInputType(InputType.TYPE_CLASS_TEXT);
            }
        }

        // Same choice for phoneInput, except that any unlisted footer value gives a numeric
        // keyboard; a null footer keeps the layout's input type.
        if (product.getFooter() != null) {
            switch (product.getFooter()) {
                case "rp" -> {
                    phoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    phoneInput.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged (CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged (CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged (Editable s) {
                            phoneInput.removeTextChangedListener(this);
                            try {
                                String originalString = s.toString().replaceAll("\\D", "");
                                long longval = Long.parseLong(originalString);
                                DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(new Locale("in", "ID"));
                                formatter.applyPattern("#,##0.###");
                                String formattedString = formatter.format(longval);

                                phoneInput.setText(formattedString);
                                if (phoneInput.getText() != null) phoneInput.setSelection(phoneInput.getText().length());
                            } catch (NumberFormatException nfe) {
                                // do nothing
                            }

                            phoneInput.addTextChangedListener(this);
                        }
                    });
                }
                case "email" -> phoneInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                case "text" -> phoneInput.setInputType(InputType.TYPE_CLASS_TEXT);
                default -> phoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
        }

        findViewById(R.id.footer_playout).setVisibility(product.isVisible() ? View.VISIBLE : View.GONE);
        findViewById(R.id.phone_card_layout).setVisibility(product.isEnabled() ? View.VISIBLE : View.GONE);

        // A custom background colour applies only outside dark mode and only when the extra is
        // non-empty; a value Color.parseColor cannot read makes it throw.
        if (!appManager.isDarkMode() && getIntent().hasExtra("attr_background_color")) {
            Objects.requireNonNull(getIntent().getStringExtra("attr_background_color"));
            if (!getIntent().getStringExtra("attr_background_color").isEmpty()) {
                int color = Color.parseColor(getIntent().getStringExtra("attr_background_color"));
                getWindow().setStatusBarColor(color);
                toolbar.setBackgroundColor(color);
                ((LinearLayout) findViewById(R.id.content_playout)).setBackgroundColor(color);
            }
        }

        ImageView iconImage;
        // One of two icon views is shown, circular or plain, and the other is hidden; iconImage
        // refers to the visible one for the loading below.
        if (getIntent().getBooleanExtra("attr_circle_icon", false)) {
            iconImage = findViewById(R.id.icon_circle_nonzoom);
            iconImage.setVisibility(View.VISIBLE);
            findViewById(R.id.icon_nonzoom).setVisibility(View.GONE);
        } else {
            iconImage = findViewById(R.id.icon_nonzoom);
            iconImage.setVisibility(View.VISIBLE);
            findViewById(R.id.icon_circle_nonzoom).setVisibility(View.GONE);
        }

        // Icons are on unless "attr_show_icon" is false. An absent or empty "attr_icon" falls back
        // to "/assets/<product id>.png" resolved through appManager.toAbsoluteUrl.
        if (getIntent().getBooleanExtra("attr_show_icon", true)) {
            if (getIntent().hasExtra("attr_icon")) {
                Objects.requireNonNull(getIntent().getStringExtra("attr_icon"));
                if (!getIntent().getStringExtra("attr_icon").isEmpty()) {
                    Picasso.get().load(getIntent().getStringExtra("attr_icon")).placeholder(R.drawable.img_placeholder_default).into(iconImage);
                } else {
                    Picasso.get().load(appManager.toAbsoluteUrl("/assets/" + product.getId() + ".png")).placeholder(R.drawable.img_placeholder_default).into(iconImage);
                }
            } else {
                Picasso.get().load(appManager.toAbsoluteUrl("/assets/" + product.getId() + ".png")).placeholder(R.drawable.img_placeholder_default).into(iconImage);
            }
        } else {
            iconImage.setVisibility(View.GONE);
        }

        if (getIntent().hasExtra("attr_title")) {
            Objects.requireNonNull(getIntent().getStringExtra("attr_title"));
            if (!getIntent().getStringExtra("attr_title").isEmpty()) {
                ((TextView) findViewById(R.id.titleTextview)).setText(getIntent().getStringExtra("attr_title"));
            } else {
                ((TextView) findViewById(R.id.titleTextview)).setText(product.getTitle());
            }
        } else {
            ((TextView) findViewById(R.id.titleTextview)).setText(product.getTitle());
        }

        // The contact, camera and speech buttons come in pairs, the first of each pair for
        // primaryInput and the second for phoneInput.
        findViewById(R.id.button1).setOnClickListener(view -> openPicker((number, name, photo) -> setTextKeepCursor(primaryInput, number)));
        findViewById(R.id.button2).setOnClickListener(view -> openPicker((number, name, photo) -> setTextKeepCursor(phoneInput, number)));

        findViewById(R.id.button3).setOnClickListener(view -> requestCameraScan(primaryInput));
        findViewById(R.id.button33).setOnClickListener(view -> requestCameraScan(phoneInput));

        findViewById(R.id.button5).setOnClickListener(view -> startSpeechInput(primaryInput));
        findViewById(R.id.button25).setOnClickListener(view -> startSpeechInput(phoneInput));

        // Network data is fetched only when no cached vouchers exist for this product or the
        // validator cache is empty; otherwise the tabs are built from the cache right away.
        if (providerItems.isEmpty() || validators.length() <= 0) {
            fetchAccountData(false);
        } else {
            bindProviders();
        }

        LinearLayout layout = findViewById(R.id.recent_order_layout);
        ArrayList recentItems = appManager.getRecentNumbers(product.getId());
        if (recentItems != null && !recentItems.isEmpty()) {
            // The recent list title reuses the hint of the field that a recent entry fills:
            // primary when the product has a caption, secondary otherwise.
            if (product.getCaption() != null) {
                ((TextView) findViewById(R.id.recent_order_layout_title)).setText(String.format("%s Terakhir", primaryLayout.getHint()));
            } else {
                ((TextView) findViewById(R.id.recent_order_layout_title)).setText(String.format("%s Terakhir", secondaryLayout.getHint()));
            }

            RecyclerView recyclerView = findViewById(R.id.recent_order_recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(new RecentInputAdapter(this, recentItems, layout));

            tabLayout.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                if (!recentItems.isEmpty()) {
                    layout.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Builds providerHints from providerItems and decides whether the preselected provider exists.
     * It then lays out the input fields and applies the "phone" and "customer_id" prefill extras.
     * It runs from onCreate and again after every successful fetch.
     */
    private void bindProviders () {
        providerHints = new HashMap();
        boolean hasPreselected = false;
        // Only the first label seen for a provider id is kept, so items later in providerItems
        // never change a tab title.
        for (int i = 0; i < providerItems.size(); i++) {
            PpobProduct product = (PpobProduct) providerItems.get(i);
            if (product.getProviderId() == providerId) hasPreselected = true;
            String key = String.valueOf(product.getProviderId());
            if (!providerHints.containsKey(key)) {
                providerHints.put(key, product.getLabel());
            }
        }
        // With a preselected provider the tabs are fixed. They show every providerNames key in
        // order, or just providerId. The phone watcher is removed here and not re-added in this
        // method, so typing no longer re-filters.
        if (hasPreselected) {
            phoneInput.removeTextChangedListener(phoneWatcher);
            ArrayList providerOrder = new ArrayList();
            if (providerNames != null) {
                Iterator<String> keyIterator = providerNames.keySet().iterator();
                while (keyIterator.hasNext()) {
                    String key = keyIterator.next();
                    providerOrder.add(String.valueOf(key));
                }
            } else {
                providerOrder.add(String.valueOf(providerId));
            }
            setupTabs(providerOrder);
        } else {
            // No loaded voucher belongs to the requested provider, so provider preselection is
            // dropped and the tabs will come from filterProviders instead.
            hasProvider = false;
            providerId = 0;
        }
        // This local primaryLayout is the container layout and shadows the field of the same name;
        // this.primaryLayout is the TextInputLayout whose hint is set.
        LinearLayout primaryLayout = findViewById(R.id.primary_container_layout);
        LinearLayout phoneOnlyLayout = findViewById(R.id.phone_only_layout);
        if (product.getCaption() != null) {
            this.primaryLayout.setHint(product.getCaption());
            primaryLayout.setVisibility(View.VISIBLE);
            // The caption text chooses the end icon later used by showItemSheet and
            // SheetListener.onNameIconClick. A caption containing "barcode" or "qrcode" marks a
            // scan field, which takes precedence over one containing "tanggal", which marks a date
            // field.
            if (product.getCaption().toLowerCase().contains("barcode") || product.getCaption().toLowerCase().contains("qrcode")) {
                isBarcodeField = true;
            } else if (product.getCaption().toLowerCase().contains("tanggal")) {
                isDateField = true;
            }
            if (!hasProvider) primaryInput.requestFocus();
        }
        // For a product that is not bold, an empty phone field is prefilled from the stored
        // "user_phone" preference.
        if (!product.isBold() && phoneInput.getText() != null && phoneInput.getText().toString().isEmpty()) {
            phoneInput.setText(appManager.getPrefs().getString("user_phone", ""));
        }
        phoneOnlyLayout.setVisibility(product.isBold() ? View.VISIBLE : View.GONE);
        // When the phone-only block is hidden, the primary container is the last block, so its
        // bottom margin is zeroed.
        if (primaryLayout.getVisibility() == View.VISIBLE && phoneOnlyLayout.getVisibility() == View.GONE) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) primaryLayout.getLayoutParams();
            params.bottomMargin = 0;
        }
        if (!hasProvider && phoneOnlyLayout.getVisibility() == View.VISIBLE) {
            phoneInput.requestFocus();
        }
        // The intent prefills are applied last, so they override the "user_phone" prefill. Setting
        // the phone text also fires phoneInput's watchers.
        if (getIntent().getStringExtra("phone") != null) {
            phoneInput.setText(getIntent().getStringExtra("phone"));
        }
        if (getIntent().getStringExtra("customer_id") != null) {
            primaryInput.setText(getIntent().getStringExtra("customer_id"));
        }
    }

    /**
     * Rebuilds the tab pager so that each provider id in providerOrder gets a page listing its
     * items. Both views are hidden first, so an empty providerOrder leaves the tabs hidden.
     */
    private void setupTabs (ArrayList providerOrder) {
        viewPager.setVisibility(View.GONE);
        tabContainer.setVisibility(View.GONE);
        if (!providerOrder.isEmpty()) {
            tabLayout.removeAllTabs();
            TabPagerAdapter adapter = new TabPagerAdapter(this);
            for (int i = 0; i < providerOrder.size(); i++) {
                ArrayList products = new ArrayList();
                for (int j = 0; j < providerItems.size(); j++) {
                    PpobProduct product = (PpobProduct) providerItems.get(j);
                    // Keys are compared as integers with each item's provider id, so every key
                    // must be a numeric string.
                    if (product.getProviderId() == Integer.parseInt((String) providerOrder.get(i))) {
                        products.add(product);
                    }
                }
                // Each page is registered under its provider key, with the providerHints label as
                // the default title.
                adapter.addFragmentWithKey(ProductListFragment.newInstance(products), (String) providerOrder.get(i), (String) providerHints.get(providerOrder.get(i)));
            }
            viewPager.setOffscreenPageLimit(1);
            viewPager.setAdapter(adapter);
            // A non-empty providerNames entry for the page key wins as the tab text; otherwise the
            // adapter title from providerHints is used.
            TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
                TextView tabView = (TextView) View.inflate(context, R.layout.tab_text, null);
                tabView.setPadding(20, 0, 20, 0);
                tab.setCustomView(tabView);
                if (providerNames != null) {
                    String key = adapter.getKey(position);
                    if (key != null && providerNames.containsKey(key) && providerNames.get(key) != null) {
                        Objects.requireNonNull((String) providerNames.get(key));
                        if (!((String) providerNames.get(key)).isEmpty()) {
                            tab.setText((CharSequence) providerNames.get(key));
                            return;
                        }
                    }
                    tab.setText(adapter.getTitle(position));
                } else {
                    tab.setText(adapter.getTitle(position));
                }
            });
            tabLayoutMediator.attach();
            // Child 0 of the TabLayout holds the tab views. Outer edges get 16dp and inner gaps
            // 6dp, so a lone tab gets 16dp left and 6dp right.
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                View tabView = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(i);
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) tabView.getLayoutParams();
                if (tabLayout.getTabCount() == 1) {
                    params.setMargins(dpToPx(16), 0, dpToPx(6), 0);
                } else if (i == 0) {
                    params.setMargins(dpToPx(16), 0, dpToPx(6), 0);
                } else if (i == tabLayout.getTabCount() - 1) {
                    params.setMargins(dpToPx(6), 0, dpToPx(16), 0);
                } else {
                    params.setMargins(dpToPx(6), 0, dpToPx(6), 0);
                }
                tabView.requestLayout();
            }
            tabContainer.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Converts using the system display density, so at density 2.0 a value of 16 gives 32 pixels;
     * the fraction is truncated.
     */
    public int dpToPx (int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (dp * displayMetrics.density);
    }

    /**
     * Opens a CheckoutSheet for the tapped item, prefilled with the current phone and primary
     * texts. The favorite toggle updates the row at the position captured when the sheet opened.
     */
    public void showItemSheet (VoucherAdapter voucherAdapter, int position, PpobProduct item) {
        CheckoutSheet checkoutSheet = new CheckoutSheet(OrderActivityV2.this);
        checkoutSheet.setFavoriteListener((voucherId, isFavorite) -> {
            PpobProduct voucherItem = voucherAdapter.getItem(position);
            voucherItem.setFavorite(isFavorite);
            voucherAdapter.updateItem(position, voucherItem);
        });
        checkoutSheet.setSkipDetails(true);
        checkoutSheet.setProduct(item);
        if (phoneInput.getText() != null)
            checkoutSheet.setPhone(phoneInput.getText().toString());
        if (primaryInput.getText() != null) {
            checkoutSheet.setCustomerId(primaryInput.getText().toString());
            // The end icon follows the flags set in bindProviders: a scanner icon for scan fields,
            // a calendar icon for date fields, and none otherwise.
            if (isBarcodeField) {
                checkoutSheet.setEndIcon(ContextCompat.getDrawable(context, R.drawable.ic_qr_code_scanner_24dp));
            } else if (isDateField) {
                checkoutSheet.setEndIcon(ContextCompat.getDrawable(context, R.drawable.ic_calendar));
            }
        }
        checkoutSheet.setCallback(new SheetListener(OrderActivityV2.this));
        checkoutSheet.startCheckout();
    }

    /**
     * Location gate run after each order is ready, once SheetListener has stored sheet and
     * sheetParams. A disabled rule submits at once, a granted permission moves on to the GPS
     * check, and otherwise a rationale dialog precedes the system request.
     */
    final void checkLocationPermission () {
        if (permissionState.getRule().isEnabled()) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                checkLocationEnabled();
            } else {
                String message = permissionState.getRationaleMessage();
                View v = View.inflate(context, R.layout.dialog_tc_3, null);
                TextView textView = v.findViewById(R.id.textViewTermsAndConditions);
                textView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(message));
                textView.setOnTouchListener(createLinkTouchListener(textView));
                // Cancelling here submits the order without the location when the rule is not
                // blocked.
                new ThemedAlertBuilder(context).setCancelable(false).setTitle(R.string.title_permission).setView(v).setNegativeButton(R.string.button_cancel, (dialog, which) -> {
                    if (sheet != null) {
                        if (permissionState.getRule().isMandatory()) {
                            sheet.dismissSheet();
                            sheet = null;
                        } else {
                            sheet.submitRequest(sheetParams);
                        }
                    }
                }).setPositiveButton(R.string.button_next, (dialog, which) -> {
                    // The request result is handled by the permissionLauncher4 callback registered
                    // in onCreate, not by pendingAction.
                    pendingAction = STEP_PERMISSION;
                    permissionLauncher4.launch(new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
                }).show();
            }
        } else {
            if (sheet != null) {
                sheet.submitRequest(sheetParams);
            }
        }
    }

    /**
     * Checks that the GPS provider is on before submitting. When it is off, a dialog offers the
     * location settings screen. When it is on, the order is submitted once the LoadingDialog owned
     * by this activity is dismissed.
     */
    private void checkLocationEnabled () {
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!gpsEnabled) {
                String message = permissionState.getGpsMessage();
                View v = View.inflate(context, R.layout.dialog_tc_3, null);
                TextView textView = v.findViewById(R.id.textViewTermsAndConditions);
                textView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(message));
                textView.setOnTouchListener(createLinkTouchListener(textView));
                new ThemedAlertBuilder(context).setCancelable(false).setTitle(R.string.title_location_settings).setView(v).setNegativeButton(R.string.button_cancel, (dialog, which) -> {
                    if (sheet != null) {
                        if (permissionState.getRule().isMandatory()) {
                            sheet.dismissSheet();
                            sheet = null;
                        } else {
                            sheet.submitRequest(sheetParams);
                        }
                    }
                }).setPositiveButton(R.string.button_activate, (dialog, which) -> {
                    // Settings is opened through the shared launcher with STEP_LOCATION, so
                    // returning from it runs this check again.
                    pendingAction = STEP_LOCATION;
                    speechLauncher.launch(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }).show();
            } else {
                LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context).setOwner(this, true).build();
                loadingDialog.setOnDismissListener(dialog -> {
                    if (sheet != null) {
                        sheet.submitRequest(sheetParams);
                    }
                });
                loadingDialog.show();
            }
        } else {
            if (sheet != null) {
                sheet.submitRequest(sheetParams);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuItem refreshItem = menu.add(R.string.title_refresh);
        refreshItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        refreshItem.setIcon(R.drawable.ic_update_24dp);
        // Refresh passes reload=true, so after the fetch the phone text is written back to re-run
        // the provider filtering.
        refreshItem.setOnMenuItemClickListener(menuItem -> {
            fetchAccountData(true);
            return false;
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Loads balance, validators and this product's vouchers in one request behind a non-cancelable
     * loading dialog. On success it updates the caches and rebuilds the provider layout through
     * bindProviders.
     */
    private void fetchAccountData (final boolean reload) {
        final LoadingDialog progressDialog = new LoadingDialog.LoadingDialogBuilder(context).setMessage(getString(R.string.loading_checking_status)).setCancelable(false).build();
        progressDialog.show();
        Map params = appManager.buildRequestParams();
        params.put("requests[0]", "balance");
        params.put("requests[2]", "validators");
        params.put("requests[vouchers][product]", product.getId());
        new HttpRequester(this).request(appManager.buildApiUrl("get"), params, new HttpRequester.ResponseCallback() {
            @Override
            public void onSuccess (String response) {
                progressDialog.dismiss();
                try {
                    JSONObject data = new JSONObject(response);
                    if (data.getBoolean("success")) {
                        if (data.has("validators")) {
                            // Validators and vouchers are cached before the balance is read, so a
                            // response lacking "balance" still keeps them but then shows the JSON
                            // error instead of rebinding.
                            validators = data.getJSONObject("validators").getJSONArray("results");
                            appManager.setValidators(validators);
                        }
                        if (data.has("vouchers")) {
                            appManager.setVouchers(product.getId(), data.getJSONObject("vouchers").getJSONArray("results"));
                            providerItems = appManager.getFilteredVouchers(product.getId(), providerNames);
                        }
                        appManager.getPrefs().edit().putString("balance_str", data.getJSONObject("balance").getJSONObject("results").getString("balance_str")).apply();
                        // lastInput is cleared so the next filterProviders call is not skipped by
                        // the prefix check against data from before the fetch.
                        lastInput = null;
                        bindProviders();
                        // Writing the same text back fires the phone watchers, which re-filters
                        // the tabs against the fresh validators.
                        if (reload && phoneInput.getText() != null) {
                            phoneInput.setText(phoneInput.getText().toString());
                        }
                    } else {
                        ErrorDialogs.showErrorDialog(context, data.getString("message"), false);
                    }
                } catch (JSONException e) {
                    ErrorDialogs.showErrorDialog(context, Objects.requireNonNull(e.getMessage()), false);
                }
            }

            @Override
            public void onError (String error) {
                progressDialog.dismiss();
                ErrorDialogs.showErrorDialog(context, error, false);
            }
        });
    }

    // shows the provider tabs whose validator regex matches the entered number
    private void filterProviders (String phone) {
        // A cheap short-circuit: while input keeps extending the last matching number, the tabs
        // stay as they are. For example, with lastInput "0812" the input "08123" returns here.
        if (lastInput != null && phone.startsWith(lastInput)) return;
        try {
            ArrayList providerOrder = new ArrayList();
            for (int j = 0; j < validators.length(); j++) {
                JSONObject validator = validators.getJSONObject(j);
                // Each regex is compiled on every call and uses find, so it may match anywhere in
                // the number unless it is anchored.
                Pattern pattern = Pattern.compile(validator.getString("regex"));
                if (pattern.matcher(phone).find()) {
                    lastInput = phone;
                    JSONArray providers = validator.getJSONArray("providers");
                    for (int k = 0; k < providers.length(); k++) {
                        String provider = String.valueOf(providers.getInt(k));
                        // Providers are collected in validator order without duplicates. Only ids
                        // that own at least one loaded item, meaning they appear in providerHints,
                        // can become tabs.
                        if (providerHints.containsKey(provider) && !providerOrder.contains(provider)) {
                            providerOrder.add(provider);
                        }
                    }
                }
            }
            if (!providerOrder.isEmpty()) {
                setupTabs(providerOrder);
            } else {
                viewPager.setVisibility(View.GONE);
                tabContainer.setVisibility(View.GONE);
                // No match hides the tabs and clears lastInput, so shortening the input back to a
                // matching prefix filters again.
                lastInput = null;
            }
        } catch (JSONException e) {
        }
    }

    final void requestCameraScan (EditText editText) {
        // The target is stored first because handleResult writes into it whenever a scan later
        // completes.
        this.targetField = editText;
        // Runtime camera permission applies from API 23 on. The request uses code 101, which
        // onRequestPermissionsResult handles; older versions open the scanner directly.
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                showScanner();
            } else {
                String message = deniedProvider.getRationaleMessage();
                View v = View.inflate(context, R.layout.dialog_tc_3, null);
                TextView textView = v.findViewById(R.id.textViewTermsAndConditions);
                textView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(message));
                textView.setOnTouchListener(createLinkTouchListener(textView));
                new ThemedAlertBuilder(context).setCancelable(false).setTitle(R.string.title_permission).setView(v).setNegativeButton(R.string.button_cancel, (dialog, which) -> {
                }).setPositiveButton(R.string.button_next, (dialog, which) -> requestPermissions(new String[]{Manifest.permission.CAMERA}, 101)).show();
            }
        } else {
            showScanner();
        }
    }

    private void showScanner () {
        View scannerView = View.inflate(context, R.layout.view_qr_scanner, null);
        ViewGroup viewGroup = scannerView.findViewById(R.id.content_frame);
        scanner = new ZXingScannerView(this);
        viewGroup.addView(scanner);
        bottomSheet = new BottomSheetDialog(context);
        bottomSheet.setContentView(scannerView);
        // The sheet's peek height is set to the full screen height so the scanner opens expanded.
        // The camera starts only after the sheet is shown and the result handler is set.
        bottomSheet.setOnShowListener(dialog -> {
            BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
            FrameLayout bottomSheetLayout = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
            if (bottomSheetLayout != null) {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                BottomSheetBehavior.from(bottomSheetLayout).setPeekHeight(displayMetrics.heightPixels);
                scanner.setResultHandler(this);
                scanner.startCamera();
            }
        });
        // The scanner is cleared on dismiss, so onResume does not restart the camera for a sheet
        // that is gone.
        bottomSheet.setOnDismissListener(dialog -> {
            if (scanner != null) {
                scanner.stopCamera();
                scanner = null;
            }
        });
        bottomSheet.show();
    }

    final void showDatePicker (EditText editText) {
        CalendarView calendarView = new CalendarView(context);
        Dialog datePickerDialog = new ThemedAlertBuilder(context).setView(calendarView).create();
        // Picking a date writes it as dd/MM/yyyy and closes the dialog. The month is zero-based,
        // so day 5 of month index 0 gives "05/01/" followed by the year.
        datePickerDialog.setOnShowListener(dialog -> calendarView.setOnDateChangeListener((view, year, month, dayOfMonth) -> {
            String sDay = String.valueOf(dayOfMonth);
            String sMonth = String.valueOf(month + 1);
            String sYear = String.valueOf(year);
            String output = (sDay.length() == 1 ? '0' + sDay : sDay) + '/' + (sMonth.length() == 1 ? '0' + sMonth : sMonth) + '/' + sYear;
            editText.setText(output);
            dialog.dismiss();
        }));
        datePickerDialog.show();
    }

    private void startSpeechInput (EditText editText) {
        targetField = editText;
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // pendingAction marks this launch so the shared launcher's result is read as speech text.
        pendingAction = STEP_SPEECH;
        speechLauncher.launch(intent);
    }

    /**
     * Makes links in the permission dialogs clickable. The text must be a Spanned, which it is
     * because every caller sets it from Html.fromHtml.
     */
    private View.OnTouchListener createLinkTouchListener (final TextView textView) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch (View widget, MotionEvent event) {
                CharSequence text = textView.getText();
                int offset = appManager.getOffsetForPoint(textView, event.getX(), event.getY());
                URLSpan[] link = ((Spanned) text).getSpans(offset, offset, URLSpan.class);
                if (link.length > 0) {
                    // "tos" and "privacy-policy" open in-app dialogs, and declining either exits
                    // the app when the location rule is mandatory, even in the camera dialogs. Any
                    // other URL goes to appManager.handleUrl.
                    if (link[0].getURL().equals("tos")) {
                        new TermsDialog(OrderActivityV2.this, true).setListener(new TermsDialog.Listener() {
                            @Override
                            public void onAccept () {
                            }

                            @Override
                            public void onDecline () {
                                if (permissionState.getRule().isMandatory()) {
                                    ExitActivity.exitApp(context);
                                }
                            }
                        }).show();
                    } else if (link[0].getURL().equals("privacy-policy")) {
                        new WebViewDialog(OrderActivityV2.this, true).setListener(new WebViewDialog.WebDialogListener() {
                            @Override
                            public void onAccept () {

                            }

                            @Override
                            public void onDecline () {
                                if (permissionState.getRule().isMandatory()) {
                                    ExitActivity.exitApp(context);
                                }
                            }

                        }).show();
                    } else {
                        appManager.handleUrl(link[0].getURL());
                    }
                    // A touch on a link returns false, while a touch elsewhere returns true and is
                    // consumed.
                    return false;
                }
                return true;
            }
        };
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, final String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 101, the camera request from requestCameraScan, is handled. A grant opens the
        // scanner, and a denial shows the denied message with a shortcut to the app settings when
        // that message is non-empty.
        if (requestCode == 101) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                showScanner();
            else {
                String message = deniedProvider.getDeniedMessage();
                if (!message.isEmpty()) {
                    View v = View.inflate(context, R.layout.dialog_tc_3, null);
                    TextView textView = v.findViewById(R.id.textViewTermsAndConditions);
                    textView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(message));
                    textView.setOnTouchListener(createLinkTouchListener(textView));
                    new ThemedAlertBuilder(context).setCancelable(false).setTitle(R.string.title_permission).setView(v).setNegativeButton(R.string.button_cancel, (dialog, which) -> {
                    }).setPositiveButton(R.string.button_setting, (dialog, which) -> {
                        Intent intent = new Intent();
                        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setData(Uri.parse("package:" + context.getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        context.startActivity(intent);
                    }).show();
                }
            }
        }
    }

    @Override
    public void handleResult(Result rawResult) {
        // Dismissing the sheet after writing the text also stops the camera and clears scanner
        // through its dismiss listener.
        targetField.setText(rawResult.getText());
        if (bottomSheet != null) bottomSheet.dismiss();
    }

    @Override
    protected void onPause () {
        super.onPause();
        // The camera is released while paused and restarted in onResume only if the scanner sheet
        // is still open.
        if (scanner != null) scanner.stopCamera();
    }

    @Override
    protected void onResume () {
        super.onResume();
        if (scanner != null) {
            scanner.setResultHandler(this);
            scanner.startCamera();
        }
    }

    /**
     * Row holder for the recent-number list. deleteButton is the row's R.id.icon_nonzoom view,
     * which RecentInputAdapter turns into a delete button.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        final View itemRoot;
        final TextView nameView;
        final ImageButton deleteButton;

        ItemViewHolder (View itemView) {
            super(itemView);
            itemRoot = itemView.findViewById(R.id.root_recycler_item);
            nameView = itemView.findViewById(R.id.recycleritem_name);
            deleteButton = itemView.findViewById(R.id.icon_nonzoom);
        }
    }
}
