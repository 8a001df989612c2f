/*
 * Runs an order screen for one catalog category named in the intent, with a customer field, a
 * target field, provider tabs of product lists and a colored product-info card for the selected
 * tab. Text in the target field is matched against validator regexes to choose which tabs show,
 * unless the intent preselects providers. Providers, validators and balance come from AppManager's
 * cache or from one "get" request, and product info is cached per provider id with alias entries.
 * Check buttons start a VoucherChecker that polls the server. A CheckoutSheet order passes through
 * location permission and GPS dialogs, tracked in checkoutSheet, sheetParams and pendingAction,
 * before submitRequest.
 */
package com.w38s;

import app.ui.adapters.TabPagerAdapter;
import app.ui.adapters.VoucherAdapter;

import app.dialog.CheckoutSheet;
import app.dialog.ErrorDialogs;
import app.dialog.TermsDialog;
import app.dialog.ThemedAlertBuilder;
import app.dialog.WebViewDialog;

import app.ui.ProductListFragment;

import android.Manifest;
import android.app.Activity;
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
import android.provider.Settings;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import androidx.core.content.ContextCompat;

import app.config.AppManager;
import app.config.AppSession;
import app.config.CatalogEntry;
import app.config.ListRow;
import app.config.PpobProduct;
import app.config.ProductInfo;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.zxing.Result;

import app.loading.LoadingDialog;

import app.navigation.HttpRequester;
import app.navigation.RoundedTransformation;
import app.navigation.ToastHelper;

import me.dm7.barcodescanner.zxing.ZXingScannerView;


import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for making purchases/orders.
 * Handles category selection, customer input, voucher providers,
 * balance, product info, and checkout.
 */
public class OrderActivityV3 extends ContactPickerActivity implements ZXingScannerView.ResultHandler {

    /** All available providers for this category */
    ArrayList providers;
    /** Cached product information per provider */
    HashMap productCache;
    /**
     * Shown only when the category is bold, as set in loadProviders. When it is hidden and the
     * customer section shows, the customer section's bottom margin is set to zero.
     */
    LinearLayout voucherSection;
    /** Provider-specific validation rules */
    JSONArray validators;
    /** Last selected provider ID */
    int selectedProviderId;
    /**
     * Holds the tab strip and is hidden whenever no provider tab is shown. While it is visible,
     * the layout listener in onCreate hides the recent-numbers list.
     */
    LinearLayout tabContainer;
    LinearLayout customerSection;
    /**
     * Bottom sheet that hosts the scanner. Dismissing it, which handleResult also does, stops the
     * camera and clears scannerView.
     */
    BottomSheetDialog bottomSheet;
    /**
     * Maps a provider id, as a string, to the label of the first product found with that id.
     * filterProvidersByRegex keeps only ids present here, and setupTabs uses the labels as default
     * tab titles.
     */
    HashMap providerLabels;
    /**
     * Label of the recent number that UndoSnackbarCallback removed last. The undo action in
     * DeleteClickListener puts it back at removedIndex.
     */
    String selectedProviderName;
    /**
     * Position of the removed number, or -1 when there is nothing to restore. The undo action
     * resets it to -1 after reinserting the number.
     */
    int removedIndex = -1;
    TabLayout tabLayout;
    ViewPager2 viewPager;
    /**
     * Rationale and denied texts for the camera permission dialogs.
     */
    AppSession.MessageTexts cameraMessages;
    /**
     * The customer-id field and the target-number field. Each has its own check panel and its own
     * listener list.
     */
    InputFieldViews customerFields, targetFields;
    MaterialCardView productCard;
    TextView productInfoText;
    CatalogEntry category;
    /**
     * Set by OrderActionListener.onOrderReady. It goes back to null when a mandatory location rule
     * closes the checkout, so later dialog buttons find nothing to submit.
     */
    CheckoutSheet checkoutSheet;
    /**
     * Checker entry that updateFieldVisibility finds for selectedTab. When it is null, both check
     * buttons are hidden and clicks on them do nothing. Its title, subtitle, count and position
     * fill the VoucherChecker request.
     */
    ListRow checkoutRequest;
    /** Parameters for pending checkout after permission handling */
    Map sheetParams;
    /**
     * Shared by the GPS settings screen and speech input. pendingAction tells the result callback
     * which of the two returned.
     */
    ActivityResultLauncher intentLauncher;
    /**
     * Index of the regex filter listener in targetFields.watchers. loadProviders removes that
     * listener when a preselected provider is present, so typing no longer rebuilds the tabs.
     */
    int inputListenerIndex;
    /**
     * Launches the fine-location request. Its callback either continues the checkout or ends it.
     */
    ActivityResultLauncher permissionLauncher;
    /**
     * Location rule (enabled, mandatory) together with the rationale, GPS and denied texts.
     */
    AppSession.PermissionState locationMessages;
    /**
     * Rebuilt on each setupTabs call. Its keys are provider ids as strings, one per tab.
     */
    TabPagerAdapter tabAdapter;
    /**
     * Maps a provider id to its display name from the "provider_ids" extra, kept in the extra's
     * order. It is null when that extra is absent, and then every provider of the category is
     * loaded.
     */
    LinkedHashMap providerNames;
    /**
     * Non-null only while the scanner sheet is open. onPause and onResume stop and restart its
     * camera.
     */
    ZXingScannerView scannerView;
    /**
     * Field that receives the next scan or speech result.
     */
    EditText pendingInput;
    /**
     * Provider id of the current tab, not its position. It becomes -1 after no validator matches
     * the target number.
     */
    int selectedTab;
    /** Last regex-matched phone number, to avoid repeated matching */
    String lastInput;
    /**
     * Set in loadProviders from keywords in the category caption. They choose the checkout sheet's
     * end icon and what the name icon opens.
     */
    boolean cameraEnabled, dateEnabled;
    /**
     * True when the intent names a provider. It stops loadProviders from moving focus to an input.
     */
    boolean hasPreselectedProvider = false;
    /**
     * The literal values this class writes to pendingAction match these three constants.
     */
    final int ACTION_GPS_SETTINGS = 1;
    final int ACTION_LOCATION_PERMISSION = 2;
    final int ACTION_SPEECH = 3;
    /** Pending action: 1=GPS settings, 2=location permission, 3=speech */
    int pendingAction = 0;

    /** View holder for a recent number row */
    static class ProviderViewHolder extends RecyclerView.ViewHolder {

        final TextView titleText;
        final View divider;
        final ImageButton actionButton;

        ProviderViewHolder(View view) {
            super(view);
            divider = view.findViewById(R.id.divider);
            titleText = view.findViewById(R.id.text_title);
            // The row's image button uses the id image_product_icon. ProviderAdapter turns it into
            // the delete button.
            actionButton = view.findViewById(R.id.image_product_icon);
        }
    }

    /** Checks the entered numbers for a provider and shows the result */
    static class VoucherChecker {
        /**
         * Background timer started by startChecking. It only raises elapsedSeconds, and
         * hideLoading cancels it.
         */
        private java.util.Timer timer;
        private final int defaultTimeout = 20;
        /**
         * Stays 0 until startChecking sets it to 1. CheckResponseHandler compares it with the
         * server timeout after each response.
         */
        int elapsedSeconds = 0;
        Activity activity;
        InputFieldViews inputs;
        ListRow provider;
        /**
         * Sent with every poll. startChecking turns null into an empty string.
         */
        String customerId, phoneNumber;

        VoucherChecker(Activity activity, InputFieldViews inputs, ListRow provider) {
            this.activity = activity;
            this.inputs = inputs;
            this.provider = provider;
        }

        /** Stop polling and restore UI to initial state */
        void hideLoading() {

            // Shows the panel and check button again and hides the spinner and the loading layout,
            // so the field is ready for a new check.
            inputs.panel.setVisibility(View.VISIBLE);
            inputs.checkButton.setVisibility(View.VISIBLE);
            inputs.progressBar.setVisibility(View.GONE);
            inputs.loadingLayout.setVisibility(View.GONE);

            // cancel stops future ticks and purge drops the cancelled task. Clearing the field
            // makes a second call skip this block.
            if (this.timer != null) {
                this.timer.cancel();
                this.timer.purge();
                this.timer = null;
            }
        }

