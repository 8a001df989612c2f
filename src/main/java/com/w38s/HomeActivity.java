/*
 * Builds the home screen: a drawer, a bottom navigation bar, a toolbar account chip and a list of
 * sections drawn from JSON cached in preferences, which is then refreshed from the server.
 * onCreate wires the views and the two permission launchers, asks for notification and location
 * permission, then calls renderCachedMenus. renderCachedMenus draws the cached page, or calls
 * fetchHomeData when nothing usable is cached; fetchHomeData stores products, menus and config and
 * redraws. Otherwise fetchAccountData sends an account request whose reply HomeDataCallback
 * applies. refreshTopMenu puts the first top section whose cached config parses at index 0 of the
 * list. pendingRequestCode is shared state that tells each launcher callback which request it is
 * answering.
 */
package com.w38s;

import app.dialog.ErrorDialogs;
import app.dialog.PinDialogHelper2;
import app.dialog.TermsDialog;
import app.dialog.ThemedAlertBuilder;
import app.dialog.WebViewDialog;
import app.home.BalanceGridView;
import app.home.ProfileView;
import app.home.PromoSectionView;
import app.ui.adapters.HomeContentBuilder;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import app.loading.LoadingDialog;
import androidx.core.content.ContextCompat;
import com.squareup.picasso.Callback;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.config.AccountHolder;
import app.config.AppSession;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.Picasso;

