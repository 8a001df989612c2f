/*
 * Shows the URL from the launching intent in a WebView and decides, link by link, what stays
 * inside it. Links whose host matches the app's home host or AppManager.trustedHosts load in
 * place, after an optional autologin wrap. Other links open in external apps, and special paths
 * open native dialogs, the location permission flow or other app screens. Page scripts reach a
 * barcode scanner through the w38s bridge, and file inputs reach a camera-plus-crop flow or the
 * system picker. The field pendingAction tells the shared result launchers which flow started
 * them, and fileCallback holds the page's pending file request until one answer is delivered.
 */
package com.w38s;

import com.google.zxing.Result;
import app.config.AppManager;
import app.config.AppSession;
import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageContractOptions;
import app.dialog.ErrorDialogs;
import app.dialog.TermsDialog;
import app.dialog.ThemedAlertBuilder;
import app.dialog.WebViewDialog;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import app.navigation.BottomMenuBuilder;
import app.navigation.BottomMenuNavigator;
import app.navigation.ToastHelper;
import app.navigation.WebBridge;
import me.dm7.barcodescanner.zxing.ZXingScannerView;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.canhub.cropper.CropImageView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends ContactPickerActivity
        implements ZXingScannerView.ResultHandler {

    /**
     * Codes stored in pendingAction so the shared launchers know which flow a result belongs to.
     * ACTION_SCAN_PERMISSION is instead used as the request code for requestPermissions and is
     * checked in onRequestPermissionsResult.
     */
    final int ACTION_LOCATION = 1;
    final int ACTION_SCAN_PERMISSION = 2;
    final int ACTION_FILE_CHOOSER = 3;
    final int ACTION_CAMERA_CAPTURE = 4;
    /**
     * True only when the intent extra allows it (it defaults to true) and a stored username and
     * token both exist. It decides whether the bottom menu is shown and whether the start URL is
     * wrapped by buildAutologinUrl.
     */
    boolean autoLogin = false;
    /**
     * Starts at 0 and is set just before each launch, then read when the result arrives.
     * fileChooserLauncher serves both the location settings screen and the file chooser, and
     * permissionLauncher6 serves both the camera and location requests. It is never reset, so a
     * result is matched against the last flow that was started.
     */
    int pendingAction = 0;
    Toolbar toolbar;
    WebView webView;
    ProgressBar progressBar;
    /**
     * Callback handed over by the WebView's file chooser. It is answered with a Uri array or null
     * and then set to null, so a later chooser never reuses it.
     */
    ValueCallback fileCallback;
    LinearLayout errorView;
    /**
     * Reset when each page starts and set by onReceivedError; onPageFinished reads it to choose
     * between the WebView and the error layout.
     */
    boolean hasError;
    AppSession.MessageTexts permissionTexts;
    /**
     * Its rule decides whether the location flow runs at all (isEnabled) and whether refusing it
     * leaves the screen (isMandatory).
     */
    AppSession.PermissionState locationTexts;
    ActivityResultLauncher<String[]> permissionLauncher6;
    ActivityResultLauncher<Intent> fileChooserLauncher;
    protected ActivityResultLauncher<CropImageContractOptions> cameraLauncher;
    /**
     * Non-null only while a scanner bottom sheet exists; onPause and onResume stop and restart its
     * camera, and the sheet's dismiss listener clears it.
     */
    ZXingScannerView scanner;
    /**
     * FileProvider Uri of the JPEG created by launchCamera; it is given to the cropper as its
     * output location.
     */
    Uri cameraUri;
    /**
     * Id of the page element that receives scanned text; JsBridge.scanBarcode sets it, and
     * showScanner keeps it when passed null.
     */
    String inputId;
    BottomNavigationView bottomNavigation;
    BottomSheetDialog bottomSheet;
    /**
     * Both colour lists are captured right after the view is found, so handleUrl can restore them
     * after flattening them for URLs outside the custom menu.
     */
    ColorStateList defaultTextColor;
    ColorStateList defaultIconTint;
    String homeHost;
    /**
     * Parsed custom bottom menu; it stays null when none is stored or parsing fails, and handleUrl
     * then skips menu highlighting.
     */
    JSONObject customMenu;
    JsBridge jsBridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered first so that every later onBackPressed() call in this class (from dialogs,
        // openExternal or the download listener) steps back in WebView history and only finishes
        // the activity when there is none.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });

        // Loaded before any dialog or launcher callback below can read them.
        permissionTexts = prefs.getPermissionChecker().getCameraPermission();
        locationTexts = prefs.getPermissionChecker().getLocationPermission();

        setContentView(R.layout.activity_webview);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        WebViewActivity activity = this;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The Up arrow goes through the same back callback, so it also walks WebView history
            // first.
            toolbar.setNavigationOnClickListener(view -> activity.getOnBackPressedDispatcher().onBackPressed());
        }

        // Initialize the ActivityResultLauncher for the cropping activity
        cameraLauncher = registerForActivityResult(new CropImageContract(), result -> {
            // A successful crop with a content Uri hands the page a one-item array. A successful
            // crop without a Uri, or a cancelled or failed crop, answers null so the file input is
            // not left waiting. Only the Uri-less success also shows an error dialog.
            if (result.isSuccessful()) {
                Uri _result = result.getUriContent();
                if (_result != null) {
                    fileCallback.onReceiveValue(new Uri[]{_result});
                    fileCallback = null;
                } else if (fileCallback != null) {
                    fileCallback.onReceiveValue(null);
                    fileCallback = null;
                    ErrorDialogs.showErrorDialog(activity.context, "Terjadi kesalahan!", false);
                }
            } else if (fileCallback != null) {
                fileCallback.onReceiveValue(null);
                fileCallback = null;
            }
        });

        // Handles results of the location settings screen and the file chooser.
        fileChooserLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // ACTION_LOCATION is set by showGpsDialog and ACTION_FILE_CHOOSER by
                    // onShowFileChooser just before they launch.
                    if (pendingAction == ACTION_LOCATION) {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            // Restarts this activity with the same intent, so onCreate runs again
                            // and reloads the start URL now that location can be used.
                            startActivity(activity.getIntent());
                            finish();
                        } else {
                            // Ask again to turn on GPS.
                            showGpsDialog();
                        }
                    } else if (pendingAction == ACTION_FILE_CHOOSER) {
                        if (fileCallback != null) {
                            Uri[] results = null;
                            // A non-OK result, or one without data, answers null, which the
                            // WebView treats as a cancelled chooser.
                            if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                                ClipData clipData = result.getData().getClipData();

                                if (clipData != null) {
                                    // Multiple files selected
                                    results = new Uri[clipData.getItemCount()];
                                    // ClipData order is kept; for example, three picked files give
                                    // results[0..2] in the order the picker returned them.
                                    for (int i = 0; i < clipData.getItemCount(); i++) {
                                        results[i] = clipData.getItemAt(i).getUri();
                                    }
                                    fileCallback.onReceiveValue(results);
                                } else {
                                    // Single file selected
                                    Uri singleUri = result.getData().getData();
                                    if (singleUri != null) {
                                        results = new Uri[]{singleUri};
                                        fileCallback.onReceiveValue(results);
                                    } else {
                                        fileCallback.onReceiveValue(null);
                                    }
                                }
                            } else {
                                fileCallback.onReceiveValue(null);
                            }
                            // Cleared on every path through this branch so the callback is never
                            // answered twice.
                            fileCallback = null;
                        }
                    } else if (pendingAction == ACTION_CAMERA_CAPTURE) {
                        if (fileCallback != null) {
                            // Answers with cameraUri as a single item, or null when no capture
                            // file was prepared.
                            fileCallback.onReceiveValue(cameraUri != null ? new Uri[]{cameraUri} : null);
                            fileCallback = null;
                        }
                    }
                });

        // Receives results of both multi-permission requests: CAMERA plus WRITE_EXTERNAL_STORAGE
        // from onShowFileChooser, and ACCESS_FINE_LOCATION from showLocationPermissionDialog.
        // pendingAction tells the two apart.
        permissionLauncher6 = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                isGranted -> {
                    if (pendingAction == ACTION_CAMERA_CAPTURE) {
                        // Gracefully handle the case where the user denies the permission.
                        if (Boolean.TRUE.equals(isGranted.get(Manifest.permission.CAMERA))) {
                            // Permission is granted. Proceed with camera launch.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                // For Android 10 (API 29) and older, we need to check for the write storage permission as well.
                                if (Boolean.TRUE.equals(isGranted.get(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                                    // Below API 30 both the camera and storage grants are needed
                                    // before the capture file can be used.
                                    launchCamera();
                                } else {
                                    // Open the app settings so the storage permission can be enabled.
                                    startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())));
                                }
                            } else {
                                // For Android 11 (API 30) and newer, only CAMERA permission is needed.
                                launchCamera();
                            }
                        } else {
                            // Camera permission is denied.
                            String rationale = permissionTexts.getDeniedMessage();
                            // An empty denied message shows no dialog at all, so the denial passes
                            // without feedback.
                            if (!rationale.isEmpty()) {
                                View dialogView = View.inflate(this.context, R.layout.dialog_message, null);
                                TextView message = dialogView.findViewById(R.id.dialog_message);
                                // The message is HTML and may hold links. API 24+ uses the flagged
                                // Html.fromHtml, and older versions use the one-argument form; the
                                // same pattern repeats in every rationale dialog below.
                                message.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(rationale, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(rationale));
                                // The touch listener turns taps on links in the message into
                                // dialogs or URL handling.
                                message.setOnTouchListener(createLinkTouchListener(message));

                                new ThemedAlertBuilder(this.context)
                                        .setCancelable(false)
                                        .setTitle(R.string.permission_title)
                                        .setView(dialogView)
                                        .setNegativeButton(R.string.cancel, (dialog, which) -> {
                                        })
                                        .setPositiveButton(R.string.go_to_settings, (dialog, which) -> {
                                            // Opens this app's system details page so the
                                            // permission can be granted by hand. NEW_TASK,
                                            // NO_HISTORY and EXCLUDE_FROM_RECENTS keep that
                                            // settings screen out of this task's back stack and
                                            // the recents list.
                                            Intent intent = new Intent();
                                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                                            intent.setData(Uri.parse("package:" + getPackageName()));
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                            startActivity(intent);
                                        }).show();
                            }
                        }
                    } else {
                        // Only the ACCESS_FINE_LOCATION entry is acted on; any other keys in the
                        // result map are ignored.
                        for (Map.Entry<String, Boolean> entry : isGranted.entrySet()) {
                            String permission = entry.getKey();

                            if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                                if (entry.getValue()) {
                                    // Permission granted; the flow continues by checking whether
                                    // the GPS provider is on.
                                    showGpsDialog();
                                } else {
                                    // Obtain rationale string.
                                    String rationale = locationTexts.getDeniedMessage();
                                    // Without a denied message there is no dialog, and a mandatory
                                    // rule leaves the screen straight away.
                                    if (!rationale.isEmpty()) {
                                        // Parse html codes.
                                        View dialogView = View.inflate(this.context, R.layout.dialog_message, null);

                                        TextView message = dialogView.findViewById(R.id.dialog_message);
                                        message.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(rationale, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(rationale));
                                        message.setOnTouchListener(createLinkTouchListener(message));

                                        new ThemedAlertBuilder(this.context)
                                                .setCancelable(false)
                                                .setTitle(R.string.permission_title)
                                                .setView(dialogView)
                                                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                                                    // When location is mandatory, cancelling leaves the
                                                    // page through the back callback, which steps back
                                                    // in WebView history before finishing.
                                                    if (locationTexts.getRule().isMandatory()) {
                                                        getOnBackPressedDispatcher().onBackPressed();
                                                    }
                                                })
                                                .setPositiveButton(R.string.go_to_settings, (dialog, which) -> {
                                                    Intent intent = new Intent();
                                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                                    intent.setData(Uri.parse("package:" + this.context.getPackageName()));
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                                    this.context.startActivity(intent);

                                                    // A mandatory rule also leaves the page after
                                                    // opening settings, so returning from settings does
                                                    // not land back on the page that needed location.
                                                    if (locationTexts.getRule().isMandatory()) {
                                                        getOnBackPressedDispatcher().onBackPressed();
                                                    }
                                                }).show();
                                    } else if (locationTexts.getRule().isMandatory()) {
                                        getOnBackPressedDispatcher().onBackPressed();
                                    }
                                }
                            }
                        }
                    }
                });

        // Get progress bar and set color.
        progressBar = findViewById(R.id.progress_loader);
        // An empty value keeps the theme tint. A non-empty value goes through Color.parseColor,
        // which throws IllegalArgumentException for a string it cannot parse.
        String webviewProgressBarColor = (String) prefs.getAppConfigValue("webview_progress_bar_color", "");
        if (!webviewProgressBarColor.isEmpty()) {
            progressBar.setIndeterminateTintList(ColorStateList.valueOf(Color.parseColor(webviewProgressBarColor)));
        }

        homeHost = prefs.getHost2();
        CookieManager cookieManager = CookieManager.getInstance();
        // Every launch clears all WebView cookies; the removal is asynchronous and its result is
        // ignored. Session state must therefore come from what the loaded page does, such as the
        // autologin URL.
        cookieManager.removeAllCookies(removed -> {
        });
        cookieManager.setAcceptCookie(true);

        // Get bottom navigation.
        bottomNavigation = findViewById(R.id.navigation);
        defaultTextColor = bottomNavigation.getItemTextColor();
        defaultIconTint = bottomNavigation.getItemIconTintList();

        // The extra defaults to true when absent. It is forced false when either the stored
        // username or the token is empty, so autologin needs both.
        autoLogin = getIntent().getBooleanExtra("autologin", true);
        if (prefs.getUsername().isEmpty() || prefs.getToken().isEmpty()) {
            autoLogin = false;
        }

        // The bottom menu and the Up arrow are hidden when the config flag is set or autologin is
        // off; for example, a user with no stored token never sees the menu.
        if ((boolean) prefs.getConfigValue("hide_bottom_menu", false) || !autoLogin) {
            // Hide bottom menu.
            toolbar.setNavigationOnClickListener(view -> activity.getOnBackPressedDispatcher().onBackPressed());
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
            bottomNavigation.setVisibility(View.GONE);
        } else {
            Menu menu = bottomNavigation.getMenu();
            // The 'more' item starts checked; handleUrl later moves the check to the item that
            // matches the current URL.
            menu.findItem(R.id.ibtnNavMore).setChecked(true);

            // Build bottom menu.
            if (prefs.getPrefs().getString("custom_bottom_menu", null) != null) {
                // If the stored JSON cannot be parsed, customMenu stays null and the menu keeps
                // its inflated items.
                try {
                    customMenu = new JSONObject(prefs.getPrefs().getString("custom_bottom_menu", "{}"));
                    BottomMenuBuilder.apply(this.context, bottomNavigation, customMenu);
                } catch (JSONException ignored) {
                }
            }

            // Every item, including any set up by BottomMenuBuilder, goes through applyBoldTitle.
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);

                applyBoldTitle(item);
            }
        }

        webView = findViewById(R.id.webview);
        // Created before setupWebView because that method registers it with
        // addJavascriptInterface.
        jsBridge = new JsBridge(this);
        jsBridge.setWebView(webView);

        errorView = findViewById(R.id.layout_error);

        String url = getIntent().getStringExtra("url");

        // Ensure initial URL is not null
        if (url == null) {
            // Nothing to load: go back.
            getOnBackPressedDispatcher().onBackPressed();
        } else {
            // Check if the initial URL should hide the bottom menu
            if (url.contains("hide_bottom_menu=1")) {
                // A plain substring test, so the flag is found anywhere in the URL, including in a
                // fragment.
                bottomNavigation.setVisibility(View.GONE);
            }

            // A URL with no host, for example tel:123, cannot be checked against the host list and
            // is handed to an external app.
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            if (host == null) {
                openExternal(uri);
            } else {
                // Handle trusted hosts
                host = host.toLowerCase().replaceFirst("^www\\.", "");
                if (host.equals(homeHost) || Arrays.asList(AppManager.trustedHosts).contains(host)) {
                    if (autoLogin) {
                        // Check if url is autologin api.
                        if (uri.getPath() != null && uri.getPath().toLowerCase().contains("/api/v2/autologin")) {
                            setupWebView(url);
                        } else {
                            setupWebView(prefs.buildAutologinUrl(url));
                        }
                    } else {
                        setupWebView(url);
                    }
                } else {
                    openExternal(uri);
                }
            }
        }

        // Checked after the URL branch, so a menu hidden by config, by missing autologin or by
        // hide_bottom_menu=1 never gets a keyboard listener that would show it again.
        if (bottomNavigation.getVisibility() == View.VISIBLE) {
            // Hide bottom navigation when keyboard is visible and vice versa.
            KeyboardVisibilityEvent.setEventListener(this, open -> activity.bottomNavigation.setVisibility(open ? View.GONE : View.VISIBLE)
            );
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds a Home action that is always shown in the toolbar. It starts HomeActivity without
        // finishing this screen, and returning false lets normal menu handling continue.
        MenuItem item = menu.add(R.string.home);
        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_home_24px);

        item.setOnMenuItemClickListener((mi) -> {
            startActivity(new Intent(this.context, HomeActivity.class));
            return false;
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera while the activity is in the background; onResume restarts it if the
        // scanner sheet is still open.
        if (scanner != null) {
            scanner.stopCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the barcode scanner's camera request comes back here, with the code passed by
        // JsBridge.scanBarcode. That request asks for CAMERA alone, so grantResults[0] is its
        // result.
        if (requestCode == ACTION_SCAN_PERMISSION) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                WebViewActivity activity = this;
                // Shows the scanner with the element id stored by scanBarcode before the
                // permission request.
                runOnUiThread(() -> activity.showScanner(activity.inputId));
            } else {
                // Obtain rationale string.
                String rationale = permissionTexts.getDeniedMessage();
                if (!rationale.isEmpty()) {
                    View view = View.inflate(this.context, R.layout.dialog_message, null);

                    // Parse html codes.
                    TextView message = view.findViewById(R.id.dialog_message);
                    message.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(rationale, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(rationale));
                    message.setOnTouchListener(createLinkTouchListener(message));

                    // Show error popup.
                    new ThemedAlertBuilder(this.context)
                            .setCancelable(false)
                            .setTitle(R.string.permission_title)
                            .setView(view)
                            .setNegativeButton(R.string.cancel, (dialog, which) -> {
                            })
                            .setPositiveButton(R.string.go_to_settings, (dialog, which) -> {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.setData(Uri.parse("package:" + this.context.getPackageName()));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                this.context.startActivity(intent);
                            }).show();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (scanner != null) {
            // The result handler is attached again before startCamera so decoded barcodes still
            // reach handleResult after a pause.
            scanner.setResultHandler(this);
            scanner.startCamera();
        }
    }

    /**
     * Entry point of the location flow, reached from links that mention access-fine-location. It
     * does nothing when the rule is disabled. If the permission is already granted it goes
     * straight to the GPS check; otherwise it explains first and only requests on Go on, with the
     * result arriving in permissionLauncher6.
     */
    private void showLocationPermissionDialog() {
        if (locationTexts.getRule().isEnabled()) {
            // Check if permission ACCESS_FINE_LOCATION is already granted.
            if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager
                    .PERMISSION_GRANTED) {
                // Location permission is already granted, check if GPS is on.
                showGpsDialog();
            } else {
                // Obtain rationale string.
                String rationale = locationTexts.getRationaleMessage();

                // Parse html codes.
                View view = View.inflate(this.context, R.layout.dialog_message, null);

                TextView message = view.findViewById(R.id.dialog_message);
                message.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(rationale, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(rationale));
                message.setOnTouchListener(createLinkTouchListener(message));

                // Show permission request popup with built in dialog and proper options.
                WebViewActivity activity = this;
                new ThemedAlertBuilder(this.context)
                        .setCancelable(false)
                        .setTitle(R.string.permission_title)
                        .setView(view)
                        .setNegativeButton(R.string.cancel, (dialog, which) -> {
                            if (activity.locationTexts.getRule().isMandatory()) {
                                activity.getOnBackPressedDispatcher().onBackPressed();
                            }
                        })
                        .setPositiveButton(R.string.go_on, (dialog, which) -> {
                            // Request the mandatory permission ACCESS_FINE_LOCATION.
                            pendingAction = ACTION_LOCATION;
                            // pendingAction is set first, so the result takes the location branch
                            // of permissionLauncher6 and not the camera branch.
                            permissionLauncher6.launch(new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
                        }).show();
            }
        }
    }

    /**
     * Configures the WebView and loads the start URL; it is called only from onCreate. PageClient
     * sends every later navigation through handleUrl, and ChromeClient handles fullscreen views,
     * web permissions and file choosers.
     */
    private void setupWebView(String url) {
        webView.setWebViewClient(new PageClient());

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Replaces the whole user agent string with this fixed value rather than appending to it,
        // so pages see only this value.
        settings.setUserAgentString("WebView");
        settings.setGeolocationEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);

        // Page scripts see the bridge as window.w38s and can call its @JavascriptInterface
        // methods, such as scanBarcode.
        webView.addJavascriptInterface(jsBridge, "w38s");

        WebViewActivity activity = this;
        // Every download is handed to an external viewer. The back step runs first, so with no
        // WebView history this activity finishes while the viewer starts.
        webView.setDownloadListener((url1, userAgent, contentDisposition, mimetype, contentLength) -> {
            activity.hideProgress();
            activity.getOnBackPressedDispatcher().onBackPressed();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url1));
            activity.startActivity(intent);
        });

        // Apply dark mode to the WebView content.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            // Masks uiMode down to its night-mode bits, so the switch sees only NO, YES or
            // UNDEFINED.
            int darkModeFlag = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            switch (darkModeFlag) {
                case Configuration.UI_MODE_NIGHT_NO:
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    // Allow algorithmic darkening if supported, else turn force dark off.
                    if (Build.VERSION.SDK_INT >= 33) {
                        try {
                            webView.getSettings().setAlgorithmicDarkeningAllowed(true);
                        } catch (Exception ignored) {
                        }
                    } else {
                        WebSettingsCompat.setForceDark(settings, WebSettings.FORCE_DARK_OFF);
                    }
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    // Use algorithmic darkening for API 32+ or force dark below
                    if (Build.VERSION.SDK_INT >= 32) { //Android 12L (API level 32)
                        if (Build.VERSION.SDK_INT >= 33) {
                            try {
                                webView.getSettings().setAlgorithmicDarkeningAllowed(true);
                            } catch (Exception ignored) {
                            }
                        }
                    } else {
                        // Below API 32, night mode switches force dark on for the page.
                        WebSettingsCompat.setForceDark(settings, WebSettings.FORCE_DARK_ON);
                    }
                    break;
            }
        }

        // The ChromeClient is attached before loadUrl, so callbacks from the very first page
        // already reach it.
        webView.setWebChromeClient(new ChromeClient());
        webView.loadUrl(url);

        // Reload the page, unless a page is still loading.
        View btnReconnect = findViewById(R.id.btn_reload);
        btnReconnect.setOnClickListener(view -> {
            // isIndeterminate acts as the page-loading flag: shouldOverrideUrlLoading sets it true
            // and hideProgress clears it. A reload during a load only shows a wait toast.
            if (activity.progressBar.isIndeterminate()) {
                ToastHelper.make(activity.context, getResources().getString(R.string.please_wait), Toast.LENGTH_SHORT, ToastHelper.ERROR)
                        .show();
            } else {
                activity.webView.reload();
            }
        });
    }

    /**
     * Last step of the location flow, and it acts only when the GPS provider is off; with GPS on
     * nothing further happens. Turn on opens location settings through fileChooserLauncher with
     * ACTION_LOCATION. That result either restarts the activity or calls this method again.
     */
    private void showGpsDialog() {
        // Get location manager service.
        LocationManager locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            // Check if GPS is enabled or not.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                String rationale = this.locationTexts.getGpsMessage();
                View dialogView = View.inflate(this.context, R.layout.dialog_message, null);

                TextView message = dialogView.findViewById(R.id.dialog_message);
                message.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(rationale, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(rationale));
                message.setOnTouchListener(createLinkTouchListener(message));

                // Show GPS dialog.
                new ThemedAlertBuilder(this.context)
                        .setCancelable(false)
                        .setTitle(R.string.please_enable_gps)
                        .setView(dialogView)
                        .setNegativeButton(R.string.cancel, (dialog, which) -> {
                            if (this.locationTexts.getRule().isMandatory()) {
                                getOnBackPressedDispatcher().onBackPressed();
                            }
                        })
                        .setPositiveButton(R.string.turn_on, (dialog, which) -> {
                            // Open the location settings.
                            pendingAction = ACTION_LOCATION;
                            fileChooserLauncher.launch(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }).show();
            }
        }
    }

    private void hideProgress() {
        // Clearing the indeterminate flag is what re-enables the reload button, in addition to
        // hiding the bar.
        progressBar.setIndeterminate(false);
        progressBar.setVisibility(View.GONE);
    }

    private boolean isAppHost(Uri uri) {
        String host = uri == null ? null : uri.getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase().replaceFirst("^www\\.", "");
        return host.equals(homeHost) || Arrays.asList(AppManager.trustedHosts).contains(host);
    }

    private void openExternal(Uri url) {
        // Open the link in an external app.
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        try {
            // After the external app starts, the back step runs, so an external start URL, or a
            // link on a page without history, closes this screen. If no app can handle the intent,
            // an error dialog is shown and the screen stays.
            startActivity(intent);
            getOnBackPressedDispatcher().onBackPressed();
        } catch (ActivityNotFoundException exp) {
            ErrorDialogs.showErrorDialog(this.context, "No Activity found to handle Intent " + url, false);
        }
    }

    /**
     * Handle URIs.
     */
    private boolean handleUrl(Uri uri) {
        // Set active menu item.
        if (customMenu != null) {
            // findMenuIndex matches the URL against the custom menu entries. On a match the
            // captured colours are restored and that item is checked. With no match, both colour
            // lists are flattened to their default colour so the checked state looks like the
            // others, and 'more' is checked instead.
            try {
                int menuIndex = BottomMenuBuilder.findMenuIndex(context, WebViewActivity.class.getName(), uri.toString(), customMenu.getJSONArray("menu"));
                if (menuIndex > -1) {
                    bottomNavigation.setItemIconTintList(defaultIconTint);
                    bottomNavigation.setItemTextColor(defaultTextColor);
                    bottomNavigation.getMenu().getItem(menuIndex).setChecked(true);
                } else {
                    if (defaultIconTint != null) {
                        bottomNavigation.setItemIconTintList(ColorStateList.valueOf(defaultIconTint.getDefaultColor()));
                    }
                    if (defaultTextColor != null) {
                        bottomNavigation.setItemTextColor(ColorStateList.valueOf(defaultTextColor.getDefaultColor()));
                    }
                    bottomNavigation.getMenu().findItem(R.id.ibtnNavMore).setChecked(true);
                }
            } catch (JSONException ignored) {
            }
        }

        // Returning true tells the WebView this activity took the URL and the page must not load
        // it; false lets the WebView load it. This runs only for navigations after the first load.
        String host = uri.getHost();
        if (host == null) {
            // Open external link.
            openExternal(uri);
            return true;
        }

        // Same host rule as isAppHost; any host outside the list leaves the WebView through
        // openExternal.
        host = host.toLowerCase().replaceFirst("^www\\.", "");
        if (!host.equals(homeHost) && !Arrays.asList(AppManager.trustedHosts).contains(host)) {
            // Open external link.
            openExternal(uri);
            return true;
        }

        // Handle trusted urls.
        if (uri.getPath() == null) {
            // Leave this screen and go to home screen
            getOnBackPressedDispatcher().onBackPressed();
            // Back runs first and HomeActivity starts after it, so a path-less link on an app host
            // leads to the home screen.
            startActivity(new Intent(this.context, HomeActivity.class));
            return true;
        }

        // Checked before the /tos, /privacy-policy and resolveIntent cases, in both the path and
        // the query; for example, /page?x=access-fine-location matches. Returning false lets the
        // WebView still load that URL while the permission dialog sits over it.
        if (locationTexts.getRule().isEnabled() && (uri.getPath().toLowerCase().contains("access-fine-location")
                || (uri.getQuery() != null && uri.getQuery().toLowerCase().contains("access-fine-location")))) {
            progressBar.setVisibility(View.GONE);
            showLocationPermissionDialog();
            return false;
        } else if (uri.getPath().equalsIgnoreCase("/tos")) {
            // The exact paths /tos and /privacy-policy (ignoring case) are never loaded; a native
            // dialog opens instead, and declining it runs the back handling through TosCallback or
            // PrivacyCallback.
            progressBar.setVisibility(View.GONE);
            WebViewActivity activity = this;
            runOnUiThread(() -> {
                new TermsDialog(activity, true)
                        .setListener(new TosCallback(activity))
                        .show();
            });
            return true;
        } else if (uri.getPath().equalsIgnoreCase("/privacy-policy")) {
            progressBar.setVisibility(View.GONE);
            WebViewActivity activity = this;
            runOnUiThread(() -> {
                new WebViewDialog(activity, true)
                        .setListener(new PrivacyCallback(activity))
                        .show();
            });
            return true;
        } else {
            // Resolve known apps.
            Intent intent = prefs.resolveIntent(uri.toString(), uri.getPath().toLowerCase());
            // A non-null intent from prefs.resolveIntent means another screen handles this URL;
            // this activity finishes so that screen replaces it rather than stacking on top.
            if (intent != null) {
                context.startActivity(intent);
                finish();
                return true;
            }
        }

        // Any other URL on a listed host loads inside the WebView.
        return false;
    }

    /**
     * Show scanner bottom sheet.
     */
    public void showScanner(String id) {
        // A null id keeps the previous inputId so handleResult still has a target element.
        if (id != null) {
            inputId = id;
        }

        View view = View.inflate(this.context, R.layout.bottom_sheet_scan, null);
        ViewGroup frame = view.findViewById(R.id.frame);
        // A new scanner view is made each time; the previous one was stopped and cleared by the
        // dismiss listener.
        scanner = new ZXingScannerView(this.context);
        frame.addView(scanner);

        bottomSheet = new BottomSheetDialog(this.context);
        bottomSheet.setContentView(view);

        WebViewActivity activity = this;
        // The camera starts only after the sheet is shown and its frame is found. The peek height
        // is set to the screen height so the collapsed sheet already covers the full screen.
        bottomSheet.setOnShowListener((dialog) -> {
            BottomSheetDialog d = (BottomSheetDialog) dialog;

            // Get the bottom sheet frame.
            FrameLayout parent = d.findViewById(R.id.design_bottom_sheet);
            if (parent != null) {
                // Set the peek height to the screen height.
                DisplayMetrics metrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

                BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(parent);
                behavior.setPeekHeight(metrics.heightPixels);
                activity.scanner.setResultHandler(activity);
                activity.scanner.startCamera();
            }
        });

        // Whether the sheet is swiped away or closed by handleResult, the camera stops and scanner
        // is nulled, so onPause and onResume stop touching it.
        bottomSheet.setOnDismissListener((d) -> {
            if (activity.scanner != null) {
                activity.scanner.stopCamera();
                activity.scanner = null;
            }
        });

        bottomSheet.show();
    }

    /**
     * Called by the scanner with the decoded text. The script writes the text into the element
     * with id inputId and fires a change event so page scripts react. JSONObject.quote turns both
     * values into quoted JS string literals; for example, 12"3 becomes "12\"3".
     */
    @Override
    public void handleResult(Result rawResult) {
        // Values are quoted so they cannot break out of the script.
        String js = "javascript:(function(){var e = document.getElementById(" + JSONObject.quote(inputId) +
                "); e.value = " + JSONObject.quote(rawResult.getText()) + ";" +
                "e.dispatchEvent(new Event('change'));" +
                "})()";

        webView.loadUrl(js);

        if (bottomSheet != null) {
            // Closing the sheet also runs its dismiss listener, which stops the camera.
            bottomSheet.dismiss();
        }
    }

    /**
     * Keeps only digits and dots; for example, "+1 (555) 010-99" becomes "155501099". An empty
     * string is returned unchanged.
     */
    @Override
    public String normalizePhone(String phone) {
        if (!phone.isEmpty()) {
            phone = phone.replaceAll("[^\\d.]", "");
        }
        return phone;
    }

    public void menuClickListener(@NonNull MenuItem item) {
        // Bottom menu taps are resolved by BottomMenuNavigator with this activity as the context.
        BottomMenuNavigator.navigateByMenuItem(this, item);
    }

    /**
     * Callers set fileCallback before this is called. It gets a JPEG file in the cache directory
     * from WebBridge.createJpegFile and exposes it through the FileProvider authority
     * "<package>.provider", which must be declared for getUriForFile to succeed. It then starts
     * the cropper to write there. The result arrives in cameraLauncher, even though pendingAction
     * is set to ACTION_CAMERA_CAPTURE.
     */
    private void launchCamera() {
        pendingAction = ACTION_CAMERA_CAPTURE;
        cameraUri = FileProvider.getUriForFile(this.context, getPackageName() + ".provider", WebBridge.createJpegFile(getCacheDir().getPath(), "Take-Picture-" + System.currentTimeMillis()));

        // Launch the crop activity with the camera output uri
        CropImageOptions cropOptions = new CropImageOptions();
        cropOptions.guidelines = CropImageView.Guidelines.ON;
        // The cropper gets its image from the camera only; the gallery is excluded.
        cropOptions.imageSourceIncludeGallery = false;
        cropOptions.imageSourceIncludeCamera = true;
        cropOptions.backgroundColor = -1;
        cropOptions.toolbarColor = -1;
        cropOptions.outputCompressFormat = Bitmap.CompressFormat.JPEG;
        cropOptions.cropMenuCropButtonIcon = R.drawable.ic_close_24px;
        cropOptions.allowRotation = true;
        cropOptions.allowFlipping = true;
        cropOptions.customOutputUri = cameraUri;

        // A null source Uri lets the cropper obtain the image itself, limited to the camera by the
        // options above.
        cameraLauncher.launch(new CropImageContractOptions(null, cropOptions));
    }

    /**
     * Makes links in HTML dialog messages tappable. prefs.getOffsetForPoint finds the character
     * under the touch, and the URLSpan there is looked up. "tos" and "privacy-policy" open native
     * dialogs, and any other link goes to prefs.handleUrl. The listener returns false on a link
     * and true elsewhere, so touches away from links are consumed.
     */
    private View.OnTouchListener createLinkTouchListener(TextView textView) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CharSequence text = textView.getText();
                int off = prefs.getOffsetForPoint(textView, event.getX(), event.getY());
                URLSpan[] links = ((Spanned) text).getSpans(off, off, URLSpan.class);

                if (links.length > 0) {
                    if (links[0].getURL().equals("tos")) {
                        new TermsDialog(WebViewActivity.this, true).setListener(new TermsDialog.Listener() {
                            @Override
                            public void onAccept() {
                            }

                            @Override
                            public void onDecline() {
                                // Declining during the location flow with a mandatory rule closes
                                // the whole app through ExitActivity.exitApp, not just this
                                // screen.
                                if (pendingAction == ACTION_LOCATION) {
                                    if (locationTexts.getRule().isMandatory()) {
                                        ExitActivity.exitApp(context);
                                    }
                                }
                            }
                        }).show();
                    } else if (links[0].getURL().equals("privacy-policy")) {
                        new WebViewDialog(WebViewActivity.this, true).setListener(new WebViewDialog.WebDialogListener() {
                            @Override
                            public void onAccept() {
                            }

                            @Override
                            public void onDecline() {
                                if (pendingAction == ACTION_LOCATION) {
                                    if (locationTexts.getRule().isMandatory()) {
                                        ExitActivity.exitApp(context);
                                    }
                                }
                            }
                        }).show();
                    } else {
                        // Any other link target is passed as text to prefs.handleUrl.
                        prefs.handleUrl(links[0].getURL());
                    }
                    return false;
                }

                return true;
            }
        };
    }

    /**
     * Bridge exposed to pages as w38s. The activity field holds this same WebViewActivity as a
     * plain Activity, while outerActivity gives lambdas typed access to its fields.
     */
    private class JsBridge extends WebBridge {
        Activity activity;

        JsBridge(Activity activity) {
            super(activity);
            this.activity = activity;
        }

        /**
         * Open barcode scanner.
         */
        @JavascriptInterface
        @SuppressLint("ClickableViewAccessibility")
        public void scanBarcode(String name) {
            // Methods called from JavaScript run on a WebView background thread, so all UI work is
            // posted with runOnUiThread.
            JsBridge bridge = this;
            runOnUiThread(() -> {
                // Stored before the permission check, so a scanner opened later from
                // onRequestPermissionsResult still writes into this element.
                bridge.outerActivity().inputId = name;

                // Below API 23 permissions are granted at install time, so the scanner opens
                // directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int hasPermission = this.activity.checkSelfPermission(Manifest.permission.CAMERA);
                    if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                        // Obtain rationale string.
                        String rationale = this.messages.getRationaleMessage();

                        // Parse html codes.
                        View view = View.inflate(this.activity, R.layout.dialog_message, null);
                        TextView message = view.findViewById(R.id.dialog_message);
                        message.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(rationale, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(rationale));
                        message.setOnTouchListener(bridge.outerActivity().createLinkTouchListener(message));

                        new ThemedAlertBuilder(this.activity)
                                .setCancelable(false)
                                .setTitle(R.string.permission_title)
                                .setView(view)
                                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                                })
                                .setPositiveButton(R.string.go_on, (dialog, which) -> this.activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, ACTION_SCAN_PERMISSION)).show();
                        // Returns without scanning. After Go on, the request result reaches
                        // onRequestPermissionsResult with ACTION_SCAN_PERMISSION, which opens the
                        // scanner if granted.
                        return;
                    }
                }

                bridge.outerActivity().showScanner(name);
            });
        }

        @NonNull
        private WebViewActivity outerActivity() {
            return WebViewActivity.this;
        }
    }

    /**
     * Tracks load errors for each page and sends every navigation through handleUrl.
     */
    private class PageClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            hasError = false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // hasError, set by onReceivedError during this load, decides the title and which of
            // the two views is visible.
            if (hasError) {
                toolbar.setTitle(getString(R.string.load_page_error));
                webView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
            } else {
                toolbar.setTitle(view.getTitle());
            }

            hideProgress();

            // After a successful load that follows an error, such as one started from the reload
            // button, the error layout is hidden and the WebView shown again.
            if (!hasError && (errorView.getVisibility() == View.VISIBLE || webView.getVisibility() == View.GONE)) {
                errorView.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            // Ignore net::ERR_FAILED errors.
            if (!description.matches("net::ERR_FAILED")) {
                // The deprecated callback used here reports main-page errors. The page is marked
                // failed, the description goes into the error layout's message view and the
                // spinner stops; the view swap waits for onPageFinished.
                hasError = true;
                TextView error_message = findViewById(R.id.dialog_message);
                error_message.setText(description);
                hideProgress();
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Used before API 24; from API 24 the request overload below handles navigation and
            // also starts the spinner and closes the scanner sheet.
            return handleUrl(Uri.parse(url));
        }

        @RequiresApi(api = Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The spinner turns on before handleUrl, and its indeterminate flag blocks the reload
            // button until hideProgress runs.
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);

            if (bottomSheet != null) {
                bottomSheet.dismiss();
            }

            Uri uri = request.getUrl();
            return handleUrl(uri);
        }
    }

    /**
     * Handles full screen views, web permissions and file choosers.
     */
    public class ChromeClient extends WebChromeClient {
        /**
         * Fullscreen view supplied by the page, such as a video, placed on top of everything in
         * the decor view. The saved UI flags and orientation are put back when it hides.
         */
        View customView = null;
        private int savedSystemUiVisibility;
        private int savedOrientation;

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);

            webView.setVisibility(View.GONE);

            // A previous fullscreen view still attached is removed first, so the decor view holds
            // only one.
            if (customView != null) {
                FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
                decorView.removeView(customView);
            }

            customView = view;
            // Saved before the flags change below so onHideCustomView can restore the exact
            // previous state.
            savedSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            savedOrientation = getRequestedOrientation();

            // Immersive fullscreen: the status and navigation bars are hidden, and the layout
            // extends behind them.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE);

            FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
            // -1 by -1 is MATCH_PARENT in both directions, so the view fills the window.
            decorView.addView(customView, new FrameLayout.LayoutParams(-1, -1));
            customView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();

            if (customView != null) {
                // The view is only hidden here; it stays in the decor view until the next
                // onShowCustomView removes it.
                customView.setVisibility(View.GONE);
            }

            getWindow().getDecorView().setSystemUiVisibility(savedSystemUiVisibility);
            setRequestedOrientation(savedOrientation);
            webView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            // Web permission requests such as camera or microphone are granted with every
            // requested resource only for origins that pass isAppHost; all others are denied.
            if (isAppHost(request.getOrigin())) {
                request.grant(request.getResources());
            } else {
                request.deny();
            }
        }

        /**
         * Takes over only inputs whose accept types include text/plain; returning false leaves the
         * rest unhandled. Capture-enabled inputs go to the camera and cropper, and other inputs go
         * to the chooser intent. The answer always reaches the page through fileCallback.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback,
                                         FileChooserParams fileChooserParams) {
            // Only handle choosers that accept text/plain.
            if (Arrays.asList(fileChooserParams.getAcceptTypes()).contains("text/plain")) {
                // Only one callback is held at a time; the older one is answered null so its input
                // is not left waiting.
                if (fileCallback != null) {
                    // Cancel the pending callback.
                    fileCallback.onReceiveValue(null);
                }
                fileCallback = filePathCallback;

                if (fileChooserParams.isCaptureEnabled()) {
                    // The camera starts directly only when both permissions are already granted;
                    // otherwise a rationale dialog asks first.
                    if (prefs.hasPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        launchCamera();
                    } else {
                        // Need to ask for permissions.
                        WebViewActivity activity = this.outerActivity();
                        // Posted to the UI thread so the dialog is built and shown on the main
                        // thread.
                        runOnUiThread(() -> {
                            // Obtain rationale string.
                            String rationale = activity.permissionTexts.getRationaleMessage();

                            // Parse html codes.
                            View view = View.inflate(activity.context, R.layout.dialog_message, null);
                            TextView message = view.findViewById(R.id.dialog_message);
                            message.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(rationale, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(rationale));
                            message.setOnTouchListener(activity.createLinkTouchListener(message));

                            new ThemedAlertBuilder(activity.context)
                                    .setCancelable(false)
                                    .setTitle(R.string.permission_title)
                                    .setView(view)
                                    .setNegativeButton(R.string.cancel, (dialog, which) -> {
                                    })
                                    .setPositiveButton(R.string.go_on, (dialog, which) -> {
                                        // Request the mandatory permission (CAMERA and WRITE_EXTERNAL_STORAGE).
                                        WebViewActivity _activity = this.outerActivity();
                                        // Set before the launch so the permissionLauncher6 result
                                        // takes its camera branch and calls launchCamera on grant.
                                        _activity.pendingAction = ACTION_CAMERA_CAPTURE;
                                        _activity.permissionLauncher6.launch(new String[]{
                                                Manifest.permission.CAMERA,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        });
                                    }).show();
                        });
                    }
                } else {
                    // createIntent builds the picker intent from the input's accept types and
                    // whether it allows several files.
                    Intent intent = fileChooserParams.createIntent();
                    // We'll pass the intent to our fileChooserLauncher
                    try {
                        pendingAction = ACTION_FILE_CHOOSER;
                        fileChooserLauncher.launch(intent);
                    } catch (ActivityNotFoundException e) {
                        // No app can pick files, so the callback is dropped and false marks the
                        // chooser as unhandled.
                        fileCallback = null;
                        return false;
                    }
                }
            } else {
                return false;
            }

            return true;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Make the WebView grant access to the user's location for the app's own hosts.
            callback.invoke(origin, origin != null && isAppHost(Uri.parse(origin)), false);
        }

        @NonNull
        private WebViewActivity outerActivity() {
            return WebViewActivity.this;
        }
    }
}