        /** Poll API status */
        void pollStatus() {

            // Any earlier result is hidden, and the spinner replaces the check button while the
            // request runs.
            inputs.resultLayout.setVisibility(View.GONE);
            inputs.checkButton.setVisibility(View.GONE);
            inputs.progressBar.setVisibility(View.VISIBLE);

            AppManager appManager = AppManager.getInstance(activity);
            Map<String, String> postParams = appManager.buildRequestParams();

            // Every key is nested under the provider title, and CheckResponseHandler reads the
            // answer back under the same title. With a title T, the first pair is
            // requests[T][action]=check.
            postParams.put("requests[" + provider.getTitle() + "][action]", "check");
            postParams.put("requests[" + provider.getTitle() + "][id]", provider.getSubtitle());
            postParams.put("requests[" + provider.getTitle() + "][provider_id]", String.valueOf(provider.getCount()));
            postParams.put("requests[" + provider.getTitle() + "][voucher_id]", String.valueOf(provider.getPosition()));
            postParams.put("requests[" + provider.getTitle() + "][customer_id]", customerId != null ? customerId : "");
            postParams.put("requests[" + provider.getTitle() + "][phone_number]", phoneNumber != null ? phoneNumber : "");

            HttpRequester requester = new HttpRequester(activity);
            // Each poll is a fresh request. CheckResponseHandler schedules the next pollStatus, so
            // polling continues only through its responses.
            requester.request(appManager.buildApiUrl("get"), postParams, new CheckResponseHandler(this));
        }

        /** Start polling the check for the given customer id and phone number */
        void startChecking(String customerId, String phoneNumber) {

            // Null inputs become empty strings, so pollStatus always sends both keys.
            this.customerId = customerId != null ? customerId : "";
            this.phoneNumber = phoneNumber != null ? phoneNumber : "";

            // CheckResponseHandler uses a response only when this count is non-zero.
            elapsedSeconds = 1;

            // The first tick runs with no delay, so the count is about 2 shortly after start and
            // then grows by one each second. With the default server timeout of 20, the first
            // response after roughly 18 seconds ends the check.
            this.timer = new java.util.Timer();
            this.timer.schedule(new java.util.TimerTask() {
                @Override
                public void run() {
                    elapsedSeconds++;
                }
            }, 0, 1000);

            // The first request goes out at once. Later requests are scheduled by the response
            // handler.
            pollStatus();
        }

        /**
         * Takes either a JSONArray of two-string rows or an HTML string. The panel, check button
         * and spinner are hidden first in every case.
         */
        void showResult(Object result) {

            inputs.panel.setVisibility(View.GONE);
            inputs.checkButton.setVisibility(View.GONE);
            inputs.progressBar.setVisibility(View.GONE);

            // Each row must be an array whose first two entries are strings, shown as label and
            // value. A malformed row stops the loop, keeps the rows already added, and falls
            // through to hiding the loading layout.
            if (result instanceof JSONArray && ((JSONArray) result).length() > 0) {
                inputs.resultText.setVisibility(View.GONE);
                inputs.resultList.removeAllViews();

                try {
                    for (int i = 0; i < ((JSONArray) result).length(); i++) {
                        JSONArray item = ((JSONArray) result).getJSONArray(i);
                        View v = View.inflate(activity, R.layout.item_detail_row, null);
                        ((TextView) v.findViewById(R.id.text_label)).setText(item.getString(0));
                        ((TextView) v.findViewById(R.id.text_footer)).setText(item.getString(1));
                        inputs.resultList.addView(v);
                    }

                    inputs.resultList.setVisibility(View.VISIBLE);
                    inputs.resultLayout.setVisibility(View.VISIBLE);
                    // hideLoading and updateFieldVisibility hide the loading layout, so it is
                    // shown again here together with the result.
                    inputs.loadingLayout.setVisibility(View.VISIBLE);
                    return;
                } catch (JSONException e) {
                }

            } else if (result instanceof String && !((String) result).isEmpty()) {
                inputs.resultList.setVisibility(View.GONE);

                // The string is rendered as HTML. Android N and later use the legacy mode flag;
                // older versions use the single-argument call.
                inputs.resultText.setText(
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                ? Html.fromHtml((String) result, Html.FROM_HTML_MODE_LEGACY)
                                : Html.fromHtml((String) result)
                );
                inputs.resultText.setVisibility(View.VISIBLE);
                inputs.resultLayout.setVisibility(View.VISIBLE);
                inputs.loadingLayout.setVisibility(View.VISIBLE);
                return;
            }

            // Reached for an empty array, an empty string, any other type or a malformed row. The
            // panel and button were already hidden, so the field's check area stays hidden until
            // updateFieldVisibility runs on the next edit.
            inputs.loadingLayout.setVisibility(View.GONE);
        }
    }

    /** Views of one input field together with its check panel */
    static class InputFieldViews {

        final TextView label;
        final EditText input;
        final ImageButton clearButton;
        final View panel;
        final MaterialButton checkButton;
        final LinearLayout resultLayout, loadingLayout, resultList;
        final TextView resultText;
        final ProgressBar progressBar;

        /**
         * The TextWatchers in onCreate run these listeners in insertion order after each edit of
         * the input.
         */
        final ArrayList<TextChangeListener> watchers = new ArrayList<>();

        InputFieldViews(TextView label, EditText input, ImageButton clearButton, View panel,
                        MaterialButton checkButton, LinearLayout loadingLayout, LinearLayout resultLayout,
                        TextView resultText, LinearLayout resultList, ProgressBar progressBar) {
            this.label = label;
            this.input = input;
            this.clearButton = clearButton;
            this.panel = panel;
            this.checkButton = checkButton;
            this.loadingLayout = loadingLayout;
            this.resultLayout = resultLayout;
            this.resultList = resultList;
            this.resultText = resultText;
            this.progressBar = progressBar;

            // Emptying the field fires its watchers, and those also hide this clear button.
            clearButton.setOnClickListener(v -> input.setText(""));
        }

        public int addTextListener(InputFieldViews.TextChangeListener listener) {
            this.watchers.add(listener);
            // The returned index is the listener's position, which removeTextListener takes later.
            return this.watchers.size() - 1;
        }

        public void removeTextListener(int index) {
            try {
                // Removing by index moves every later listener down one position. An index out of
                // range is ignored.
                this.watchers.remove(index);
            } catch (IndexOutOfBoundsException ignored) {
            }
        }

        public interface TextChangeListener {
            void afterTextChanged(Editable s);
        }
    }