import app.navigation.BottomMenuBuilder;
import app.navigation.BottomMenuNavigator;
import app.navigation.HttpRequester;
import app.navigation.ToastHelper;
import app.navigation.WebBridge;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends ContactPickerActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Created in onCreate; every server request made in this class goes through it.
     */
    HttpRequester apiClient;
    /**
     * Location permission state from the permission checker. Its rule decides whether location is
     * asked for at all and whether refusing closes the app, and its messages fill the rationale,
     * GPS and denied dialogs.
     */
    AppSession.PermissionState sessionState;
    Toolbar toolbar;
    /**
     * Shared by the notification request and the location request. Its callback in onCreate reads
     * pendingRequestCode to tell which of the two it is answering.
     */
    ActivityResultLauncher permissionLauncher2;
    /**
     * Opens the system location settings; on return it checks GPS again only if pendingRequestCode
     * still equals locationSettingsCode.
     */
    ActivityResultLauncher locationSettingsLauncher;
    RelativeLayout backgroundLayout;
    /**
     * True only when a cached base64 background image was decoded in onCreate. It is copied into
     * each top-section data object as enabled or hasBackground.
     */
    boolean hasHomeBackground;
    SwipeRefreshLayout swipeRefresh;
    BottomNavigationView bottomNav;
    MenuItem chipMenuItem;
    AppBarLayout appBarLayout;
    /**
     * -1 means no request is pending. It is set just before a launcher is started so the shared
     * callbacks can branch. Example: after a location request the value is 22, which is not
     * notificationRequestCode (0), so the callback skips the notification branch and walks the
     * result map.
     */
    int pendingRequestCode = -1;
    final int permissionRequestCode = 22;
    final int locationSettingsCode = 21;
    static int notificationRequestCode = 0;
    /**
     * Set to true at the start of onCreate and cleared at the end of every onResume. The first
     * resume after creation therefore does not call fetchAccountData again, because
     * renderCachedMenus has already started a request.
     */
    boolean skipAutoRefresh;
    boolean autoRefreshEnabled;
    /**
     * Recreated on each renderCachedMenus call. Index 0 holds the top section that
     * refreshTopMenu(true) replaces.
     */
    HomeContentBuilder topMenuController;
    /**
     * Arms the two-press exit in handleBackPress and is reset 2000 ms after the first press.
     */
    boolean backPressedOnce = false;
    TextView userNameView;
    TextView userEmailView;
    Menu navigationMenu;

    /**
     * Does nothing while the rule is disabled. If fine location is already granted it moves on to
     * the GPS check. Otherwise it shows a dialog that cannot be cancelled, built from the
     * rationale HTML, whose links are routed by createLinkTouchListener. Close exits the app only
     * when the rule is mandatory. The grant button starts the request, and the result is handled
     * in the permissionLauncher2 callback registered in onCreate.
     */
    private void requestLocationPermission() {
        if(sessionState.getRule().isEnabled()) {
            if(ContextCompat.checkSelfPermission(context,Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                checkGpsEnabled();

            } else {
                String message = sessionState.getRationaleMessage();
                View inflate = View.inflate(context,R.layout.dialog_message,null);
                TextView textView = inflate.findViewById(R.id.dialog_message);
                // Html.fromHtml with a mode flag needs API 24 (N); older devices use the
                // single-argument form.
                textView.setText(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N ? Html.fromHtml(message,Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(message));
                textView.setOnTouchListener(this.createLinkTouchListener(textView));

                new ThemedAlertBuilder(context)
                    .setCancelable(false)
                    .setTitle(R.string.title_permission_required)
                    .setView(inflate)
                    .setNegativeButton(R.string.btn_close, (dialog, which) -> {
                        if(sessionState.getRule().isMandatory()) {ExitActivity.exitApp(context); }
                    })
                    .setPositiveButton(R.string.btn_give_permission, (dialog, which) -> {
                        // Must be set before launch; otherwise the shared callback could take the
                        // result for the notification answer.
                        pendingRequestCode = this.permissionRequestCode;
                        permissionLauncher2.launch(new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
                    })
                    .show();
            }
        }
    }

    /**
     * Clears the container and builds a fresh HomeContentBuilder that uses
     * TransactionSheetCallbacks for checkout events. refreshTopMenu(false) appends the top section
     * first, so it sits at index 0 before the page sections are added. An empty cached page or
     * unparsable JSON triggers fetchHomeData instead. fetchHomeData calls this method again only
     * after it stores a non-empty page, so that second pass reaches fetchAccountData rather than
     * fetching again.
     */
    private void renderCachedMenus() {
        LinearLayout root = findViewById(R.id.main_menu_lin);
        root.removeAllViews();

        topMenuController = new HomeContentBuilder(this, root, new TransactionSheetCallbacks(this));
        topMenuController.setListener(webBridge);

        refreshTopMenu(false);

        try {
            JSONArray jSONArray = new JSONArray(appManager.getMainPage());
            if(jSONArray.length() == 0) {
                fetchHomeData();
                return;
            }
            // With a non-empty cached page the account data is requested with autoRefresh false,
            // which also allows the privacy policy and payments requests.
            topMenuController.buildSections(jSONArray);
            fetchAccountData(false);
        } catch(JSONException unused) {
            fetchHomeData();
        }
    }

    /**
     * If the system returns no location manager, nothing happens. When GPS is off, the enable
     * button records locationSettingsCode and opens the location source settings; the settings
     * launcher calls this method again on return, so the dialog comes back until GPS is on or the
     * user closes it. When GPS is on, the geolocation page is loaded.
     */
    private void checkGpsEnabled() {
        LocationManager locationManager = (LocationManager)context.getSystemService(context.LOCATION_SERVICE);

        if(locationManager!=null) {
            if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                String message = sessionState.getGpsMessage();
                View inflate = View.inflate(context,R.layout.dialog_message,null);
                TextView textView = inflate.findViewById(R.id.dialog_message);
                textView.setText(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N ? Html.fromHtml(message,Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(message));
                textView.setOnTouchListener(this.createLinkTouchListener(textView));

                new ThemedAlertBuilder(context)
                    .setCancelable(false)
                    .setTitle(R.string.title_location_disabled)
                    .setView(inflate)
                    .setNegativeButton(R.string.btn_close, (dialog, which) -> {
                        // Closing only exits when the location rule is mandatory; otherwise the
                        // app goes on without a position.
                        if(sessionState.getRule().isMandatory()) {ExitActivity.exitApp(context); }
                    })
                    .setPositiveButton(R.string.btn_enable, (dialog, which) -> {
                        this.pendingRequestCode = this.locationSettingsCode;
                        locationSettingsLauncher.launch(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
                    })
                    .show();
            } else {
                loadGeolocationPage();
            }
        }
    }

    /**
     * Requests the page-building data in one call. Each wanted item is sent as a requests[n]
     * parameter; indices 5 to 7 are not used here. The spinner is stopped on every outcome. A
     * reply with success false shows the server message, and a parse failure shows the exception
     * text or a generic server-error string.
     */
    private void fetchHomeData() {
        Map<String,String> params = appManager.buildRequestParams();
        params.put("requests[0]", "products");
        params.put("requests[1]", "main_page");
        params.put("requests[2]", "top_menu_v2");
        params.put("requests[3]", "top_menu");
        params.put("requests[4]", "bottom_menu");
        params.put("requests[8]", "config");
        apiClient.request(appManager.buildApiUrl("get"),params,new HttpRequester.ResponseCallback() {
            @Override
            public void onSuccess(String str) {
                swipeRefresh.setRefreshing(false);
                try {
                    JSONObject root = new JSONObject(str);
                    if(root.getBoolean("success")) {
                        appManager.saveConfig(root);
                        appManager.setProducts(root.getJSONObject("products").getJSONArray("results"));
                        // other_menu is stored only when the reply contains it; an older cached
                        // value is kept otherwise.
                        String maybeOtherMenu = root.has("other_menu") ? root.getJSONObject("other_menu").getJSONArray("results").toString() : null;
                        if(maybeOtherMenu != null) {
                            appManager.getPrefs().edit().putString("other_menu", maybeOtherMenu).apply();
                        }
                        // The v3 to v5 top menu keys are always deleted, so only the v2 and plain
                        // top menu keys feed refreshTopMenu.
                        appManager.getPrefs().edit().remove("custom_top_menu_v5").apply();
                        appManager.getPrefs().edit().remove("custom_top_menu_v4").apply();
                        appManager.getPrefs().edit().remove("custom_top_menu_v3").apply();
                                                // Each menu key is stored when its block reports
                                                // success and removed otherwise, so a menu the
                                                // server stops sending also disappears from the
                                                // cache.
                                                if(root.has("top_menu_v2") && root.getJSONObject("top_menu_v2").getBoolean("success")) {
                             appManager.getPrefs().edit().putString("custom_top_menu_v2", root.getJSONObject("top_menu_v2").getJSONObject("results").toString()).apply();
                         } else {
                             appManager.getPrefs().edit().remove("custom_top_menu_v2").apply();
                         }
                         if(root.has("top_menu") && root.getJSONObject("top_menu").getBoolean("success")) {
                             JSONObject jSONObject2 = root.getJSONObject("top_menu").getJSONObject("results");
                             appManager.getPrefs().edit().putString("custom_top_menu", jSONObject2.toString()).apply();
                         } else {
                             appManager.getPrefs().edit().remove("custom_top_menu").apply();
                         }
                         if(root.has("bottom_menu") && root.getJSONObject("bottom_menu").getBoolean("success")) {
                             JSONObject results = root.getJSONObject("bottom_menu").getJSONObject("results");
                             // Comparing the serialized JSON avoids rebuilding the bottom bar when
                             // nothing changed. Example: a cached string equal to
                             // results.toString() skips both the write and
                             // BottomMenuBuilder.apply.
                             if(!appManager.getPrefs().getString("custom_bottom_menu","").equals(results.toString())) {
                                 appManager.getPrefs().edit().putString("custom_bottom_menu", results.toString()).apply();
                                 BottomMenuBuilder.apply(context,(BottomNavigationView)findViewById(R.id.btm_nav),results);
                             }
                         } else {
                             appManager.getPrefs().edit().remove("custom_bottom_menu").apply();
                         }
                         // An empty main_page result keeps the current cached page and screen;
                         // only a non-empty one replaces the cache and redraws through
                         // renderCachedMenus.
                         if(root.getJSONObject("main_page").getJSONArray("results").length()>0) {
                             appManager.setMainPage(root.getJSONObject("main_page").getJSONArray("results"));
                             renderCachedMenus();
                         }
                    } else {
                        ErrorDialogs.showErrorDialog(context,root.getString("message"),true);
                    }
                } catch(JSONException e) {
                    ErrorDialogs.showErrorDialog(context,e.getMessage()!=null ? e.getMessage() : getString(R.string.error_server_response),false);
                }
            }
            @Override
            public void onError(String message) {
                swipeRefresh.setRefreshing(false);
                ErrorDialogs.showErrorDialog(context,message==null ? getString(R.string.error_server_response) : message,false);
            }
        });
    }

    /**
     * Builds a privacy sheet that cannot be cancelled. Button listeners and layout tweaks are
     * attached once the sheet is shown. Exit closes the app. Close stores show_privacy_policy
     * false, which stops later fetchAccountData(false) calls from requesting the policy and
     * payments again.
     */
    private BottomSheetDialog createPolicyBottomSheet(View dialogView) {
        BottomSheetDialog bottomSheet = new BottomSheetDialog(context);
        bottomSheet.setContentView(dialogView);
        bottomSheet.setCancelable(false);
        bottomSheet.setOnShowListener(dialog -> {
            dialogView.findViewById(R.id.btn_exit).setOnClickListener(v -> {
                dialog.dismiss();
                ExitActivity.exitApp(context);
            });

            dialogView.findViewById(R.id.btn_close).setOnClickListener(v -> {
                dialog.dismiss();
                appManager.getPrefs().edit().putBoolean("show_privacy_policy",false).apply();
            });

            Window window = bottomSheet.getWindow();

            if(window!=null) {
                // Removing the dim flag keeps the screen behind the sheet undarkened.
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }

            FrameLayout sheet = bottomSheet.findViewById(R.id.design_bottom_sheet);

            if(sheet!=null) {
                // The peek height is set to the measured height of the content view, so the
                // collapsed sheet shows the whole view.
                BottomSheetBehavior.from(sheet).setPeekHeight(dialogView.getHeight());
            }
        });
        return bottomSheet;
    }

    /**
     * Fetches only the privacy policy behind a loading dialog that cannot be cancelled, and shows
     * it read-only in the sheet. If the reply has no privacy_policy, fails to parse, or the
     * request fails, the configured privacy_url (default "privacy-policy") is opened through
     * handleUrl instead. A reply with success false only dismisses the loading dialog.
     */
    private void showPrivacyPolicy() {
        Map<String,String> params = appManager.buildRequestParams();
        LoadingDialog loading = new LoadingDialog.LoadingDialogBuilder(context)
            .setMessage(getString(R.string.msg_loading)).setCancelable(false).build();
        params.put("requests[0]","privacy_policy");
        loading.show();
        apiClient.request(appManager.buildApiUrl("get"),params,new HttpRequester.ResponseCallback() {
            @Override
            public void onSuccess(String str) {
                loading.dismiss();
                try {
                    JSONObject root = new JSONObject(str);
                    if(root.getBoolean("success")) {
                        if(root.has("privacy_policy")) {
                            showPolicyContent(root.getJSONObject("privacy_policy").getString("content"),false);
                        } else {
                            appManager.handleUrl(appManager.getConfigValue("privacy_url","privacy-policy").toString());
                        }
                    }
                } catch(JSONException e) {
                    appManager.handleUrl(appManager.getConfigValue("privacy_url","privacy-policy").toString());
                }
            }
            @Override
            public void onError(String message) {
                loading.dismiss();
                appManager.handleUrl(appManager.getConfigValue("privacy_url","privacy-policy").toString());
            }
        });
    }

    /**
     * withActions false gives the read-only form used from the drawer: the exit button is hidden
     * and close becomes a full-width Back. true, used by HomeDataCallback, keeps both buttons, so
     * closing records acceptance. The close button stays disabled until onPageFinished fires, so
     * the sheet cannot be closed before the page has loaded.
     */
    final void showPolicyContent(String html, boolean withActions) {
        View dialogView = View.inflate(context, R.layout.dialog_privacy_policy,null);
        ((TextView)dialogView.findViewById(R.id.title)).setText(R.string.title_privacy_policy);
        WebView webView = dialogView.findViewById(R.id.web_view);

        if(!withActions) {
            dialogView.findViewById(R.id.btn_exit).setVisibility(View.GONE);
            MaterialButton closeBtn = dialogView.findViewById(R.id.btn_close);
            closeBtn.setText(R.string.btn_back);
            closeBtn.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT));
        }

        dialogView.findViewById(R.id.progress_layout).setVisibility(View.GONE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view,WebResourceRequest request,WebResourceError error) {
                // Only a failure of the main document hides the web view; failed sub-resources
                // leave it as is.
                if(request.isForMainFrame()) {
                    webView.setVisibility(View.GONE);
                }
            }
            @Override
            public void onPageFinished(WebView view,String url) {
                dialogView.findViewById(R.id.btn_close).setEnabled(true);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,String url) {
                // Returning true for every URL keeps link taps from navigating inside the policy
                // view.
                return true;
            }
        });
        webView.getSettings().setUserAgentString("WebView");
        appManager.loadHtml(this, webView, html, webBridge);
        dialogView.findViewById(R.id.btn_close).setEnabled(false);
        createPolicyBottomSheet(dialogView).show();
    }

    /**
     * An empty array leaves the drawer untouched. Otherwise the nav_others group is removed first,
     * so repeated account refreshes do not add duplicates. An entry whose label equals the
     * localized contact-us string reuses the built-in item. Its click listener returns true, which
     * consumes the click before onNavigationItemSelected and opens the server URL instead of
     * ContactUsActivity. Other entries are added to nav_others with an icon chosen by label. A
     * malformed entry stops the loop but keeps the items already added. Example:
     * [{"label":"Help","url":"/help"}] adds one Help item that opens ensureAbsoluteUrl("/help").
     */
    final void addNavigationItems(JSONArray jSONArray) {
        if (jSONArray.length() > 0) {
            this.navigationMenu.removeGroup(R.id.nav_others);
            try {
                BottomMenuBuilder bmb = new BottomMenuBuilder(context);
                for (int i = 0; i < jSONArray.length(); i++) {
                    JSONObject jSONObject = jSONArray.getJSONObject(i);
                    String url = jSONObject.getString("url");
                    String label = jSONObject.getString("label");

                    if(label.equals(getString(R.string.nav_contact_us))) {
                        MenuItem contactDefaultItem = navigationMenu.findItem(R.id.nav_contact_us);
                        contactDefaultItem.setOnMenuItemClickListener(item -> {
                            appManager.handleUrl(appManager.ensureAbsoluteUrl(url));
                            ((DrawerLayout)findViewById(R.id.drawer_layout)).closeDrawer(8388611);
                            return true;
                        });

                        applyBoldTitle(contactDefaultItem);
                    } else {
                        MenuItem contactItem = navigationMenu.add(R.id.nav_others,Menu.NONE,Menu.NONE,label);
                        contactItem.setIcon(bmb.getIcon(label));
                        contactItem.setOnMenuItemClickListener(item -> {
                        appManager.handleUrl(appManager.ensureAbsoluteUrl(url));
                        ((DrawerLayout)findViewById(R.id.drawer_layout)).closeDrawer(8388611);
                            return true;
                        });
                        applyBoldTitle(contactItem);
                    }
                }
            } catch(JSONException ignored) {}
        }
    }

    /**
     * Does nothing until onCreateOptionsMenu has created chipMenuItem, and hides the chip when the
     * account has no toolbar button. The icon is loaded by Picasso into a throwaway ImageView,
     * then its drawable is moved onto the chip. An "end" position puts it in the close-icon slot
     * after the text; any other value puts it in the chip-icon slot. A failed load clears both
     * slots. The click handler is set only for a non-empty URL.
     */
    final void updateAccountChip() {
        AccountHolder account = AccountHolder.getInstance(context);
        if(chipMenuItem!=null) {
            if(account.toolbarButton != null) {
                View chipContainer = chipMenuItem.getActionView();
                Chip userChip = chipContainer.findViewById(R.id.user_chip);
                userChip.setText(account.toolbarButton.label);

                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                    userChip.setTooltipText(account.toolbarButton.label);
                }

                if(!account.toolbarButton.iconUrl.isEmpty()) {
                    ImageView chipIcon = new ImageView(context);
                    Picasso.get().load(appManager.appendThemeParam(account.toolbarButton.iconUrl))
                        .into(chipIcon,new Callback() {
                            @Override
                            public void onError(Exception exc) {
                                userChip.setChipIconVisible(false);
                                userChip.setCloseIconVisible(true);
                                userChip.setChipIcon(null);
                                userChip.setCloseIcon(null);
                            }
                            @Override
                            public void onSuccess() {
                                userChip.setChipIcon(chipIcon.getDrawable());
                                if(account.toolbarButton.iconPosition.equals("end")) {
                                    userChip.setCloseIcon(chipIcon.getDrawable());
                                    userChip.setCloseIconVisible(true);
                                    userChip.setChipIcon(null);
                                    userChip.setChipIconVisible(false);
                                } else {
                                    userChip.setChipIcon(chipIcon.getDrawable());
                                    userChip.setChipIconVisible(true);
                                    userChip.setCloseIcon(null);
                                    userChip.setCloseIconVisible(false);
                                }
                            }
                        });
                }

                // Custom colors apply only in light mode. The theme defaults are set first and
                // then overridden by each non-empty value. Color.parseColor throws
                // IllegalArgumentException on a string it cannot parse.
                if(!appManager.isDarkMode()) {
                    userChip.setChipBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
                    userChip.setChipStrokeColor(ColorStateList.valueOf(getResources().getColor(R.color.colorOnSurface)));
                    userChip.setTextColor(getResources().getColor(R.color.colorOnSurface));

                    if(!account.toolbarButton.colors.background.isEmpty()) {
                        userChip.setChipBackgroundColor(ColorStateList.valueOf(Color.parseColor(account.toolbarButton.colors.background)));
                    }

                    if(!account.toolbarButton.colors.stroke.isEmpty()) {
                        userChip.setChipStrokeColor(ColorStateList.valueOf(Color.parseColor(account.toolbarButton.colors.stroke)));
                    }

                    if (!account.toolbarButton.colors.text.isEmpty()) {
                        userChip.setTextColor(Color.parseColor(account.toolbarButton.colors.text));
                    }
                }

                // The caret next to the chip is shown, and tinted when an indicator color is
                // given, only when showIndicator is set.
                if(account.toolbarButton.showIndicator) {
                    ImageView caretIcon = chipContainer.findViewById(R.id.chip_image_view);

                    if (!account.toolbarButton.colors.indicator.isEmpty()) {
                        caretIcon.setImageTintList(ColorStateList.valueOf(Color.parseColor(account.toolbarButton.colors.indicator)));
                    }

                    caretIcon.setVisibility(View.VISIBLE);
                } else {
                    chipContainer.findViewById(R.id.chip_image_view).setVisibility(View.GONE);
                }

                chipMenuItem.setVisible(true);

                if(!account.toolbarButton.url.isEmpty()) {
                    userChip.setOnClickListener(v -> appManager.handleUrl(account.toolbarButton.url));
                }
            } else {
                chipMenuItem.setVisible(false);
            }
        }
    }

    // Falls back from the V2 top menu to V1, then to the plain balance header.
    final void refreshTopMenu(boolean resetView) {
        // resetView true replaces index 0 of the section list and is used after HomeDataCallback
        // refreshes the cache; false appends, and is used while renderCachedMenus builds a fresh
        // list.
        if(!applyTopMenuV2(resetView)) {
            if(!applyTopMenuV1(resetView)) {
                applyBalanceMenu(resetView);
            }
        }
    }

    /**
     * Returns false when no V1 config is cached or it fails to parse; a parse failure also shows
     * an error toast. A missing "menu" key throws from config.get, so the balance header is used
     * instead. Without flash_info the banner is left null.
     */
    private boolean applyTopMenuV1(boolean reset) {
        if(!appManager.getPrefs().contains("custom_top_menu")) {
            return false;
        }
        try {
            JSONObject config = new JSONObject(appManager.getPrefs().getString("custom_top_menu", "{}"));
            PromoSectionView.PromoSectionData v1Config = new PromoSectionView.PromoSectionData();
            if(config.has("background_color")) {
                v1Config.backgroundColor = config.getString("background_color");
            }
            if(config.has("divider_color")) {
                v1Config.sectionTitle = config.getString("divider_color");
            }
            v1Config.header = PromoSectionView.PromoHeaderView.PromoHeaderData.parse(config);
            v1Config.grid = PromoSectionView.PromoGridView.PromoGridData.parse(config.get("menu"));
            if(config.has("flash_info")) {
                v1Config.banner = PromoSectionView.PromoBannerView.PromoBannerData.parse(config.getJSONObject("flash_info"));
            } else {
                v1Config.banner = null;
            }
            v1Config.enabled = this.hasHomeBackground;
            if(reset) {
                topMenuController.replaceView(0,v1Config);
            } else {
                topMenuController.addView(v1Config);
            }
            return true;
        } catch (JSONException e) {
            ToastHelper.make(context, "Top Menu V1 Error!", Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
            return false;
        }
    }

    /**
     * The app bar is hidden before anything else and shown again on both failure paths, so it is
     * visible exactly when no V2 section is drawn. The config needs "icon", a "text" array of at
     * least two strings and a "button" object; if any is missing the JSONException sends
     * refreshTopMenu on to V1. Example: text ["Hi","Welcome"] gives the title "Hi" and the message
     * "Welcome".
     */
    private boolean applyTopMenuV2(boolean reset) {
        appBarLayout.setVisibility(View.GONE);
        if(!appManager.getPrefs().contains("custom_top_menu_v2")) {
            appBarLayout.setVisibility(View.VISIBLE);
            return false;
        }
        try {
            JSONObject config = new JSONObject(appManager.getPrefs().getString("custom_top_menu_v2", "{}"));
            ProfileView.ProfileData v2Config = new ProfileView.ProfileData();
            v2Config.hasBackground = this.hasHomeBackground;
            v2Config.imageUrl = config.getString("icon");
            v2Config.title = config.getJSONArray("text").getString(0);
            v2Config.message = config.getJSONArray("text").getString(1);
            // An empty button text means no primary link, so the link object is set to null
            // instead of filled.
            if(!config.getJSONObject("button").getString("text").isEmpty()) {
                v2Config.primaryLink.text = config.getJSONObject("button").getString("text");
                v2Config.primaryLink.url = config.getJSONObject("button").getString("url");
            } else {
                v2Config.primaryLink = null;
            }
            if(config.has("right_img_btn")) {
                v2Config.iconLink.text = config.getJSONObject("right_img_btn").getString("src");
                v2Config.iconLink.url = config.getJSONObject("right_img_btn").getString("url");
            } else {
                v2Config.iconLink = null;
            }
            if(config.has("headline_menu")) {
                v2Config.summary.color = config.getJSONObject("headline_menu").getString("bg_color");
                // headline_menu must hold at least two entries; only the first two fill the
                // summary, and with fewer the lookup throws and V2 is dropped.
                JSONArray arr = config.getJSONObject("headline_menu").getJSONArray("menu");
                v2Config.summary.first.text = arr.getJSONObject(0).getString("title");
                v2Config.summary.first.subtitle = arr.getJSONObject(0).getString("value");
                v2Config.summary.first.extra = arr.getJSONObject(0).getString("url");
                v2Config.summary.second.text = arr.getJSONObject(1).getString("title");
                v2Config.summary.second.subtitle = arr.getJSONObject(1).getString("value");
                v2Config.summary.second.extra = arr.getJSONObject(1).getString("url");
            } else {
                v2Config.summary = null;
            }
            v2Config.gridData = PromoSectionView.PromoGridView.PromoGridData.parse(config.get("menu"));
            if(config.has("flash_info")) {
                JSONObject bannerObj = config.getJSONObject("flash_info");
                v2Config.bannerData.icon = bannerObj.getString("icon");
                v2Config.bannerData.title = bannerObj.getString("title");
                v2Config.bannerData.message = bannerObj.getString("message");
                v2Config.bannerData.button.text = bannerObj.getJSONObject("button").getString("text");
                v2Config.bannerData.button.url = bannerObj.getJSONObject("button").getString("url");
            } else {
                v2Config.bannerData = null;
            }
            if(reset) {
                topMenuController.replaceView(0,v2Config);
            } else {
                topMenuController.addView(v2Config);
            }
            return true;
        } catch (JSONException unused4) {
            appBarLayout.setVisibility(View.VISIBLE);
            ToastHelper.make(context, "Top Menu V2 Error!", Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
            return false;
        }
    }

    /**
     * Cannot fail, so it is the last fallback. The name comes from the cached balance_str (or the
     * undefined string) and the balance field from the cached notification_count (or 0).
     */
    private void applyBalanceMenu(boolean reset) {
        BalanceGridView.BalanceData balanceConfig = new BalanceGridView.BalanceData();
        balanceConfig.enabled = this.hasHomeBackground;
        balanceConfig.name = appManager.getPrefs().getString("balance_str", getString(R.string.msg_undefined));
        balanceConfig.balance = appManager.getPrefs().getInt("notification_count", 0);
        if(reset) {
            topMenuController.replaceView(0,balanceConfig);
        } else {
            topMenuController.addView(balanceConfig);
        }
    }

    /**
     * Shows the hidden web view and grants every geolocation prompt (allowed, not retained) and
     * every resource request it raises. It then loads a small script that reads the current
     * position and passes latitude and longitude to w38s.setLatLong on the web bridge. A failed
     * position lookup is ignored by the script.
     */
    private void loadGeolocationPage() {
        WebView webView = findViewById(R.id.web_view);
        webView.setVisibility(View.VISIBLE);
        appManager.configureWebView(this,webView, webBridge);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,GeolocationPermissions.Callback callback) {
                callback.invoke(origin,true,false);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                request.grant(request.getResources());
            }
        });
        appManager.loadHtml(this,webView,"<script>\n        if (navigator.geolocation) {\n            navigator.geolocation.getCurrentPosition(function (e) {\n                w38s.setLatLong(e.coords.latitude, e.coords.longitude);\n            }, function (e) {});\n        }\n    </script>", this.webBridge);
    }

    /**
     * The web view client and the load are set up inside the show listener, so the dialog already
     * exists when PopupWebViewClient may dismiss it. The URL first goes through buildAutologinUrl.
     */
    private void showPopupWebView(String url) {
        View webDialog = View.inflate(context,R.layout.dialog_webview,null);
        ProgressBar progressBar = webDialog.findViewById(R.id.progress_bar);
        WebView webView = webDialog.findViewById(R.id.web_view);

        AlertDialog dialog = new ThemedAlertBuilder(context).setView(webDialog).setCancelable(true).create();
        dialog.setOnShowListener(d -> {
            webView.setWebViewClient(new PopupWebViewClient(this, dialog, progressBar, webView, url));
            appManager.configureWebView(this, webView, webBridge);
            webView.loadUrl(appManager.buildAutologinUrl(url));
        });

        dialog.show();
    }

    /**
     * Returns without showing anything when "message" is absent. cancelable and dismissable
     * default to true when missing. Each button is used only when its key holds an array of
     * [label, url]. An empty or null URL dismisses the dialog, or exits the app when dismissable
     * is false. A URL dismisses when allowed and is then opened. Example: ["Open","/promo"] with
     * dismissable false opens /promo and leaves the dialog up. The labels and message can throw
     * JSONException to the caller.
     */
    final void showPopupDialog(JSONObject config) throws JSONException {
        if(!config.has("message")) {
            return;
        }
        View popupView = View.inflate(context,R.layout.dialog_message_box3,null);
        popupView.findViewById(R.id.green_dot).setVisibility(View.GONE);
        popupView.findViewById(R.id.btn_link).setVisibility(View.GONE);
        TextView titleView = popupView.findViewById(R.id.title);
        if(config.has("title")) {
            titleView.setMaxLines(2);
            titleView.setText(config.getString("title"));
        } else {
            titleView.setText(getString(R.string.titleMessage));
        }
        ((TextView)popupView.findViewById(R.id.message)).setText(config.getString("message"));
        // A key that is present but not a boolean makes getBoolean throw, which aborts the popup.
        boolean isCancelable = !config.has("cancelable") || config.getBoolean("cancelable");
        boolean isDimissable = !config.has("dismissable") || config.getBoolean("dismissable");
        JSONArray primaryAction = config.has("positive_button") && config.get("positive_button") instanceof JSONArray ? config.getJSONArray("positive_button") : null;
        JSONArray secondaryAction = config.has("negative_button") && config.get("negative_button") instanceof JSONArray ? config.getJSONArray("negative_button") : null;
        JSONArray thirdAction = !config.has("neutral_button") || !(config.get("neutral_button") instanceof JSONArray) ? null : config.getJSONArray("neutral_button");
        ThemedAlertBuilder builder = new ThemedAlertBuilder(context);
        builder.setView(popupView);
        builder.setCancelable(isCancelable);

        if(primaryAction != null) {
            // Buttons are created with null listeners and given click handlers after show through
            // getButton, so a click runs the handlers below instead of the builder's automatic
            // dismiss.
            builder.setPositiveButton(primaryAction.getString(0),null);
        }

        if(secondaryAction != null) {
            builder.setNegativeButton(secondaryAction.getString(0),null);
        }

        if(thirdAction != null) {
            builder.setButtonText(thirdAction.getString(0),null);
        }

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dlg -> {
            if(primaryAction!=null) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
                    try {
                        if(primaryAction.isNull(1) || primaryAction.getString(1).isEmpty()) {
                            if (isDimissable) {
                                dialog.dismiss();
                            } else {
                                ExitActivity.exitApp(context);
                            }
                        } else {
                            if(isDimissable) {
                                dialog.dismiss();
                            }
                            appManager.handleUrl(primaryAction.getString(1));
                        }
                    } catch(JSONException e) {
                        if(isDimissable) {
                            dialog.dismiss();
                        } else {
                            ExitActivity.exitApp(context);
                        }
                    }
                });
            }
            if(secondaryAction!=null) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> {
                    try {
                        if(secondaryAction.isNull(1) || secondaryAction.getString(1).isEmpty()) {
                            if (isDimissable) {
                                dialog.dismiss();
                            } else {
                                ExitActivity.exitApp(context);
                            }
                        } else {
                            if(isDimissable) {
                                dialog.dismiss();
                            }
                            appManager.handleUrl(secondaryAction.getString(1));
                        }
                    } catch(JSONException e) {
                        if(isDimissable) {
                            dialog.dismiss();
                        } else {
                            ExitActivity.exitApp(context);
                        }
                    }
                });
            }
            if(thirdAction!=null) {
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> {
                    try {
                        if(thirdAction.isNull(1) || thirdAction.getString(1).isEmpty()) {
                            if (isDimissable) {
                                dialog.dismiss();
                            } else {
                                ExitActivity.exitApp(context);
                            }
                        } else {
                            if(isDimissable) {
                                dialog.dismiss();
                            }
                            appManager.handleUrl(thirdAction.getString(1));
                        }
                    } catch(JSONException e) {
                        if(isDimissable) {
                            dialog.dismiss();
                        } else {
                            ExitActivity.exitApp(context);
                        }
                    }
                });
            }
        });

        dialog.show();
    }

    /**
     * autoRefresh is true only from onResume and false from renderCachedMenus. The privacy_policy
     * and payments requests (indices 5 and 6) are added only for a non-auto fetch while
     * show_privacy_policy is unset or true; index 7 is never sent. HomeDataCallback receives the
     * same flag as fromResume.
     */
    private void fetchAccountData(boolean autoRefresh) {
        Map<String,String> params = this.appManager.buildRequestParams();
        params.put("requests[0]", "account");
        params.put("requests[1]", "navigation_menu");
        params.put("requests[2]", "unread_notification_count");
        params.put("requests[3]", "popup");
        params.put("requests[4]", "config");

        if(!autoRefresh && this.appManager.getPrefs().getBoolean("show_privacy_policy",true)) {
            params.put("requests[5]", "privacy_policy");
            params.put("requests[6]", "payments");
        }

        params.put("requests[8]", "toolbar_button");
        params.put("requests[9]", "top_menu_v2");
        params.put("requests[10]", "top_menu");
        params.put("requests[11]", "bottom_menu");
        this.apiClient.request(this.appManager.buildApiUrl("get"), params, new HomeDataCallback(this, autoRefresh));
    }

    /**
     * The view's text must be a Spanned, as Html.fromHtml returns, or the cast fails. The touch
     * point is turned into a text offset and the URLSpan at that offset is looked up. "tos" and
     * "privacy-policy" open the in-app terms and policy dialogs, where declining exits the app
     * when the location rule is mandatory; any other URL goes to handleUrl. It returns false when
     * a link was hit and true otherwise.
     */
    private View.OnTouchListener createLinkTouchListener(TextView view) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v,MotionEvent event) {
                Spanned buffer = (Spanned)view.getText();
                int clickPosition = appManager.getOffsetForPoint(view,event.getX(),event.getY());
                URLSpan[] linkSpans = buffer.getSpans(clickPosition,clickPosition,URLSpan.class);
                if(linkSpans.length > 0) {
                    if(linkSpans[0].getURL().equals("tos")) {
                        new TermsDialog(HomeActivity.this, true).setListener(new TermsDialog.Listener() {
                            @Override
                            public void onAccept() {}
                            @Override
                            public void onDecline() {
                                if (sessionState.getRule().isMandatory()) {
                                    ExitActivity.exitApp(context);
                                }
                            }
                        }).show();
                    } else if(linkSpans[0].getURL().equals("privacy-policy")) {
                        new WebViewDialog(HomeActivity.this, true).setListener(new WebViewDialog.WebDialogListener() {
                            @Override
                            public void onAccept() {}
                            @Override
                            public void onDecline() {
                                if(sessionState.getRule().isMandatory()) {
                                    ExitActivity.exitApp(context);
                                }
                            }
                        }).show();
                    } else {
                        appManager.handleUrl(linkSpans[0].getURL());
                    }
                    return false;
                }
                return true;
            }
        };
    }

    /**
     * An open drawer is closed first. Otherwise the first press shows a toast and arms
     * backPressedOnce for 2000 ms, and a second press inside that window exits the app.
     */
    public void handleBackPress() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        if(drawer.isDrawerOpen(8388611)) {
            drawer.closeDrawer(8388611);
        } else if(backPressedOnce) {
            ExitActivity.exitApp(context);
        } else {
            backPressedOnce = true;
            Toast.makeText(this,getString(R.string.msg_exit_app),Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(() -> backPressedOnce = false,2000L);
        }
    }

    /**
     * Each known item opens its screen, and privacy shows the in-app policy sheet; an unknown id
     * only closes the drawer. Returning true marks the item as handled. The contact-us branch is
     * reached only while addNavigationItems has not set its own listener on that item.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if(id == R.id.nav_balance) {
            startActivity(new Intent(this,AccountActivity.class));
        } else if(id == R.id.nav_testimonial) {
            startActivity(new Intent(this,TestimonialActivity.class));
        } else if(id == R.id.nav_blog) {
            startActivity(new Intent(this,BlogActivity.class));
        } else if(id == R.id.nav_tos) {
            startActivity(new Intent(this,TosActivity.class));
        } else if(id == R.id.nav_privacy) {
            showPrivacyPolicy();
        } else if(id == R.id.nav_faq) {
            startActivity(new Intent(this,FaqActivity.class));
        } else if(id == R.id.nav_contact_us) {
            startActivity(new Intent(this,ContactUsActivity.class));
        } else if(id == R.id.nav_transactions) {
            startActivity(new Intent(this,TransactionsActivity.class));
        } else if(id == R.id.nav_account) {
            startActivity(new Intent(this,BalanceActivity.class));
        } else if(id == R.id.nav_notifications) {
            startActivity(new Intent(this,NotificationActivity.class));
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(8388611);
        return true;
    }

    public void menuClickListener(MenuItem menuItem) {
        // The home item is ignored because this screen is already home.
        if(menuItem.getItemId() != R.id.ibtnNavHome) {
            BottomMenuNavigator.navigateByMenuItem(this,menuItem);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the onResume that follows creation skips the auto refresh.
        skipAutoRefresh = true;
        super.onCreate(savedInstanceState);

        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBackPress();
            }
        });

        // The bridge must exist before renderCachedMenus and loadGeolocationPage hand it to the
        // content builder and web views.
        webBridge = new WebBridge(this);
        autoRefreshEnabled = (boolean)appManager.getConfigValue("home_auto_refresh",false);
        apiClient = new HttpRequester(this);
        setContentView(R.layout.activity_home);
        overridePendingTransition(0, 0);
        toolbar = findViewById(R.id.toolbar);
        appBarLayout = findViewById(R.id.app_bar_layout);
        backgroundLayout = findViewById(R.id.bg_layout);
        String bgImage = appManager.getPrefs().getString("home_bg_image","");

        // A cached background image is decoded from base64, and the toolbar and app bar
        // backgrounds are cleared so the image shows through.
        if(!bgImage.isEmpty()) {
            hasHomeBackground = true;
            byte[] data = Base64.decode(bgImage,Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(data,0,data.length);
            findViewById(R.id.bg_image).setBackground(new BitmapDrawable(getResources(),bitmap));
            appBarLayout.setBackground(null);
            toolbar.setBackground(null);
        }

        sessionState = appManager.getPermissionChecker().getLocationPermission();
        // Both launchers are registered here, during creation, as the Activity Result API requires
        // before the activity is started.
        locationSettingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),result -> {
            if(pendingRequestCode == locationSettingsCode) {
                checkGpsEnabled();
            }
        });

        permissionLauncher2 = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), permissions -> {
            // In the notification branch only an explicit denial shows the dialog;
            // Boolean.FALSE.equals also handles a missing key without a null unboxing. The enable
            // button opens the app's notification settings, passing the package through both the
            // legacy extras and EXTRA_APP_PACKAGE. The show listener keeps the screen on and sets
            // full brightness while the dialog is up.
            if(pendingRequestCode == notificationRequestCode) {
                if(Boolean.FALSE.equals(permissions.get(Manifest.permission.POST_NOTIFICATIONS))) {
                    ThemedAlertBuilder builder = new ThemedAlertBuilder(context);
                    builder.setTitle(getString(R.string.title_notification_disabled));
                    builder.setCancelable(false);
                    builder.setMessage(getString(R.string.rationale_post_notifications).replace("{APP_NAME}",getString(R.string.title_app_name)));

                    builder.setNegativeButton(R.string.btn_enable, (dialog, which) -> {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("app_package",getPackageName());
                        intent.putExtra("app_uid",getApplicationInfo().uid);
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE,getPackageName());
                        startActivity(intent);
                    });

                    builder.setPositiveButton(R.string.btn_back, (dialog, which) -> {});

                    AlertDialog dialog = builder.create();
                    dialog.setOnShowListener(dialogInterface -> {
                        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                        params.screenBrightness = 1f;
                        dialog.getWindow().setAttributes(params);
                    });

                    dialog.show();
                    return;
                }
                return;
            }

            // Any other result is read as the location request. Granted goes on to the GPS check.
            // Denied shows the denied message, if it is not empty, with an app-settings button. A
            // mandatory rule exits after that button, after close, or directly when the message is
            // empty.
            Iterator<Map.Entry<String, Boolean>> it = permissions.entrySet().iterator();
            while(it.hasNext()) {
                Map.Entry<String, Boolean> entry = it.next();
                if(entry.getKey().equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if(entry.getValue()) {
                        checkGpsEnabled();
                    } else {
                        String message = sessionState.getDeniedMessage();
                        if(!message.isEmpty()) {
                            View rationale = View.inflate(context,R.layout.dialog_message,null);
                            TextView messageView = rationale.findViewById(R.id.dialog_message);
                            messageView.setText(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N ? Html.fromHtml(message,Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(message));
                            messageView.setOnTouchListener(createLinkTouchListener(messageView));
                            new ThemedAlertBuilder(context).setCancelable(false).setTitle(R.string.title_permission_required).setView(rationale)
                                .setNegativeButton(R.string.btn_close, (dialog, which) -> {
                                    if(sessionState.getRule().isMandatory()) { ExitActivity.exitApp(context); }
                                })
                                .setPositiveButton(R.string.btn_app_settings, (dialog, which) -> {
                                    Intent intent = new Intent();
                                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.setData(Uri.parse("package:" + context.getPackageName()));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                    context.startActivity(intent);
                                    if(sessionState.getRule().isMandatory()) { ExitActivity.exitApp(context); }
                                }).show();
                        } else if(sessionState.getRule().isMandatory()) {
                            ExitActivity.exitApp(context);
                        }
                    }
                }
            }
        });

        // Notification permission is a runtime permission from Android 13 (TIRAMISU), so it is
        // requested on each creation while it is not granted.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !appManager.hasPermissions(Manifest.permission.POST_NOTIFICATIONS)) {
            pendingRequestCode = notificationRequestCode;
            permissionLauncher2.launch(new String[]{Manifest.permission.POST_NOTIFICATIONS});
        }

        swipeRefresh = findViewById(R.id.swipe_refresh);
        String bgColor = appManager.getMainPageBgColor();
        // The page background color is applied only when one is configured, and is replaced by
        // transparent in dark mode.
        if(bgColor != null) {
            if(!appManager.isDarkMode()) {
                swipeRefresh.setBackgroundColor(Color.parseColor(bgColor));
            } else {
                swipeRefresh.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        // Does nothing while chipMenuItem is still null; onCreateOptionsMenu calls it again once
        // the chip item exists.
        updateAccountChip();
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this,drawer,toolbar,R.string.title_open,R.string.title_close);
        drawer.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.getMenu().findItem(R.id.nav_testimonial).setVisible(! (boolean)appManager.getConfigValue("hide_testimonial",false));
        navigationView.setNavigationItemSelectedListener(this);
        navigationMenu = navigationView.getMenu();
        for(int i = 0; i < navigationMenu.size(); i++) {
            applyBoldTitle(navigationMenu.getItem(i));
        }

        if((boolean)appManager.getConfigValue("hide_sidebar_menu",false)) {
            toolbar.setNavigationIcon(null);
        }

        bottomNav = findViewById(R.id.btm_nav);
        // A cached bottom menu is applied before the home item is checked and titles are bolded. A
        // cached value that fails to parse is ignored and the layout's own menu stays.
        if(!(boolean)appManager.getConfigValue("hide_bottom_menu",false)) {
            Menu menu = bottomNav.getMenu();
            if(appManager.getPrefs().getString("custom_bottom_menu",null) != null) {
                try {
                     BottomMenuBuilder.apply(context,bottomNav,new JSONObject(appManager.getPrefs().getString("custom_bottom_menu","{}")));
                } catch(JSONException ignored) {}
            }

            menu.findItem(R.id.ibtnNavHome).setChecked(true);

            for(int i = 0; i < menu.size(); i++) {
                applyBoldTitle(menu.getItem(i));
            }
        } else {
            bottomNav.setVisibility(View.GONE);
        }

        View navHeader = navigationView.getHeaderView(0);
        userNameView = navHeader.findViewById(R.id.user_name);
        userEmailView = navHeader.findViewById(R.id.user_email);
        userNameView.setText(appManager.getPrefs().getString("user_name",getString(R.string.msg_undefined)));
        userEmailView.setText(appManager.getPrefs().getString("user_email",getString(R.string.msg_undefined)));
        String toolbarBg = (String)appManager.getConfigValue("toolbar_color","");

        // Toolbar colors are applied only in light mode with a non-empty config value; an
        // unparsable color string throws from Color.parseColor.
        if(!appManager.isDarkMode() && !toolbarBg.isEmpty()) {
            int color = Color.parseColor(toolbarBg);
            getWindow().setStatusBarColor(color);
            toolbar.setBackgroundColor(color);
        }

        String toolbarText = (String)appManager.getConfigValue("toolbar_text_color","");

        if(!appManager.isDarkMode() && !toolbarText.isEmpty()) {
            int color = Color.parseColor(toolbarText);
            toolbar.setTitleTextColor(color);
            drawerToggle.getDrawerArrowDrawable().setColor(color);
        }

        // Only the first matching launch extra is handled, and each one is removed after use so a
        // later read of the same intent does not act on it again.
        if(getIntent().hasExtra("webview")) {
            appManager.handleUrl(getIntent().getStringExtra("webview"));
            getIntent().removeExtra("webview");
        } else if(getIntent().hasExtra("popup_webview")) {
            showPopupWebView(getIntent().getStringExtra("popup_webview"));
            getIntent().removeExtra("popup_webview");
        } else if(getIntent().hasExtra("popup")) {
            try {
                String popup = getIntent().getStringExtra("popup");
                if(popup != null) {
                    showPopupDialog(new JSONObject(popup));
                }
            } catch(JSONException err) {}

            getIntent().removeExtra("popup");
        } else if(getIntent().hasExtra("share_message")) {
            Intent shareIntent = new Intent();
            shareIntent.setAction("android.intent.action.SEND");
            shareIntent.putExtra("android.intent.extra.TEXT", getIntent().getStringExtra("share_message"));
            shareIntent.setType("text/plain");

            String title = null;
            if(getIntent().hasExtra("share_title")) {
                title = getIntent().getStringExtra("share_title");
            }

            // A null title is allowed, and the chooser then has no custom title.
            Intent chooser = Intent.createChooser(shareIntent, title);
            getIntent().removeExtra("share_message");
            if(getIntent().hasExtra("share_title")) {
                getIntent().removeExtra("share_title");
            }

            startActivity(chooser);
        }

        // The location check runs first. topMenuController exists only after renderCachedMenus, so
        // the lifecycle name is set after it.
        requestLocationPermission();
        renderCachedMenus();
        topMenuController.lifecycleEvent = "onCreate";
        swipeRefresh.setOnRefreshListener(() -> fetchHomeData());

        if((boolean)appManager.getConfigValue("create_pin_dialog",false)) {
            new PinDialogHelper2(this).show3();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the chip as a hidden action item with its own view; updateAccountChip fills it and
        // shows it when the account has a toolbar button.
        chipMenuItem = menu.add(R.string.msg_undefined);
        chipMenuItem.setActionView(R.layout.widget_user_chip);
        chipMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        chipMenuItem.setVisible(false);
        if(toolbar != null) {
            updateAccountChip();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The builder is created late in onCreate, so each lifecycle hook checks for null before
        // recording the event name.
        if(topMenuController != null) {
            topMenuController.lifecycleEvent = "onDestroy";
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(topMenuController != null) {
            topMenuController.lifecycleEvent = "onPause";
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if(topMenuController != null) {
            topMenuController.lifecycleEvent = "onRestart";
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(topMenuController != null) {
            topMenuController.lifecycleEvent = "onResume";
        }
        // Refreshes account data on returning to the screen when home_auto_refresh is on, but not
        // on the first resume after onCreate.
        if(!skipAutoRefresh && autoRefreshEnabled) {
            fetchAccountData(true);
        }
        skipAutoRefresh = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(topMenuController != null) {
            topMenuController.lifecycleEvent = "onStop";
        }
    }
}
