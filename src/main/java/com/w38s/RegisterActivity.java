/*
 * Runs the account sign-up screen: a form for username, email, WhatsApp phone, password and an
 * optional referral code is checked locally, then passed through a location-permission and GPS
 * gate before it is posted to the register endpoint. A click on the register button drives the
 * chain checkLocationPermission, checkGpsEnabled and registerWithoutToken into sendRegistration.
 * The two activity-result launchers re-enter that chain after the permission prompt or the
 * location settings screen. Email and phone tokens come from the launching intent or from
 * verifyPreRegister, are kept in fields and are sent with the registration. Success opens the
 * login screen with the typed credentials; failures re-enable the button and show an error dialog.
 */
package com.w38s;

import app.dialog.ErrorDialogs;
import app.dialog.MessageSendDialog;
import app.dialog.TermsDialog;
import app.dialog.ThemedAlertBuilder;
import app.dialog.WebSheetDialog;
import app.dialog.WebViewDialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import app.config.AppSession;

import app.loading.LoadingDialog;

import app.navigation.HttpRequester;
import app.navigation.ToastHelper;
import app.navigation.WebBridge;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.chip.Chip;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.mukesh.OtpView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {

    /**
     * Shared by sendRegistration, which builds it once and reuses it, and verifyPreRegister, which
     * replaces it with a new instance on every call; each response callback dismisses whichever
     * instance the field holds at that moment.
     */
    LoadingDialog loadingDialog;
    /**
     * emailToken and presetEmail start from the launching intent's "token" and "email" extras, and
     * emailToken or phoneToken is replaced after a successful pre-register check. termsToken is
     * only ever set to an empty string, and registerWithoutToken proceeds only while it is null or
     * empty.
     */
    String emailToken, phoneToken, termsToken, presetEmail;
    HttpRequester apiClient;
    /**
     * Registered in onCreate for the TOKEN_RECEIVER action and unregistered in onDestroy, where it
     * is set to null after unregistering.
     */
    BroadcastReceiver tokenReceiver;
    MessageSendDialog waitDialog;

    TextInputLayout usernameLayout, emailLayout, phoneLayout, passwordLayout, referralLayout, addressLayout, pinLayout;
    TextInputEditText usernameInput, emailInput, phoneInput, passwordInput, referralInput, addressInput, pinInput;
    MaterialCheckBox termsCheckBox;
    RelativeLayout termsContainer;
    MaterialButton registerButton;

    ActivityResultLauncher<Intent> locationSettingsLauncher;
    ActivityResultLauncher<String[]> permissionLauncher;

    /**
     * pendingRequest below holds which of these codes was last launched, with 0 meaning none; only
     * the location settings result checks it, re-running the GPS check when it equals
     * settingsRequestCode.
     */
    final int settingsRequestCode = 1, permissionRequestCode = 2;

    int pendingRequest = 0;

    /**
     * Supplies the rule (enabled, mandatory) and the HTML texts for the rationale, denial and GPS
     * dialogs used throughout the location gate.
     */
    AppSession.PermissionState permissionMessages;

    // OTP
    Chip otpErrorChip;
    BottomSheetDialog otpSheet;
    OtpView otpView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Back closes the screen with the same fade used on entry; the mandatory-permission
        // branches below call the dispatcher's onBackPressed, which lands in this callback.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        // init permissions handler
        permissionMessages = prefs.getPermissionChecker().getLocationPermission();

        // location settings launcher
        locationSettingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // The result code is ignored; coming back from the settings screen re-checks
                    // the GPS provider itself, so the user is asked again if GPS is still off.
                    if (pendingRequest == settingsRequestCode) {
                        checkGpsEnabled();
                    }
                });

        // permission launcher
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
            result -> {
                // Only the fine-location entry is acted on, as it is the one permission requested.
                // Granted continues to the GPS check. Denied shows the configured denial text, or,
                // when that text is empty, goes straight to the mandatory-or-skip decision.
                for (Map.Entry<String, Boolean> entry : result.entrySet()) {
                    if (entry.getKey().equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if (entry.getValue()) {
                            checkGpsEnabled();
                        } else {
                            String deniedMessage = permissionMessages.getDeniedMessage();
                            if (!deniedMessage.isEmpty()) {
                                // Show informative message and allow skipping
                                @SuppressLint("InflateParams")
                                final View alertView = View.inflate(context, R.layout.dlg_textview, null);
                                final TextView marqueeTextView = alertView.findViewById(R.id.text);

                                final String denyMessage = deniedMessage;
                                // Html.fromHtml with a mode flag exists from API 24; older devices
                                // use the single-argument form.
                                marqueeTextView.setText(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(denyMessage, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(denyMessage));
                                marqueeTextView.setOnTouchListener(createLinkTouchListener(marqueeTextView));

                                new ThemedAlertBuilder(context)
                                        .setCancelable(false)
                                        .setTitle(R.string.need_permission)
                                        .setView(alertView)
                                        .setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                                            // A mandatory rule leaves the screen; otherwise
                                            // registration goes on without location.
                                            if (permissionMessages.getRule().isMandatory()) {
                                                getOnBackPressedDispatcher().onBackPressed();
                                                finish();
                                            } else {
                                                // proceed with registration
                                                registerWithoutToken();
                                            }
                                        })
                                        .setPositiveButton(R.string.open_settings, (dialogInterface, i) -> {
                                            // Opens this app's system details page so the user can
                                            // grant the permission by hand; the flags start it in
                                            // a new task and keep it out of history and recents.
                                            Intent intent = new Intent();
                                            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                                            intent.setData(Uri.parse("package:" + context.getPackageName()));
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                            context.startActivity(intent);

                                            // Under a mandatory rule the screen closes right after
                                            // settings opens, so the user must start over on
                                            // return; when optional the dialog just closes and
                                            // nothing is sent.
                                            if (permissionMessages.getRule().isMandatory()) {
                                                getOnBackPressedDispatcher().onBackPressed();
                                                finish();
                                            }
                                        })
                                        .show();
                            } else {
                                // With no denial text configured, the same mandatory-or-skip
                                // decision is made without showing a dialog.
                                if (permissionMessages.getRule().isMandatory()) {
                                    getOnBackPressedDispatcher().onBackPressed();
                                    finish();
                                } else {
                                    // proceed with registration
                                    registerWithoutToken();
                                }
                            }
                        }
                    }
                }
            });

        // Created before the help button's sheet dialog, which is given this bridge.
        webBridge = new WebBridge(this);

        apiClient = new HttpRequester(this);

        // A non-empty email extra is prefilled and locked in setupForm; the token extra is sent as
        // both etoken and email_token.
        presetEmail = getIntent().getStringExtra("email");
        emailToken = getIntent().getStringExtra("token");

        // register token receiver
        tokenReceiver = new TokenReceiver(this);
        // On API 33 and up a dynamically registered receiver must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app, while older versions use
        // the plain registration.
        IntentFilter filter = new IntentFilter("com.w38s.TOKEN_RECEIVER");
        // Bind callback broadcast receiver
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(tokenReceiver, filter, Context.RECEIVER_NOT_EXPORTED); else context.registerReceiver(tokenReceiver, filter);

        setContentView(R.layout.activity_register);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // Fades this screen in, matching the fade the back callback uses on exit.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        // privacy policy dialog
        final WebViewDialog privacyPolicyDialog = new WebViewDialog(this, true);
        // Declining the privacy policy sends the user back to the login screen and ends this one;
        // accepting does nothing here, and the terms dialog below behaves the same.
        privacyPolicyDialog.setListener(new WebViewDialog.WebDialogListener() {
            @Override public void onAccept() {
            }

            @Override public void onDecline() {
                startActivity(new Intent(context, LoginActivity.class).putExtra("animation", "right"));
                finish();
            }
        });

        // terms of service dialog
        final TermsDialog termsDialog = new TermsDialog(this, true);
        termsDialog.setListener(new TermsDialog.Listener() {
            @Override public void onAccept() {
            }

            @Override public void onDecline() {
                startActivity(new Intent(context, LoginActivity.class).putExtra("animation", "right"));
                finish();
            }
        });

        // Handle OnClick URL shortcut at terms link text
        TextView link = findViewById(R.id.link);
        link.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(getString(R.string.terms_service), Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(getString(R.string.terms_service)));
        termsContainer = findViewById(R.id.termsContainer);
        termsCheckBox = findViewById(R.id.termsCheckBox);
        // Looks up the URLSpan under the touched character via prefs.getOffsetForPoint. Hrefs
        // "tos" and "privacy-policy" open the in-app dialogs instead of a browser. A touch on a
        // link returns false so normal handling continues, while a touch on plain text returns
        // true and is consumed.
        link.setOnTouchListener((v, event) -> {
            Spanned spanned = (Spanned) link.getText();

            int offset = prefs.getOffsetForPoint(link, event.getX(), event.getY());
            URLSpan[] urls = spanned.getSpans(offset, offset, URLSpan.class);
            if (urls.length > 0) {
                // open webview dialog instead of load url
                if (urls[0].getURL().equals("tos")) {
                    termsDialog.show();
                } else if (urls[0].getURL().equals("privacy-policy")) {
                    privacyPolicyDialog.show();
                }

            } else {
                return true;
            }
            return false;
        });

        usernameInput = findViewById(R.id.usernameInput);
        usernameInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Trims outer whitespace after every edit, so a space typed at either end disappears
            // at once while inner spaces stay. The listener is detached around setText because
            // setText would fire afterTextChanged again and recurse, and the cursor is moved to
            // the end because setText resets it.
            @Override public void afterTextChanged(Editable editable) {
                usernameInput.removeTextChangedListener(this);
                usernameInput.setText(editable.toString().trim());
                if (usernameInput.getText() != null) {
                    usernameInput.setSelection(usernameInput.getText().length());
                }
                usernameInput.addTextChangedListener(this);
            }
        });
        // TextInputLayout wraps its edit text in an inner frame, so each layout is the grandparent
        // of its input; the cast depends on the fields being nested that way in the layout XML.
        usernameLayout = (TextInputLayout) usernameInput.getParent().getParent();
        addressInput = findViewById(R.id.addressInput);
        addressLayout = (TextInputLayout) addressInput.getParent().getParent();
        pinInput = findViewById(R.id.pinInput);
        pinLayout = (TextInputLayout) pinInput.getParent().getParent();
        phoneInput = findViewById(R.id.phoneInput);
        phoneLayout = (TextInputLayout) phoneInput.getParent().getParent();
        emailInput = findViewById(R.id.emailInput);
        emailLayout = (TextInputLayout) emailInput.getParent().getParent();
        passwordInput = findViewById(R.id.passwordInput);
        passwordLayout = (TextInputLayout) passwordInput.getParent().getParent();
        referralInput = findViewById(R.id.referralInput);
        referralLayout = (TextInputLayout) referralInput.getParent().getParent();
        registerButton = findViewById(R.id.registerButton);

        // Host-specific hints for two configured hosts; every other host keeps the hints from the
        // layout.
        if (prefs.getHost2().equals("alpha-store.example")) {
            usernameLayout.setHint("Nama (Tanpa Spasi & Simbol)");
        }

                if (prefs.getHost2().equals("beta-store.example")) {
                referralLayout.setHint("Referral (Opsional)");
            }

        // workaround clear selection focus
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // API 26 added a default focus highlight for views; it is turned off for these two
            // fields.
            phoneInput.setDefaultFocusHighlightEnabled(false);
            passwordInput.setDefaultFocusHighlightEnabled(false);
        }

        // Fetches the registration terms in the background. A successful response hides the terms
        // dialog's progress bar even if the body is not JSON, and sets termsToken to an empty
        // string only when the body parses. Errors are ignored and leave the progress bar showing.
        apiClient.request(prefs.buildApiUrl("register-terms"),
            prefs.buildRequestParams(),
            new HttpRequester.ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    View progressBar = termsDialog.getContentView().findViewById(R.id.progressBar);
                    progressBar.setVisibility(View.GONE);
                    try {
                        new JSONObject(response);
                        termsToken = "";
                    } catch (JSONException ignored) {}
                }

                @Override
                public void onError(String errorMessage) {
                }
            });

        // help button
        final String registerHelpUrl = (String) prefs.getAppConfigValue("login_help_wa", "");

        final MaterialButton helpButton = findViewById(R.id.helpButton);
        helpButton.setVisibility(View.VISIBLE);
        // Opens help in a bottom sheet: one configured host gets its customer-service page and
        // every other host the register help page, each made absolute by prefs.ensureAbsoluteUrl.
        helpButton.setOnClickListener(v -> {
            final WebSheetDialog sheetDialog = new WebSheetDialog(RegisterActivity.this, webBridge);
            // check host url
            if (prefs.getHost2().equals("gamma-store.example")) {
                sheetDialog.showHtml(getString(R.string.help), prefs.ensureAbsoluteUrl("/customer-service"));
            } else {
                sheetDialog.showHtml(getString(R.string.help), prefs.ensureAbsoluteUrl("/help/register"));
            }
        });

        // handle login link
        findViewById(R.id.loginLink).setOnClickListener(v -> {
            startActivity(new Intent(context, LoginActivity.class).putExtra("animation", "right"));
            finish();
        });

        // show top layout
        findViewById(R.id.topLayout).setVisibility(View.VISIBLE);
        // The top layout is shown and the main content hidden before setupForm fills in the form.
        findViewById(R.id.mainContentLayout).setVisibility(View.GONE);

        setupForm();
    }

    @Override
    protected void onDestroy() {
        if (tokenReceiver != null) {
            context.unregisterReceiver(tokenReceiver);
            tokenReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Second step of the location gate. With GPS off it shows the configured GPS message and
     * offers the location settings screen, whose launcher result calls back here. With GPS on, a
     * loading dialog is shown and its dismissal starts registration. If no location service is
     * returned, registration starts straight away.
     */
    private void checkGpsEnabled() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!gpsEnabled) {
                // Show informative message and force open settings
                @SuppressLint("InflateParams")
                final View alertView = View.inflate(context, R.layout.dlg_textview, null);
                final TextView marqueeTextView = alertView.findViewById(R.id.text);

                final String gpsMessage = permissionMessages.getGpsMessage();
                marqueeTextView.setText(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(gpsMessage, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(gpsMessage));
                marqueeTextView.setOnTouchListener(createLinkTouchListener(marqueeTextView));

                new ThemedAlertBuilder(context)
                        .setCancelable(false)
                        .setTitle(R.string.gps_disabled)
                        .setView(alertView)
                        .setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                            if (permissionMessages.getRule().isMandatory()) {
                                getOnBackPressedDispatcher().onBackPressed();
                                finish();
                            } else {
                                // proceed with registration
                                registerWithoutToken();
                            }
                        })
                        .setPositiveButton(R.string.open_settings_location, (dialogInterface, i) -> {
                            // Marks the settings launch so the launcher result knows to run this
                            // check again.
                            pendingRequest = settingsRequestCode;
                            locationSettingsLauncher.launch(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        })
                        .show();
            } else {
                // Show informative message
                LoadingDialog loadingDialog = new LoadingDialog
                        .LoadingDialogBuilder(context)
                        .setOwner(this, true)
                        .build();
                // Registration starts only once this dialog is dismissed; this local dialog is
                // separate from the loadingDialog field that sendRegistration shows.
                loadingDialog.setOnDismissListener(dialogInterface -> registerWithoutToken());

                // show the dialog
                loadingDialog.show();
            }
        } else {
            // proceed with registration
            registerWithoutToken();
        }
    }

    /**
     * First step of the location gate, run after the form passes validation. With the rule
     * disabled it registers directly, and with fine location already granted it moves to the GPS
     * check. Otherwise a rationale dialog offers to request the permission through
     * permissionLauncher.
     */
    private void checkLocationPermission() {
        if (permissionMessages.getRule().isEnabled()) {
            int fineLocationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
            if (fineLocationPermission == PackageManager.PERMISSION_GRANTED) {
                checkGpsEnabled();
            } else {
                // Show informative message and request permission
                @SuppressLint("InflateParams")
                final View alertView = View.inflate(context, R.layout.dlg_textview, null);
                final TextView marqueeTextView = alertView.findViewById(R.id.text);

                final String rationaleMessage = permissionMessages.getRationaleMessage();
                marqueeTextView.setText(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(rationaleMessage, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(rationaleMessage));
                marqueeTextView.setOnTouchListener(createLinkTouchListener(marqueeTextView));

                new ThemedAlertBuilder(context)
                        .setCancelable(false)
                        .setTitle(R.string.need_permission)
                        .setView(alertView)
                        .setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                            // Under a mandatory rule cancelling leaves the screen; when optional
                            // it only closes the dialog and leaves the form as it is.
                            if (permissionMessages.getRule().isMandatory()) {
                                getOnBackPressedDispatcher().onBackPressed();
                                finish();
                            }
                        })
                        .setPositiveButton(R.string.grant, (dialogInterface, i) -> {
                            // Records the permission launch before requesting it.
                            pendingRequest = permissionRequestCode;
                            permissionLauncher.launch(new String[] { Manifest.permission.ACCESS_FINE_LOCATION });
                        })
                        .show();
            }
        } else {
            // proceed with registration
            registerWithoutToken();
        }
    }

    /**
     * Sets up the visible form: the title, the WhatsApp hint and icon on the phone field, a
     * description from the custom "register" message with a string-resource fallback, and which
     * fields show. Address is hidden, so the user cannot type into it. The referral field is
     * hidden and then shown again below. This also runs after a successful pre-register check, and
     * each call attaches another error-clearing watcher to every field and a new click handler to
     * the button.
     */
    private void setupForm() {
        final TextView titleText = findViewById(R.id.title);
        titleText.setText(R.string.register_title);

        usernameLayout.setVisibility(View.VISIBLE);
        phoneLayout.setHint(R.string.whatsapp_hint);
        phoneLayout.setStartIconDrawable(R.drawable.ic_logo_whatsapp);
        TextView descriptionText = findViewById(R.id.text);
        String desc = (String) prefs.getCustomMessage("register", getString(R.string.register_description));
        descriptionText.setText(desc);
        registerButton.setText(R.string.register);
        phoneLayout.setVisibility(View.VISIBLE);
        emailLayout.setVisibility(View.VISIBLE);
        passwordLayout.setVisibility(View.VISIBLE);
        addressLayout.setVisibility(View.GONE);
        referralLayout.setVisibility(View.GONE);

        // set email, cannot be changed
        if (presetEmail != null && !presetEmail.isEmpty()) {
            emailInput.setText(presetEmail);
            emailInput.setEnabled(false);
        }

        // show referral input field
        referralLayout.setVisibility(View.VISIBLE);

        usernameInput.addTextChangedListener(clearErrorOnEdit(usernameLayout));
        emailInput.addTextChangedListener(clearErrorOnEdit(emailLayout));
        phoneInput.addTextChangedListener(clearErrorOnEdit(phoneLayout));
        passwordInput.addTextChangedListener(clearErrorOnEdit(passwordLayout));
        addressInput.addTextChangedListener(clearErrorOnEdit(addressLayout));
        pinInput.addTextChangedListener(clearErrorOnEdit(pinLayout));
        referralInput.addTextChangedListener(clearErrorOnEdit(referralLayout));

        // Checks every field before deciding, so all errors show at once. Limits are: username 4
        // to 32 characters, email and phone at least 4, password 6 to 32, and referral optional
        // with at most 20. For example, a 5-character password marks only the password field, and
        // any failure stops here; otherwise the location gate starts.
        registerButton.setOnClickListener(v -> {
            boolean formErrors = false;
            // Null text counts as invalid; the length is taken after the trim watcher has removed
            // outer spaces.
            if (usernameInput.getText() == null || (usernameInput.getText().length() < 4 || usernameInput.getText().length() > 32)) {
                usernameLayout.setErrorEnabled(true);
                usernameLayout.setError(getString(R.string.input_username_error));
                formErrors = true;
            }

            if (emailInput.getText() == null || emailInput.getText().length() < 4) {
                emailLayout.setErrorEnabled(true);
                emailLayout.setError(getString(R.string.input_email_error));
                formErrors = true;
            }

            if (phoneInput.getText() == null || phoneInput.getText().length() < 4) {
                phoneLayout.setErrorEnabled(true);
                phoneLayout.setError(getString(R.string.input_phone_error));
                formErrors = true;
            }

            if (passwordInput.getText() == null || passwordInput.getText().length() < 6 || passwordInput.getText().length() > 32) {
                passwordLayout.setErrorEnabled(true);
                passwordLayout.setError(getString(R.string.input_password_error));
                formErrors = true;
            }

            // nullable optional
            if (referralInput.getText() != null && !referralInput.getText().toString().isEmpty() && referralInput.getText().length() > 20) {
                referralLayout.setErrorEnabled(true);
                referralLayout.setError(getString(R.string.input_refferal_error));
                formErrors = true;
            }

            // An unchecked terms box blinks the whole terms row instead of showing a field error.
            if (!termsCheckBox.isChecked()) {
                final Animation shake = AnimationUtils.loadAnimation(context, R.anim.blink);
                termsContainer.startAnimation(shake);
                // The Handler is created on the main thread inside the click, and clears the blink
                // after 500 ms so it can play again on the next click.
                new Handler().postDelayed(() -> termsContainer.clearAnimation(), 500);
                formErrors = true;
            }

            if (!formErrors) {
                // Show informative message and force request location
                checkLocationPermission();
            }
        });

        // filter uppercase at referral input
        InputFilter[] inputFilter = {new InputFilter.AllCaps(), new InputFilter.LengthFilter(20) };
        // AllCaps upper-cases typed referral characters and LengthFilter stops input past 20
        // characters.
        referralInput.setFilters(inputFilter);
    }

    /**
     * Final step: the button is disabled so a second tap cannot send again, the shared loading
     * dialog is shown and the form is posted with the given value as "token"; registerWithoutToken
     * passes an empty string. A false "success" flag, a JSON error or a network error re-enables
     * the button and shows an error dialog.
     */
    private void sendRegistration(String recaptchaToken) {
        registerButton.setEnabled(false);

        // loading dialog
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog
                    .LoadingDialogBuilder(context)
                    .setMessage(getString(R.string.loading))
                    .setCancelable(false)
                    .build();
        }

        // show the dialog
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }

        // Starts from the shared base parameters of prefs.buildRequestParams and adds each field,
        // with null text sent as an empty string and the phone normalized first; each token is
        // sent under two names.
        Map<String, String> params = prefs.buildRequestParams();
        params.put("username", usernameInput.getText() != null ? usernameInput.getText().toString() : "");
        params.put("email", emailInput.getText() != null ? emailInput.getText().toString() : "");
        params.put("phone", normalizePhone(phoneInput.getText() != null ? phoneInput.getText().toString() : ""));
        params.put("password", passwordInput.getText() != null ? passwordInput.getText().toString() : "");
        params.put("address", addressInput.getText() != null ? addressInput.getText().toString() : "");
        params.put("pin", pinInput.getText() != null ? pinInput.getText().toString() : "");
        params.put("ref", referralInput.getText() != null ? referralInput.getText().toString() : "");
        params.put("etoken", emailToken != null ? emailToken : "");
        params.put("email_token", emailToken != null ? emailToken : "");
        params.put("ptoken", phoneToken != null ? phoneToken : "");
        params.put("phone_token", phoneToken != null ? phoneToken : "");
        params.put("token", recaptchaToken);

        apiClient.request(prefs.buildApiUrl("register"),
                params,
                new HttpRequester.ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        loadingDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // getBoolean throws when "success" is missing, which falls into the
                            // catch below.
                            boolean result = jsonObject.getBoolean("success");
                            // On success the stored privacy-policy flag is removed and the login
                            // screen opens with username and password read back from params, so
                            // they match exactly what was sent.
                            if (result) {
                                // remove privacy policy key
                                prefs.getPrefs().edit().remove("show_privacy_policy").apply();

                                // show success message and redirect to login page
                                ToastHelper.make(context, getString(R.string.success_register), Toast.LENGTH_SHORT, ToastHelper.SUCCESS).show();
                                Intent intent = new Intent(context, LoginActivity.class);
                                intent.putExtra("username", params.get("username"));
                                intent.putExtra("password", params.get("password"));
                                startActivity(intent);
                                finish();
                            } else {
                                // re-enable the button
                                registerButton.setEnabled(true);

                                ErrorDialogs.showErrorDialog(context, jsonObject.getString("message"), false);
                            }
                        } catch (JSONException e) {
                            // re-enable the button
                            registerButton.setEnabled(true);

                            // Shows the JSON exception message when there is one, else the generic
                            // invalid-server text; this also covers a response lacking "message".
                            ErrorDialogs
                                .showErrorDialog(context, e.getMessage() != null ? e.getMessage() : getString(R.string.invalid_server), false);
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        // Network failures dismiss the dialog and restore the button so the user
                        // can try again.
                        loadingDialog.dismiss();

                        // re-enable the button
                        registerButton.setEnabled(true);

                        ErrorDialogs
                            .showErrorDialog(context, errorMessage, false);
                    }
                });
    }

    /**
     * Keeps only digits and dots, then rewrites a leading 628 as 08. Example: "+62 812-345"
     * becomes "62812345" and then "0812345"; "0812345" comes back unchanged, and an empty string
     * is returned as is.
     */
    public String normalizePhone(String phone) { // Changes 628 prefix to 08
        String normalized = phone;
        // Strip out separators (spaces, hyphens, +, etc.)
        if (!phone.isEmpty()) {
            normalized = phone.replaceAll("[^\\d.]", "");
            // Change 628 to 08
            if (normalized.length() >= 3 && normalized.startsWith("628")) {
                normalized = "08" + normalized.substring(3);
            }
        }

        return normalized;
    }

    /**
     * Returns a watcher that clears and hides the error on whichever layout is passed in as soon
     * as that field's text changes.
     */
    private TextWatcher clearErrorOnEdit(TextInputLayout emailLayout) {
        return new TextWatcher() {
            public void afterTextChanged(Editable s) {
                    emailLayout.setError("");
                    emailLayout.setErrorEnabled(false);
                }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        };
    }

    /**
     * Proceeds only while termsToken is null or empty, then sends the registration with an empty
     * token.
     */
    private void registerWithoutToken() {
        if (termsToken != null && !termsToken.isEmpty()) {
            return;
        }
        registerWithToken("");
    }

    /**
     * Passes the value straight to sendRegistration, where it becomes the "token" parameter.
     */
    private void registerWithToken(final String token) {
        sendRegistration(token);
    }

    /**
     * Verifies a code for one contact method against the pre-register endpoint, with method
     * "whatsapp" meaning phone and any other value meaning email. The auth entries are dropped
     * from the base parameters and the token and code are added. On success it stores the returned
     * token, writes back the server's phone or email, locks that field, closes the OTP sheet and
     * rebuilds the form. Any failure reports an invalid code.
     */
    final void verifyPreRegister(String method, String value, String token, String code) {
        loadingDialog = new LoadingDialog
            .LoadingDialogBuilder(context)
            .setMessage(getString(R.string.loading))
            .setCancelable(false)
            .build();

        // show the dialog
        loadingDialog.show();

        Map<String, String> params = prefs.buildRequestParams();
        params.remove("auth_username");
        params.remove("auth_token");
        if (method.equals("whatsapp")) {
            params.put("phone", value);
        } else {
            params.put("email", value);
        }
        params.put("token", token);
        params.put("code", code);

        apiClient.request(prefs.buildApiUrl("pre-register"),
                params,
                new HttpRequester.ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        loadingDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            boolean result = jsonObject.getBoolean("success");
                            if (result) {
                                // The locked field holds the value the server returned, which may
                                // differ from what was typed, and the token stored here is sent
                                // with the later registration.
                                if (method.equals("whatsapp")) {
                                    phoneToken = jsonObject.getJSONObject("results").getString("token");
                                    phoneInput.setText(jsonObject.getJSONObject("results").getString("phone"));
                                    phoneInput.clearFocus();
                                    phoneInput.setClickable(false);
                                    phoneInput.setFocusable(false);
                                    phoneInput.setFocusableInTouchMode(false);
                                    phoneInput.setEnabled(false);
                                } else {
                                    emailToken = jsonObject.getJSONObject("results").getString("token");
                                    emailInput.setText(jsonObject.getJSONObject("results").getString("email"));
                                    emailInput.clearFocus();
                                    emailInput.setClickable(false);
                                    emailInput.setFocusable(false);
                                    emailInput.setFocusableInTouchMode(false);
                                    emailInput.setEnabled(false);
                                }
                                if (otpSheet != null) {
                                    otpSheet.dismiss();
                                }
                                setupForm();
                            } else if (otpView != null) {
                                showOtpError(getString(R.string.invalid_code));
                            } else {
                                ToastHelper.make(context, getString(R.string.invalid_code), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                            }
                        } catch (JSONException e) {
                            if (otpView != null) {
                                showOtpError(getString(R.string.invalid_code));
                            } else {
                                ToastHelper.make(context, getString(R.string.invalid_code), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                            }
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        loadingDialog.dismiss();

                        if (otpView != null) {
                            showOtpError(getString(R.string.invalid_code));
                        } else {
                            ToastHelper.make(context, getString(R.string.invalid_code), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                        }
                    }
                });
    }

    /**
     * Does nothing unless both the chip and the OTP view exist. It flashes the OTP boxes red, then
     * after 500 ms clears them, refocuses them and restores the normal colors, while the message
     * chip blinks and is hidden after 1.5 s.
     */
    private void showOtpError(String message) {
        if (otpErrorChip == null || otpView == null) {
            return;
        }

        otpView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
        otpView.setItemBackground(ContextCompat.getDrawable(context, R.drawable.otp_background_error));

        new Handler().postDelayed(() -> {
            otpView.setText("");
            otpView.requestFocus();
            otpView.setTextColor(getResources().getColor(R.color.text_primary));
            otpView.setItemBackground(ContextCompat.getDrawable(context, R.drawable.otp_background));
        }, 500);

        otpErrorChip.setText(message);
        otpErrorChip.setVisibility(View.VISIBLE);
        Animation shake = AnimationUtils.loadAnimation(context, R.anim.blink);
        otpErrorChip.startAnimation(shake);
        new Handler().postDelayed(() -> {
            otpErrorChip.clearAnimation();
            otpErrorChip.setVisibility(View.GONE);
        }, 1500);
    }

    /**
     * Builds the touch handler for the HTML dialog texts. "tos" and "privacy-policy" links open
     * new in-app dialogs whose decline exits the app under a mandatory rule, and any other link
     * goes to prefs.handleUrl. A touch on a link returns false, and any other touch returns true.
     */
    private View.OnTouchListener createLinkTouchListener(final TextView marqueeTextView) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CharSequence text = marqueeTextView.getText();
                int offset = prefs.getOffsetForPoint(marqueeTextView, event
                        .getX(), event.getY());
                // The cast to Spanned holds for every caller here, because each sets the text from
                // Html.fromHtml before attaching this listener.
                URLSpan[] urls = ((Spanned) text)
                        .getSpans(offset, offset, URLSpan.class);
                if (urls.length > 0) {
                    // open webview dialog instead of load url
                    if (urls[0].getURL().equals("tos")) {
                        final TermsDialog termsDialog = new TermsDialog(RegisterActivity.this, true);
                        termsDialog.setListener(new TermsDialog.Listener() {
                            @Override public void onAccept() {
                            }

                            @Override public void onDecline() {
                                if (permissionMessages.getRule().isMandatory()) {
                                    ExitActivity.exitApp(context);
                                }
                            }
                        });
                        termsDialog.show();
                    } else if (urls[0].getURL().equals("privacy-policy")) {
                        // privacy policy dialog
                        final WebViewDialog privacyPolicyDialog = new WebViewDialog(RegisterActivity.this, true);
                        privacyPolicyDialog.setListener(new WebViewDialog.WebDialogListener() {
                            @Override public void onAccept() {
                            }

                            @Override public void onDecline() {
                                if (permissionMessages.getRule().isMandatory()) {
                                    ExitActivity.exitApp(context);
                                }
                            }
                        });
                        privacyPolicyDialog.show();
                    } else {
                        prefs.handleUrl(urls[0].getURL());
                    }
                    return false;
                }
                return true;
            }
        };
    }
}