    /**
     * Runs after OrderActionListener has stored checkoutSheet and sheetParams. When the location
     * rule is disabled, the order is submitted at once. When fine location is already granted (0
     * is PERMISSION_GRANTED), the GPS check follows. Otherwise a rationale dialog lets the user
     * request the permission or go on without it.
     */
    void requestLocationPermission() {

        if (locationMessages.getRule().isEnabled()) {
            if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == 0) {
                checkLocationSettings();
                return;
            }

            String html = locationMessages.getRationaleMessage();

            View view = View.inflate(context, R.layout.layout_progress_dialog, null);
            TextView messageText = view.findViewById(R.id.text_message);
            messageText.setText(
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                            ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
                            : Html.fromHtml(html)
            );
            // Lets the tos and privacy-policy links in the rationale open their dialogs.
            messageText.setOnTouchListener(createLinkTouchListener(messageText));

            new ThemedAlertBuilder(context)
                    .setCancelable(false)
                    .setTitle(R.string.title_location_permission)
                    .setView(view)
                    .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                        // OK closes the checkout when the permission is permanently denied;
                        // otherwise the order is submitted without it.
                        if (checkoutSheet != null) {
                            // The checkout is closed when the location rule is mandatory.
                            // Otherwise the order is submitted without location.
                            if (locationMessages.getRule().isMandatory()) {
                                checkoutSheet.dismissSheet();
                                checkoutSheet = null;
                            } else {
                                checkoutSheet.submitRequest(sheetParams);
                            }
                        }
                    }
                    )
                    .setNegativeButton(R.string.button_continue, (dialog, which) -> {
                        // The permission result arrives in the permissionLauncher callback, which
                        // goes on to checkLocationSettings or to the denied dialog.
                        pendingAction = 2;
                        permissionLauncher.launch(new String[]{"android.permission.ACCESS_FINE_LOCATION"});
                    }
                    )
                    .show();

            return;
        }

        // The location rule is disabled, so no permission or GPS step is needed.
        if (checkoutSheet != null) {
            checkoutSheet.submitRequest(sheetParams);
        }
    }

    /** Shows or hides the check buttons depending on the inputs and the current provider */
    private void updateFieldVisibility() {
        // Check results on both fields are hidden, so every edit clears the results shown earlier.
        customerFields.loadingLayout.setVisibility(View.GONE);
        targetFields.loadingLayout.setVisibility(View.GONE);

        // A checker is looked up for the selected provider tab. selectedTab is -1 after no regex
        // match.
        checkoutRequest = appManager.findChecker(selectedTab, -1);
        if (checkoutRequest != null) {
            // The customer check is offered only when the customer field has text.
            if (customerFields.input.getText().length() == 0) {
                customerFields.panel.setVisibility(View.GONE);
                customerFields.checkButton.setVisibility(View.GONE);
            } else {
                customerFields.panel.setVisibility(View.VISIBLE);
                customerFields.checkButton.setVisibility(View.VISIBLE);
            }
            // The target check is offered only when the customer section is hidden and the target
            // has text. If both sections show and both fields are filled, only the customer check
            // button appears.
            if (customerSection.getVisibility() == View.VISIBLE || targetFields.input.getText().length() == 0) {
                targetFields.panel.setVisibility(View.GONE);
                targetFields.checkButton.setVisibility(View.GONE);
            } else {
                targetFields.panel.setVisibility(View.VISIBLE);
                targetFields.checkButton.setVisibility(View.VISIBLE);
            }
        } else {
            // There is no checker for this provider, so both check buttons stay hidden.
            customerFields.panel.setVisibility(View.GONE);
            customerFields.checkButton.setVisibility(View.GONE);
            targetFields.panel.setVisibility(View.GONE);
            targetFields.checkButton.setVisibility(View.GONE);
        }
    }

    // REGION: DATA LOADING

    /** Load providers for this category from AppManager */
    private void loadProviders() {

        // Rebuilt from providers on every call. When several products share an id, the label of
        // the first one in the list is kept.
        providerLabels = new HashMap();
        boolean providerFound = false;

        for (int i = 0; i < providers.size(); i++) {
            PpobProduct provider = (PpobProduct) providers.get(i);
            if (provider.getProviderId() == selectedProviderId) {
                providerFound = true;
            }
            String providerId = String.valueOf(provider.getProviderId());
            if (!providerLabels.containsKey(providerId)) {
                providerLabels.put(providerId, provider.getLabel());
            }
        }

        // A preselected provider that exists in the list fixes the tabs. The regex filter listener
        // is removed, so typing no longer changes them.
        if (providerFound) {

            targetFields.removeTextListener(inputListenerIndex);

            ArrayList tabs = new ArrayList();
            // The tabs follow the order of the provider_ids extra. With only provider_id set, a
            // single tab is shown.
            if (providerNames != null) {
                for (Object key : providerNames.keySet()) {
                    tabs.add(String.valueOf(key));
                }
            } else {
                tabs.add(String.valueOf(selectedProviderId));
            }
            setupTabs(tabs);

        } else {
            // The preselected id is not among the category's providers, so it is dropped and the
            // regex filter decides the tabs.
            hasPreselectedProvider = false;
            selectedProviderId = 0;
        }

        // A caption means the category asks for a customer id. Keywords in the caption turn on
        // scanning or date picking, and scanning is checked first.
        if (category.getCaption() != null) {
            customerFields.label.setText(category.getCaption());
            customerSection.setVisibility(View.VISIBLE);
            if (category.getCaption().toLowerCase().contains("barcode")
                    || category.getCaption().toLowerCase().contains("qrcode")) {
                cameraEnabled = true;
            } else if (category.getCaption().toLowerCase().contains("tanggal")) {
                dateEnabled = true;
            }
            if (!hasPreselectedProvider) {
                customerFields.input.requestFocus();
            }
        }

        // For categories without the voucher section, an empty target is prefilled with the saved
        // user_phone preference. Setting the text runs the target watchers, including the regex
        // filter.
        if (!category.isBold() && targetFields.input.getText() != null
                && targetFields.input.getText().toString().isEmpty()) {
            targetFields.input.setText(appManager.getPrefs().getString("user_phone", ""));
        }

        voucherSection.setVisibility(category.isBold() ? View.VISIBLE : View.GONE);
        if (customerSection.getVisibility() == View.VISIBLE && voucherSection.getVisibility() == View.GONE) {
            ((LinearLayout.LayoutParams) customerSection.getLayoutParams()).bottomMargin = 0;
        }
        // Focus goes to the target field unless a provider was preselected. This runs after the
        // customer focus above, so the target field wins when both sections show.
        if (!hasPreselectedProvider && voucherSection.getVisibility() == View.VISIBLE) {
            targetFields.input.requestFocus();
        }

        // The phone and customer_id extras are applied last. They replace the user_phone prefill
        // and run the same watchers.
        if (getIntent().getStringExtra("phone") != null) {
            targetFields.input.setText(getIntent().getStringExtra("phone"));
        }
        if (getIntent().getStringExtra("customer_id") != null) {
            customerFields.input.setText(getIntent().getStringExtra("customer_id"));
        }
    }

    // REGION: REQUESTS/EVENTS

    /** Create tabs dynamically for each valid provider */
    private void setupTabs(ArrayList providerIds) {

        // Both views are hidden first, so an empty id list leaves no tabs on screen.
        viewPager.setVisibility(View.GONE);
        tabContainer.setVisibility(View.GONE);

        if (providerIds.isEmpty()) return;

        this.tabLayout.removeAllTabs();
        this.tabAdapter = new TabPagerAdapter(this);

        for (int i = 0; i < providerIds.size(); i++) {

            // Each tab gets every product whose provider id equals the tab id. Ids are parsed as
            // integers, so a non-numeric id throws NumberFormatException.
            ArrayList providerList = new ArrayList();
            for (int j = 0; j < providers.size(); j++) {
                PpobProduct provider = (PpobProduct) providers.get(j);
                if (provider.getProviderId() == Integer.parseInt((String) providerIds.get(i))) {
                    providerList.add(provider);
                }
            }
            // The adapter key is the provider id, and the default title comes from providerLabels.
            this.tabAdapter.addFragmentWithKey(
                    ProductListFragment.newInstance(providerList),
                    (String) providerIds.get(i),
                    (String) providerLabels.get(providerIds.get(i)));
        }

        // Attach the adapter
        this.viewPager.setOffscreenPageLimit(this.tabAdapter.getItemCount());
        // The offscreen limit equals the page count, so every provider list stays created while
        // the user switches tabs.
        this.viewPager.setAdapter(tabAdapter);

        // Link TabLayout with ViewPager2
        new TabLayoutMediator(
                this.tabLayout,
                this.viewPager,
                (tab, position) -> {

                    // The tag holds the provider id as an Integer, and selectedTab is read from it
                    // below.
                    tab.setTag(Integer.parseInt(this.tabAdapter.getKey(position)));

                    // Set custom view
                    TextView customTab = (TextView) View.inflate(this.context, R.layout.layout_tab_item, null);
                    customTab.setPadding(20, 0, 20, 0);
                    tab.setCustomView(customTab);

                    if (this.providerNames != null) {
                        String key = this.tabAdapter.getKey(position);
                        // A non-empty name from provider_ids replaces the label. An empty name,
                        // such as one from an id without "|name", falls back to the adapter title.
                        if (key != null && this.providerNames.containsKey(key) && this.providerNames.get(key) != null && !((String) Objects.requireNonNull(this.providerNames.get(key))).isEmpty()) {
                            tab.setText((CharSequence) this.providerNames.get(key));
                        } else {
                            tab.setText(this.tabAdapter.getTitle(position));
                        }
                    } else {
                        tab.setText(this.tabAdapter.getTitle(position));
                    }

                }).attach();

        // The first child of a TabLayout is the strip holding the tab views, so its i-th child is
        // tab i. Outer edges get 16 dp and inner gaps 6 dp: three tabs get (16,6), (6,6) and
        // (6,16), and a single tab gets 16 on the left and 6 on the right.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {

            View tabView = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(i);
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tabView.getLayoutParams();

            if (tabLayout.getTabCount() == 1) {
                p.setMargins(dpToPx(16), 0, dpToPx(6), 0);
            } else if (i == 0) {
                p.setMargins(dpToPx(16), 0, dpToPx(6), 0);
            } else if (i == tabLayout.getTabCount() - 1) {
                p.setMargins(dpToPx(6), 0, dpToPx(16), 0);
            } else {
                p.setMargins(dpToPx(6), 0, dpToPx(6), 0);
            }

            // New margins take effect only after another layout pass.
            tabView.requestLayout();
        }

        this.tabContainer.setVisibility(View.VISIBLE);
        this.viewPager.setVisibility(View.VISIBLE);

        TabLayout.Tab firstTab = this.tabLayout.getTabAt(0);
        // The first tab's provider id becomes the selection, or 0 when it has no tag. Product info
        // for that provider loads next.
        this.selectedTab = firstTab != null && firstTab.getTag() != null ? (int) firstTab.getTag() : 0;

        loadProductInfo();
    }

    /** Make sure GPS is enabled before continuing the checkout */
    private void checkLocationSettings() {

        // Ensure location services are enabled
        LocationManager locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        // Without a LocationManager, the GPS check is skipped and the order is submitted.
        if (locationManager != null) {
            // GPS is off. OK ends or continues the checkout according to the mandatory rule, and
            // Yes opens the location settings screen.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                String html = locationMessages.getGpsMessage();
                View view = View.inflate(context, R.layout.layout_progress_dialog, null);
                TextView messageText = view.findViewById(R.id.text_message);
                messageText.setText(
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
                                : Html.fromHtml(html)
                );
                messageText.setOnTouchListener(createLinkTouchListener(messageText));
                new ThemedAlertBuilder(context)
                        .setCancelable(false)
                        .setTitle(R.string.title_enable_gps)
                        .setView(view)
                        .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                            if (checkoutSheet != null) {
                                if (locationMessages.getRule().isMandatory()) {
                                    checkoutSheet.dismissSheet();
                                    checkoutSheet = null;
                                } else {
                                    checkoutSheet.submitRequest(sheetParams);
                                }
                            }
                        }
                        )
                        .setNegativeButton(R.string.button_yes, (dialog, which) -> {
                            // When the settings screen returns, the intentLauncher callback sees
                            // pendingAction 1 and calls this method again, whatever the result
                            // code. The dialog therefore comes back if GPS is still off.
                            pendingAction = 1;
                            intentLauncher.launch(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                        )
                        .show();
                return;
            }
            // GPS is on. The order is submitted from the dismiss listener, so submission waits
            // until this loading dialog closes.
            LoadingDialog loading_dialog = new LoadingDialog.LoadingDialogBuilder(context)
                    .setOwner(this, true)
                    .build();
            loading_dialog.setOnDismissListener(dialogInterface -> {
                if (checkoutSheet != null) {
                    checkoutSheet.submitRequest(sheetParams);
                }
            }
            );
            loading_dialog.show();
            return;
        }

        if (checkoutSheet != null) {
            checkoutSheet.submitRequest(sheetParams);
        }
    }

    /**
     * Request balance, validators and vouchers
     */
    private void fetchBalanceAndVouchers(boolean runDirectChecker) {

        // Cannot be cancelled by the user. Both callbacks dismiss it before doing anything else.
        LoadingDialog loading_dialog = new LoadingDialog.LoadingDialogBuilder(this.context)
                .setMessage(getString(R.string.msg_loading_data))
                .setCancelable(false)
                .build();
        loading_dialog.show();

        Map<String, String> postParams = appManager.buildRequestParams();
        // One request carries three sub-requests: balance, validators, and the vouchers of this
        // category. Their answers come back under "balance", "validators" and "vouchers".
        postParams.put("requests[0]", "balance");
        postParams.put("requests[2]", "validators");
        postParams.put("requests[vouchers][product]", category.getId());

        HttpRequester requester = new HttpRequester(this);
        requester.request(appManager.buildApiUrl("get"), postParams, new HttpRequester.ResponseCallback() {

                @Override
                public void onSuccess(String response) {

                    loading_dialog.dismiss();

                    try {
                        JSONObject data = new JSONObject(response);
                        if (data.getBoolean("success")) {

                            // Validators and vouchers are optional in the answer and are stored in
                            // AppManager as they arrive. providers is refiltered with the same
                            // providerNames that onCreate used.
                            if (data.has("validators")) {
                                validators = data.getJSONObject("validators").getJSONArray("results");
                                appManager.setValidators(validators);
                            }

                            if (data.has("vouchers")) {
                                appManager.setVouchers(category.getId(), data.getJSONObject("vouchers").getJSONArray("results"));
                                providers = appManager.getFilteredVouchers(category.getId(), providerNames);
                            }

                            // Balance is required. A missing "balance" object throws
                            // JSONException, so the error dialog shows and loadProviders is not
                            // called, even though validators and vouchers were already stored.
                            appManager.getPrefs().edit()
                                    .putString("balance_str", data.getJSONObject("balance").getJSONObject("results").getString("balance_str"))
                                    .apply();

                            // Clearing lastInput makes the regex filter run on the next target
                            // change instead of skipping it as an extension of the old input.
                            lastInput = null;
                            loadProviders();

                            // Setting the same text again fires the target watchers, so the filter
                            // runs against the new validators without any typing. The refresh menu
                            // item asks for this.
                            if (runDirectChecker && targetFields.input.getText() != null) {
                                targetFields.input.setText(targetFields.input.getText().toString());
                            }

                            return;
                        }

                        // The server reported failure, so its message is shown.
                        ErrorDialogs.showErrorDialog(context, data.getString("message"), false);

                    } catch (JSONException exception) {
                        // Parse errors, including missing keys, show the exception's message.
                        ErrorDialogs.showErrorDialog(context, Objects.requireNonNull(exception.getMessage()), false);
                    }
                }

                @Override
                public void onError(String message) {
                    loading_dialog.dismiss();
                    ErrorDialogs.showErrorDialog(context, message, false);
                }
            }
        );
    }

    /** Load product info */
    private void loadProductInfo() {

        // The check buttons depend on the selected provider, so they are refreshed first.
        updateFieldVisibility();
        String providerId = String.valueOf(this.selectedTab);
        // A cache entry is either real product info or an alias whose message is "msg" plus
        // another provider id. For example, if info for 12 lists providers 12 and 15, entry 15
        // holds "msg12". Selecting 15 then strips "msg" and applies the info stored under 12.
        if (productCache.containsKey(providerId)) {
            String cacheKey;
            if (Pattern.compile("^msg[0-9]+$").matcher(((ProductInfo) Objects.requireNonNull(
                    (ProductInfo) productCache.get(providerId))).message).find()) {
                cacheKey = ((ProductInfo) Objects.requireNonNull((ProductInfo) productCache.get(providerId))).message.substring(3);
            } else {
                cacheKey = providerId;
            }
            // If the alias target is missing from the cache, the info is requested from the server
            // instead.
            if (productCache.containsKey(cacheKey)) {
                applyProductInfo((ProductInfo) Objects.requireNonNull((ProductInfo) productCache.get(cacheKey)));
                return;
            }
        }

        // The card stays hidden while loading, and also when the request fails or reports no
        // success.
        productCard.setVisibility(View.GONE);

        Map<String, String> postParams = appManager.buildRequestParams();

        postParams.put("requests[product_info][category]", category.getId());
        postParams.put("requests[product_info][provider_id]", providerId);

        HttpRequester requester = new HttpRequester(this);
        // The id is captured so the answer is cached under the provider it was requested for.
        final String key = providerId;
        requester.request(appManager.buildApiUrl("get"), postParams, new HttpRequester.ResponseCallback() {

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject productInfoResponse = new JSONObject(response);
                    if (productInfoResponse.getBoolean("success")
                            && productInfoResponse.has("product_info")
                            && productInfoResponse.getJSONObject("product_info").getBoolean("success")) {

                        JSONObject productInfo = productInfoResponse.getJSONObject("product_info").getJSONObject("results");
                        ProductInfo info = ProductInfo.fromJson(productInfo);

                        productCache.put(key, info);

                        // Every other provider listed in the answer gets an alias entry that
                        // points at this key, so those tabs skip their own request.
                        if (productInfo.has("providers")) {
                            JSONArray aliases = productInfo.getJSONArray("providers");
                            for (int i = 0; i < aliases.length(); i++) {
                                if (!key.equals(aliases.getString(i))) {
                                    ProductInfo cacheInfo = new ProductInfo();
                                    cacheInfo.message = "msg" + key;
                                    productCache.put(aliases.getString(i), cacheInfo);
                                }
                            }
                        }

                        // The whole cache, aliases included, goes back to AppManager, the same
                        // source onCreate reads productCache from.
                        appManager.setProductInfo(productCache);
                        applyProductInfo(info);
                    }
                } catch (JSONException ignored) {
                }
            }

            @Override
            public void onError(String message) {
            }
        }
        );
    }

    // REGION: UI

    /** Create touch listener for HTML links in messages */
    private View.OnTouchListener createLinkTouchListener(TextView messageText) {

        // Finds the character under the touch point through AppManager and looks for a URLSpan
        // there. The text must therefore be Spanned, as Html.fromHtml returns.
        return new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CharSequence text = messageText.getText();
                int offset = appManager.getOffsetForPoint(messageText, event.getX(), event.getY());
                URLSpan[] spans = ((Spanned) text).getSpans(offset, offset, URLSpan.class);
                if (spans.length > 0) {

                    // "tos" and "privacy-policy" open in-app dialogs. Declining either one exits
                    // the app only when the location rule is mandatory, and this also applies to
                    // the camera dialogs that use this listener.
                    if (spans[0].getURL().equals("tos")) {
                        (new TermsDialog(OrderActivityV3.this, true)).setListener(new TermsDialog.Listener() {

                                @Override
                                public void onAccept() {
                                }

                                @Override
                                public void onDecline() {
                                    if (locationMessages.getRule().isMandatory()) {
                                        ExitActivity.exitApp(context);
                                    }
                                }
                            }
                        ).show();

                    } else if (spans[0].getURL().equals("privacy-policy")) {
                        (new WebViewDialog(OrderActivityV3.this, true)).setListener(new WebViewDialog.WebDialogListener() {

                                @Override
                                public void onAccept() {
                                }

                                @Override
                                public void onDecline() {
                                    if (locationMessages.getRule().isMandatory()) {
                                        ExitActivity.exitApp(context);
                                    }
                                }
                            }
                        ).show();

                    } else {
                        // Any other link is passed to AppManager.handleUrl.
                        appManager.handleUrl(spans[0].getURL());
                    }

                    // Returning false after a link leaves the event to the TextView. Returning
                    // true for touches elsewhere consumes them.
                    return false;
                }
                return true;
            }
        };
    }

    /** Match target input with provider regex rules and show only matching providers */
    private void filterProvidersByRegex(String phoneNumber) {
        // Input that only extends the last matched input is skipped. For example, after "0812"
        // matched, "08123" returns here, but deleting back to "081" runs the filter again.
        if (this.lastInput != null && phoneNumber.startsWith(this.lastInput)) {
            return;
        }
        try {
            ArrayList matchingProviders = new ArrayList();
            for (int i = 0; i < this.validators.length(); i++) {
                JSONObject validator = this.validators.getJSONObject(i);
                // Regexes are searched with find, so a match anywhere in the number counts. Every
                // matching validator adds its provider ids, in order and without duplicates.
                if (Pattern.compile(validator.getString("regex")).matcher(phoneNumber).find()) {
                    // lastInput is set on any regex match, even when none of its providers exist
                    // here. The no-match branch below clears it again.
                    this.lastInput = phoneNumber;
                    JSONArray validProviders = validator.getJSONArray("providers");
                    for (int j = 0; j < validProviders.length(); j++) {
                        String cleanProviderId = String.valueOf(validProviders.getInt(j));
                        // An id is kept only when this category has products for it.
                        if (this.providerLabels.containsKey(cleanProviderId) && !matchingProviders.contains(cleanProviderId)) {
                            matchingProviders.add(cleanProviderId);
                        }
                    }
                }
            }
            if (!matchingProviders.isEmpty()) {
                setupTabs(matchingProviders);
                return;
            }
            // No provider matched. Tabs, the product card and both check result areas are hidden.
            // selectedTab -1 is used to recompute the check buttons, and lastInput is cleared so
            // the next edit filters again.
            this.viewPager.setVisibility(View.GONE);
            this.tabContainer.setVisibility(View.GONE);
            this.productCard.setVisibility(View.GONE);
            this.customerFields.loadingLayout.setVisibility(View.GONE);
            this.targetFields.loadingLayout.setVisibility(View.GONE);
            this.selectedTab = -1;
            updateFieldVisibility();
            this.lastInput = null;
        } catch (JSONException e) {
        }
    }

    /** Scan a code into the given field, asking for the camera permission first */
    void requestCameraScan(EditText editText) {

        // The field is stored first, so handleResult writes into it after any permission step.
        this.pendingInput = editText;
        // Runtime permissions exist only from Android M on. Below that, the scanner opens
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            String html = this.cameraMessages.getRationaleMessage();
            View view = View.inflate(context, R.layout.layout_progress_dialog, null);
            TextView messageText = view.findViewById(R.id.text_message);
            messageText.setText(
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                            ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
                            : Html.fromHtml(html)
            );
            messageText.setOnTouchListener(createLinkTouchListener(messageText));
            new ThemedAlertBuilder(context)
                    .setCancelable(false)
                    .setTitle(R.string.title_location_permission)
                    .setView(view)
                    .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                    }
                    )
                    .setNegativeButton(R.string.button_continue, (dialog, which) -> requestPermissions(new String[]{Manifest.permission.CAMERA}, 101))
                    .show();
            // Continue requests the camera permission with code 101, which
            // onRequestPermissionsResult matches to open the scanner. OK only closes the dialog.
            return;
        }

        showScannerSheet();
    }

    /** Show the code scanner in a full-height bottom sheet */
    private void showScannerSheet() {
        View sheetView = View.inflate(this.context, R.layout.layout_bottom_sheet_qr, null);

        ViewGroup container = sheetView.findViewById(R.id.bottom_sheet_container);
        // A new scanner view is created for each sheet.
        this.scannerView = new ZXingScannerView(this);
        container.addView(this.scannerView);

        this.bottomSheet = new BottomSheetDialog(this.context);
        this.bottomSheet.setContentView(sheetView);
        this.bottomSheet.setOnShowListener(dialog -> {
            FrameLayout bottomSheet = this.bottomSheet.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                // A peek height equal to the screen height opens the sheet at full height. The
                // camera starts only after the sheet shows and its view is found.
                BottomSheetBehavior.from(bottomSheet).setPeekHeight(displayMetrics.heightPixels);
                this.scannerView.setResultHandler(OrderActivityV3.this);
                this.scannerView.startCamera();
            }
        });
        this.bottomSheet.setOnDismissListener(dialog -> {
            // Stopping and clearing the scanner here keeps onResume from restarting the camera
            // after the sheet has closed.
            if (this.scannerView != null) {
                this.scannerView.stopCamera();
                this.scannerView = null;
            }
        });
        this.bottomSheet.show();
    }

    /** Open date picker sheet for specified input field */
    void showDatePicker(EditText editText) {

        CalendarView calendarView = new CalendarView(this.context);
        Dialog dialog = new ThemedAlertBuilder(this.context)
                .setView(calendarView)
                .create();
        // The listener is installed when the dialog shows. Picking a date writes it into the field
        // and closes the dialog.
        dialog.setOnShowListener(dialog1 -> calendarView.setOnDateChangeListener((view, year, month, dayOfMonth) -> {
            String day = String.valueOf(dayOfMonth);
            // CalendarView months start at 0, so one is added.
            String monthString = String.valueOf(month + 1);
            String yearString = String.valueOf(year);

            if (day.length() == 1) {
                day = "0" + day;
            }
            if (monthString.length() == 1) {
                monthString = "0" + monthString;
            }

            // Day and month are padded to two digits. Day 5 with month index 2 gives "05/03/"
            // followed by the year.
            editText.setText(day + "/" + monthString + "/" + yearString);
            dialog1.dismiss();
        }
        ));
        dialog.show();
    }

    /** Apply background, border and text colors and the text to the product card */
    private void applyProductInfo(ProductInfo info) {
        // An empty color string keeps the card's current color. Color.parseColor throws
        // IllegalArgumentException for text it cannot parse.
        if (!info.backgroundColor.isEmpty()) {
            this.productCard.setCardBackgroundColor(Color.parseColor(info.backgroundColor));
        }
        if (!info.borderColor.isEmpty()) {
            this.productCard.setStrokeColor(Color.parseColor(info.borderColor));
        }
        if (!info.textColor.isEmpty()) {
            this.productInfoText.setTextColor(Color.parseColor(info.textColor));
        }
        // The message is rendered as HTML, and the card is made visible last.
        String str = info.message;
        this.productInfoText.setText(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        ? Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY)
                        : Html.fromHtml(str)
        );
        this.productCard.setVisibility(View.VISIBLE);
    }

    /** Start speech input for the given field */
    void startVoiceInput(EditText editText) {

        this.pendingInput = editText;
        Intent speechIntent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
        speechIntent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
        // Marks the result as speech for the intentLauncher callback, which writes the first match
        // with all whitespace removed: "0812 3456" becomes "08123456".
        this.pendingAction = 3;
        this.intentLauncher.launch(speechIntent);
    }

    /**
     * Uses the system display density and truncates the result. At density 2.75, 16 dp gives 44 px
     * and 6 dp gives 16 px.
     */
    public int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /** Receive scanner result and set it to the appropriate field */
    @Override
    public void handleResult(Result result) {

        // The text goes into the field chosen by requestCameraScan and fires its watchers.
        // Dismissing the sheet then stops the camera.
        this.pendingInput.setText(result.getText());
        if (this.bottomSheet != null) {
            this.bottomSheet.dismiss();
        }
    }

    /** Open the checkout sheet for a product */
    public void showEditDialog(VoucherAdapter adapter, int position, PpobProduct provider) {

        // Builds a new sheet for the given product. This sheet is separate from the checkoutSheet
        // field, which only gets a sheet through OrderActionListener.onOrderReady.
        CheckoutSheet checkoutSheet = new CheckoutSheet(this);
        // A favorite change is written back to the adapter item at the position given when the
        // sheet opened.
        checkoutSheet.setFavoriteListener((productId, isFavorite) -> {
            PpobProduct updatedProduct = adapter.getItem(position);
            updatedProduct.setFavorite(isFavorite);
            adapter.updateItem(position, updatedProduct);
        }
        );
        checkoutSheet.setSkipDetails(true);
        checkoutSheet.setProduct(provider);

        // The sheet is prefilled from both inputs. The end icon follows the same caption flags
        // that onNameIconClick uses.
        if (targetFields.input.getText() != null) {
            checkoutSheet.setPhone(targetFields.input.getText().toString());
        }
        if (customerFields.input.getText() != null) {
            checkoutSheet.setCustomerId(customerFields.input.getText().toString());

            if (cameraEnabled) {
                checkoutSheet.setEndIcon(ContextCompat.getDrawable(context, R.drawable.ic_round_camera_alt_24));
            } else if (dateEnabled) {
                checkoutSheet.setEndIcon(ContextCompat.getDrawable(context, R.drawable.ic_round_calendar_24));
            }
        }

        checkoutSheet.setCallback(new OrderActionListener(this));

        checkoutSheet.startCheckout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Handle back press
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {

            @Override
            public void handleOnBackPressed() {
                // Back always finishes with a slide-out animation. The toolbar arrow and both
                // not-found exits go through this callback as well.
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
            }
        }
        );

        // Cached product info and the permission texts are read before the launchers that use
        // them.
        this.productCache = this.appManager.getProductInfo();
        this.locationMessages = this.appManager.getPermissionChecker().getLocationPermission();
        this.cameraMessages = this.appManager.getPermissionChecker().getCameraPermission();

        // Activity result launchers must be registered before the activity starts, so both are
        // created here in onCreate.
        intentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), data -> {
            ActivityResult result = (ActivityResult) data;

            // pendingAction 1 means the GPS settings screen returned. The GPS check runs again
            // whatever the result code.
            if (pendingAction == 1) {

                checkLocationSettings();
                return;
            }

            // Speech results are used only on RESULT_OK, taking the first candidate with its
            // whitespace removed.
            if (pendingAction == 3 && result.getResultCode() == Activity.RESULT_OK) {
                Intent resultIntent = result.getData();
                if (pendingInput != null) {
                    ArrayList matches = resultIntent.getStringArrayListExtra("android.speech.extra.RESULTS");
                    if (matches != null) {
                        String cleaned = ((String) matches.get(0)).replaceAll("\\s+", "");
                        pendingInput.setText(cleaned);
                    }
                }
            }
        }
        );

        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), data -> {
            Map permissionsMap = (Map) data;
            Iterator permissionIterator = permissionsMap.entrySet().iterator();

            while (permissionIterator.hasNext()) {
                Entry permissionEntry = (Entry) permissionIterator.next();
                // Only the fine-location entry of the result map is handled; every other entry is
                // skipped.
                if (!((String) permissionEntry.getKey()).equals("android.permission.ACCESS_FINE_LOCATION")) {

                } else if ((Boolean) permissionEntry.getValue()) {
                    // The permission was granted, so the GPS check follows.
                    checkLocationSettings();

                } else {
                    String html = locationMessages.getDeniedMessage();
                    // Denied with a message: OK ends or continues the checkout according to the
                    // mandatory rule, and Settings closes the checkout and opens this app's
                    // details screen.
                    if (!html.isEmpty()) {

                        View view = View.inflate(context, R.layout.layout_progress_dialog, null);
                        TextView messageText = view.findViewById(R.id.text_message);
                        messageText.setText(
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                        ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
                                        : Html.fromHtml(html)
                        );
                        messageText.setOnTouchListener(createLinkTouchListener(messageText));

                        new ThemedAlertBuilder(context)
                                .setCancelable(false)
                                .setTitle(R.string.title_location_permission)
                                .setView(view)
                                .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                                    if (checkoutSheet != null) {
                                        if (locationMessages.getRule().isMandatory()) {
                                            checkoutSheet.dismissSheet();
                                            checkoutSheet = null;
                                        } else {
                                            checkoutSheet.submitRequest(sheetParams);
                                        }
                                    }
                                }
                                )
                                .setNegativeButton(R.string.button_settings, (dialog, which) -> {
                                    if (checkoutSheet != null) {
                                        checkoutSheet.dismissSheet();
                                        checkoutSheet = null;
                                    }
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    Uri uri = Uri.parse("package:" + context.getPackageName());
                                    intent.setData(uri);
                                    // The settings screen opens in a new task, leaves no history
                                    // entry and stays out of the recents list.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                    context.startActivity(intent);
                                }
                                )
                                .show();

                    } else if (checkoutSheet != null) {
                        // Denied with an empty message: the same mandatory rule applies without a
                        // dialog.
                        if (locationMessages.getRule().isMandatory()) {
                            checkoutSheet.dismissSheet();
                            checkoutSheet = null;
                        } else {
                            checkoutSheet.submitRequest(sheetParams);
                        }
                    }
                }
            }
        }
        );

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        setContentView(R.layout.activity_order);

        // Set up the toolbar with the back arrow
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        }

        // The category key comes from the first extra present among product_id, key and id, in
        // that order.
        String key = null;
        if (getIntent().getStringExtra("product_id") != null) {
            key = getIntent().getStringExtra("product_id");
        } else if (getIntent().getStringExtra("key") != null) {
            key = getIntent().getStringExtra("key");
        } else if (getIntent().getStringExtra("id") != null) {
            key = getIntent().getStringExtra("id");
        }

        // With no key, the toast shows and back finishes the activity. The return stops the rest
        // of the setup from running.
        if (key == null) {
            ToastHelper.make(context, "Kategori tidak ditemukan!", Toast.LENGTH_LONG, ToastHelper.DEFAULT).show();
            getOnBackPressedDispatcher().onBackPressed();
            return;
        }

        LinearLayout mainLayout = findViewById(R.id.main_layout);
        // Styling depends on the host. For one configured host the background image becomes a flat
        // color; for another, the divider is hidden.
        if (appManager.getHost2().equals("store-alpha.example")) {
            mainLayout.setBackground(null);
            mainLayout.setBackgroundColor(this.getResources().getColor(R.color.day_neutral_background));
        }

        if (appManager.getHost2().equals("store-beta.example")) {
            findViewById(R.id.divider).setVisibility(View.GONE);
        }

        // A non-zero provider_id takes priority over provider_ids.
        if (getIntent().getIntExtra("provider_id", 0) != 0) {
            hasPreselectedProvider = true;
            selectedProviderId = getIntent().getIntExtra("provider_id", 0);
        } else if (getIntent().hasExtra("provider_ids")) {
            String providerIds = getIntent().getStringExtra("provider_ids");
            Objects.requireNonNull(providerIds);
            // provider_ids holds entries separated by ";", each an id with an optional "|name".
            // The split limit of 2 keeps any further "|" inside the name. For example, "12|A;15"
            // gives {12: "A", 15: ""} and preselects 12, the first id.
            String[] providerArray = providerIds.split(";");
            providerNames = new LinkedHashMap();

            for (String providerName : providerArray) {
                String[] parts = providerName.split("\\|", 2);
                providerNames.put(parts[0], parts.length > 1 ? parts[1] : "");
                if (selectedProviderId == 0) {
                    hasPreselectedProvider = true;
                    // A non-numeric id throws NumberFormatException here.
                    selectedProviderId = Integer.parseInt(parts[0]);
                }
            }
        }

        this.category = appManager.getProductById(key);
        // An unknown category exits the same way as a missing key.
        if (category == null) {
            ToastHelper.make(context, "Kategori tidak ditemukan!", Toast.LENGTH_LONG, ToastHelper.DEFAULT).show();
            getOnBackPressedDispatcher().onBackPressed();
            return;
        }

        setFormatNumbers(category.isExpanded());

        // Load all available providers for this category
        providers = appManager.getFilteredVouchers(category.getId(), providerNames);
        // Load the validators
        validators = appManager.getValidators();

        // Prepare all input views
        customerSection = findViewById(R.id.customer_section);
        voucherSection = findViewById(R.id.voucher_section);

        // The constructor order is label, input, clear button, panel, check button, loading
        // layout, result layout, result text, result list and progress bar. The result layout is
        // therefore the panel_check view, not the panel view.
        customerFields = new InputFieldViews(
                findViewById(R.id.headline_customer),
                findViewById(R.id.text_customer),
                findViewById(R.id.button_clear_customer),
                findViewById(R.id.panel_customer),
                findViewById(R.id.button_check_customer),
                findViewById(R.id.layout_customer_loading),
                findViewById(R.id.panel_check_customer),
                findViewById(R.id.text_result_customer),
                findViewById(R.id.list_result_customer),
                findViewById(R.id.progress_check_customer)
        );

        targetFields = new InputFieldViews(
                findViewById(R.id.headline_target),
                findViewById(R.id.text_target),
                findViewById(R.id.button_clear_target),
                findViewById(R.id.panel_target),
                findViewById(R.id.button_check_target),
                findViewById(R.id.layout_target_loading),
                findViewById(R.id.panel_check_target),
                findViewById(R.id.text_result_target),
                findViewById(R.id.list_result_target),
                findViewById(R.id.progress_check_target)
        );

        // Set up the check buttons

        customerFields.checkButton.setOnClickListener(v -> {
            // Both buttons send the text of both fields, and each click makes a new
            // VoucherChecker. Nothing happens when updateFieldVisibility found no checker.
            if (this.checkoutRequest != null)
                new VoucherChecker(this, customerFields, checkoutRequest)
                        .startChecking(customerFields.input.getText().toString(), targetFields.input.getText().toString());
        });

        targetFields.checkButton.setOnClickListener(v -> {
            if (this.checkoutRequest != null)
                new VoucherChecker(this, targetFields, checkoutRequest)
                        .startChecking(customerFields.input.getText().toString(), targetFields.input.getText().toString());
        });

        customerFields.input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int lengthAfter) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                // The watcher detaches itself while its listeners run. The "rp" formatter calls
                // setText on the same field and would otherwise re-enter this watcher. It is
                // attached again afterwards.
                customerFields.input.removeTextChangedListener(this);

                // Check-button visibility is updated before the listeners run.
                updateFieldVisibility();

                for (InputFieldViews.TextChangeListener textChangeListener : customerFields.watchers) {
                    textChangeListener.afterTextChanged(text);
                }

                customerFields.input.addTextChangedListener(this);
            }
        });

        targetFields.input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int lengthAfter) {}

            @Override
            public void afterTextChanged(Editable text) {
                // The same detach and reattach as the customer watcher, protecting target
                // listeners such as the regex filter and the "rp" formatter.
                targetFields.input.removeTextChangedListener(this);

                updateFieldVisibility();

                for (InputFieldViews.TextChangeListener textChangeListener : targetFields.watchers) {
                    textChangeListener.afterTextChanged(text);
                }

                targetFields.input.addTextChangedListener(this);
            }
        }
        );

        // Setup product card and label to display product info in colored cards.
        productCard = findViewById(R.id.card_product_info);
        productInfoText = findViewById(R.id.text_message);
        productInfoText.setOnTouchListener(createLinkTouchListener(productInfoText));

        // Set up the category & provider tabs
        tabContainer = findViewById(R.id.tab_container);
        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.view_pager);
        // The pager's state is not saved or restored with the activity's views, because setupTabs
        // rebuilds its pages from data.
        viewPager.setSaveFromParentEnabled(false);

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                if (tabAdapter != null && tabAdapter.getKey(position) != null) {
                    // Swiping or tapping a tab selects that tab's provider id and loads its
                    // product info.
                    selectedTab = Integer.parseInt(tabAdapter.getKey(position));
                    loadProductInfo();
                }
            }
        }
        );

        // Registered first, so its index is 0. The normalized number drives the provider tabs, and
        // the clear button shows only while there is text.
        inputListenerIndex = targetFields.addTextListener(s -> {
            String phone = normalizePhone(s.toString());
            filterProvidersByRegex(phone);

            if (s.length() > 0) {
                targetFields.clearButton.setVisibility(View.VISIBLE);
            } else {
                targetFields.clearButton.setVisibility(View.GONE);
            }
        }
        );

        this.customerFields.addTextListener(s -> {
            if (s.length() > 0) {
                customerFields.clearButton.setVisibility(View.VISIBLE);
            } else {
                customerFields.clearButton.setVisibility(View.GONE);
            }
        });

        if (category.getCaption() != null && !category.getCaption().isEmpty()) {
            customerFields.label.setText(category.getCaption());
        }
        if (category.getSubtext() != null && !category.getSubtext().isEmpty()) {
            targetFields.label.setText(category.getSubtext());
        }

        if (category.getTag() != null) {
            // Listing default first does not change the switch: it still applies only when no case
            // matches. Without a tag, the input type from the layout is kept.
            switch (Objects.requireNonNull(category.getTag())) {
                default:
                    this.customerFields.input.setInputType(InputType.TYPE_CLASS_TEXT);
                    break;

                case "rp":
                    this.customerFields.input.setInputType(InputType.TYPE_CLASS_NUMBER);
                    // Keeps only the digits and regroups them with Indonesian separators, so
                    // "1234567" becomes "1.234.567". No digits, or more digits than a long can
                    // hold, make parseLong throw NumberFormatException, and the text is left
                    // unchanged.
                    this.customerFields.addTextListener(s -> {
                        try {
                            String original = s.toString().replaceAll("\\D", "");
                            DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance(new Locale("in", "ID"));
                            decimalFormat.applyPattern("#,##0.###");
                            String formatted = decimalFormat.format(Long.parseLong(original));
                            // This setText runs while the outer watcher is detached. The cursor
                            // then moves to the end of the formatted text.
                            customerFields.input.setText(formatted);
                            if (customerFields.input.getText() != null) {
                                customerFields.input.setSelection(customerFields.input.getText().length());
                            }
                        } catch (NumberFormatException unused) {
                        }
                    }
                    );
                    break;

                case "number":
                    this.customerFields.input.setInputType(InputType.TYPE_CLASS_NUMBER);
                    break;

                case "email":
                    this.customerFields.input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    break;
            }
        }

        if (category.getFooter() != null) {
            switch (Objects.requireNonNull(category.getFooter())) {
                default:
                    // The target field is numeric by default. "text" and "email" change that, and
                    // "rp" adds the same formatter as for the customer field.
                    this.targetFields.input.setInputType(InputType.TYPE_CLASS_NUMBER);
                    break;

                case "rp":
                    this.targetFields.input.setInputType(InputType.TYPE_CLASS_NUMBER);
                    this.targetFields.addTextListener(s -> {
                        try {
                            String original = s.toString().replaceAll("\\D", "");
                            DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance(new Locale("in", "ID"));
                            decimalFormat.applyPattern("#,##0.###");
                            String formatted = decimalFormat.format(Long.parseLong(original));
                            targetFields.input.setText(formatted);
                            if (targetFields.input.getText() != null) {
                                targetFields.input.setSelection(targetFields.input.getText().length());
                            }
                        } catch (NumberFormatException unused) {
                        }
                    }
                    );
                    break;

                case "text":
                    this.targetFields.input.setInputType(InputType.TYPE_CLASS_TEXT);
                    break;

                case "email":
                    this.targetFields.input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    break;
            }
        }

        // The category's isVisible and isEnabled show or hide the customer input section and the
        // target section.
        findViewById(R.id.customer_input_section).setVisibility(category.isVisible() ? View.VISIBLE : View.GONE);
        findViewById(R.id.target_section).setVisibility(category.isEnabled() ? View.VISIBLE : View.GONE);

        // Apply the attributes passed in the intent
        if (!appManager.isDarkMode() && getIntent().hasExtra("attr_background_color") && !Objects.requireNonNull(getIntent().getStringExtra("attr_background_color")).isEmpty()) {
            int color = Color.parseColor(getIntent().getStringExtra("attr_background_color"));
            getWindow().setStatusBarColor(color);
            toolbar.setBackgroundColor(color);
            mainLayout.setBackground(null);
            mainLayout.setBackgroundColor(color);
        }

        ImageView iconImage = findViewById(R.id.image_product_icon);
        iconImage.setVisibility(View.VISIBLE);

        // attr_show_icon defaults to true. Without attr_icon, the icon comes from
        // "/assets/<category id>.png", made absolute by AppManager, with rounded corners.
        if (getIntent().getBooleanExtra("attr_show_icon", true)) {
            if (!getIntent().hasExtra("attr_icon") || Objects.requireNonNull(getIntent().getStringExtra("attr_icon")).isEmpty()) {
                Picasso.get()
                        .load(this.appManager.toAbsoluteUrl(
                                "/assets/" + category.getId() + ".png"))
                        .transform(new RoundedTransformation(10, 0))
                        .error(R.drawable.placeholder_image_shimmer)
                        .into(iconImage);
            } else {
                Picasso.get()
                        .load(getIntent().getStringExtra("attr_icon"))
                        .error(R.drawable.placeholder_image_shimmer)
                        .into(iconImage);
            }
        } else
            iconImage.setVisibility(View.GONE);

        // Title from the intent, else the category title
        if (getIntent().hasExtra("attr_title") && !Objects.requireNonNull(getIntent().getStringExtra("attr_title")).isEmpty()) {
            ((TextView) findViewById(R.id.text_product_name)).setText(getIntent().getStringExtra("attr_title"));
        } else {
            ((TextView) findViewById(R.id.text_product_name)).setText(category.getTitle());
        }

        // Only the picked contact's number is written into the field.
        findViewById(R.id.button_contact_customer).setOnClickListener(v -> openPicker((number, name, photo) -> {
            setTextKeepCursor(customerFields.input, number);
        }
        ));

        findViewById(R.id.button_contact_target).setOnClickListener(v -> openPicker((number, name, photo) -> {
            setTextKeepCursor(targetFields.input, number);
        }
        ));

        // Scan and voice buttons each target their own field through pendingInput.
        findViewById(R.id.button_scan_customer).setOnClickListener(v -> requestCameraScan(customerFields.input));

        findViewById(R.id.button_scan_target).setOnClickListener(v -> requestCameraScan(targetFields.input));

        findViewById(R.id.button_voice_customer).setOnClickListener(v -> startVoiceInput(customerFields.input));

        findViewById(R.id.button_voice_target).setOnClickListener(v -> startVoiceInput(targetFields.input));

        // Cached providers and validators are used when both exist. Otherwise they are fetched,
        // and loadProviders runs after the response.
        if (!providers.isEmpty() && validators.length() > 0) {
            loadProviders();
        } else {
            fetchBalanceAndVouchers(false);
        }

        final LinearLayout recentSection = findViewById(R.id.recent_section);
        // The adapter receives this same list, so deletions from it are visible to the layout
        // listener below.
        final ArrayList recentNumbers = appManager.getRecentNumbers(category.getId());

        if (recentNumbers != null && !recentNumbers.isEmpty()) {
            // The header is the customer label plus " Terakhir" when there is a caption, otherwise
            // the target label.
            if (category.getCaption() != null) {
                ((TextView) findViewById(R.id.text_provider_label)).setText(String.format("%s Terakhir", customerFields.label.getText()));
            } else {
                ((TextView) findViewById(R.id.text_provider_label)).setText(String.format("%s Terakhir", targetFields.label.getText()));
            }

            RecyclerView providerRecyclerView = findViewById(R.id.provider_recycler_view);
            providerRecyclerView.setLayoutManager(new LinearLayoutManager(this.context));
            providerRecyclerView.setItemAnimator(new DefaultItemAnimator());
            providerRecyclerView.setAdapter(new ProviderAdapter(this, recentNumbers, recentSection));

            // On each layout pass, the recent list is hidden while provider tabs are visible and
            // shown otherwise. Once the list is empty, the listener leaves visibility to the
            // snackbar callbacks.
            tabLayout.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                if (recentNumbers.isEmpty()) return;

                if (tabContainer.getVisibility() == View.VISIBLE) {
                    recentSection.setVisibility(View.GONE);
                } else {
                    recentSection.setVisibility(View.VISIBLE);
                }
            }
            );
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuItem menuItem = menu.add(R.string.button_refresh_data);
        menuItem.setVisible(true);
        menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.setIcon(R.drawable.ic_round_refresh_24);
        // Refresh reloads balance, validators and vouchers and replays the target text. Returning
        // false leaves the click open to further handling.
        menuItem.setOnMenuItemClickListener(menuItem1 -> {
            fetchBalanceAndVouchers(true);
            return false;
        }
        );

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is released while the activity is paused.
        if (this.scannerView != null) {
            this.scannerView.stopCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 101 is the request code that requestCameraScan uses.
        if (requestCode == 101) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showScannerSheet();
                return;
            }
            // Camera denied: with a non-empty message, a dialog offers OK, which does nothing, and
            // Settings, which opens this app's details screen. With an empty message, nothing is
            // shown.
            String html = this.cameraMessages.getDeniedMessage();
            if (!html.isEmpty()) {
                View view = View.inflate(this.context, R.layout.layout_progress_dialog, null);
                TextView messageText = view.findViewById(R.id.text_message);
                messageText.setText(
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
                                : Html.fromHtml(html)
                );
                messageText.setOnTouchListener(createLinkTouchListener(messageText));
                new ThemedAlertBuilder(this.context)
                        .setCancelable(false)
                        .setTitle(R.string.title_location_permission)
                        .setView(view)
                        .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                        }
                        )
                        .setNegativeButton(R.string.button_settings, (dialog, which) -> {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.parse("package:" + this.context.getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            this.context.startActivity(intent);
                        }
                        )
                        .show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera restarts only when the scanner sheet is still open.
        if (this.scannerView != null) {
            this.scannerView.setResultHandler(this);
            this.scannerView.startCamera();
        }
    }
}
