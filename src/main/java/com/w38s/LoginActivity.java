/*
 * Drives the sign-in screen: the login button validates the typed fields, then passes a location
 * gate (permission rationale, runtime request, GPS check, each of which can be made mandatory)
 * before posting the credentials to the login endpoint. The server reply picks the next step:
 * store the token and move to StartupActivity, open a five-box code sheet, or show a
 * support-center dialog whose code comes back by broadcast through TokenReceiver. Every code
 * reaches the server the same way: it is parked in pendingOtp and the login button is clicked
 * again, so attemptLogin sends it in place of the password. Google sign-in goes through Credential
 * Manager and SignInResultCallback into signInWithGoogle.
 */
package com.w38s;

import androidx.credentials.CredentialManager;
import androidx.credentials.GetCredentialRequest;

import androidx.core.content.ContextCompat;
import app.ipc.ReceiverCompat;

import app.loading.LoadingDialog;

import app.dialog.ErrorDialogs;
import app.dialog.MessageSendDialog;
import app.dialog.TermsDialog;
import app.dialog.ThemedAlertBuilder;
import app.dialog.WebSheetDialog;
import app.dialog.WebViewDialog;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import app.config.AppSession;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.mukesh.OtpView;

import app.navigation.HttpRequester;
import app.navigation.WebBridge;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;


import com.google.android.libraries.identity.googleid.GetGoogleIdOption;

import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The context, prefs and webBridge fields used throughout are not declared here; they come from
 * the superclass chain.
 */
public class LoginActivity extends BaseActivity {
    //* ACTION FOR LOCATION
    final int actionLocation = 1;
    /**
     * Stored in pendingAction before a launcher starts, so the location-settings result callback
     * re-checks GPS only when the GPS dialog launched it; the permission result callback does not
     * look at pendingAction.
     */
    final int actionPermission = 2;
    /**
     * Starts at 0, which matches neither action.
     */
    int pendingAction = 0;

    /**
     * One-shot code that replaces the password in the next attemptLogin and makes validateInputs
     * skip the password length check. The code sheet's completion listener or TokenReceiver sets
     * it, and attemptLogin clears it as soon as it reads it.
     */
    String pendingOtp;
    private TextInputEditText usernameInput;
    private TextInputEditText passwordInput;
    private TextInputLayout usernameLayout;
    private TextInputLayout passwordLayout;
    LoadingDialog loadingDialog;
    /**
     * Set when a code sheet is built and nulled only by that sheet's cancel button; performLogin
     * treats non-null as an open sheet and shows an error there instead of opening another.
     */
    OtpView otpView;
    Chip otpErrorChip;
    BottomSheetDialog otpSheet;
    ActivityResultLauncher locationSettingsLauncher;
    ActivityResultLauncher permissionLauncher;
    MessageSendDialog supportCenterDialog;
    /**
     * Registered in onCreate and unregistered either after a successful password login or in
     * onDestroy; it is nulled in both places so the second place skips unregistering.
     */
    BroadcastReceiver tokenReceiver;
    /**
     * Read once in onCreate; its rule decides whether the location gate runs at all and whether
     * refusing any gate dialog closes the app.
     */
    AppSession.PermissionState authState;

    /**
     * First step after validation. With the rule disabled it logs in at once; with fine location
     * already granted it moves on to the GPS check; otherwise it shows the configured HTML
     * rationale in a dialog that cannot be cancelled.
     */
    private void checkLocationPermission() {
        if (authState.getRule().isEnabled()) {
            if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == 0) {
                checkGpsEnabled();
            } else {
                String permissionMessage = authState.getRationaleMessage();
                View permissionView = View.inflate(context, 2131492932, null);
                TextView permissionTextView = permissionView.findViewById(2131296801);
                // The Html.fromHtml overload that takes flags exists only from API 24, so older
                // devices use the single-argument form; every HTML message on this screen follows
                // the same pattern.
                Spanned fromHtml = Build.VERSION.SDK_INT >= 24 ? Html.fromHtml(permissionMessage, 0) : Html.fromHtml(permissionMessage);
                permissionTextView.setText(fromHtml);
                // Links inside the message are handled by createLinkTouchListener, so terms and
                // privacy links work inside the dialog.
                permissionTextView.setOnTouchListener(createLinkTouchListener(permissionTextView));
                new ThemedAlertBuilder(context)
                        .setCancelable(false)
                        .setTitle(2131886582)
                        .setView(permissionView)
                        .setPositiveButton(2131886170, (dialog, which) -> {
                            // Refusing the rationale closes the app when the rule is mandatory.
                            if (LoginActivity.this.authState.getRule().isMandatory()) {
                                ExitActivity.exitApp(LoginActivity.this.context);
                            }
                        })
                        .setNegativeButton(2131886533, (dialog, which) -> {
                            // Recorded before launching; the grant result continues in the
                            // permissionLauncher callback registered in onCreate.
                            LoginActivity.this.pendingAction = LoginActivity.this.actionPermission;
                            LoginActivity.this.permissionLauncher.launch(new String[]{"android.permission.ACCESS_FINE_LOCATION"});
                        })
                        .show();
            }
        } else {
            attemptLogin();
        }
    }

    /**
     * Second step of the gate, also re-entered from both launcher callbacks. If no LocationManager
     * is available, the GPS check is skipped and login starts directly.
     */
    private void checkGpsEnabled() {
        LocationManager locationManager = (LocationManager) this.context.getSystemService(LOCATION_SERVICE);
        if (locationManager != null) {
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                String locationMessage = authState.getGpsMessage();
                View locationView = View.inflate(context, 2131492932, null);
                TextView locationTextView = locationView.findViewById(2131296801);
                Spanned locationMessageHtml = Build.VERSION.SDK_INT >= 24 ? Html.fromHtml(locationMessage, 0) : Html.fromHtml(locationMessage);
                locationTextView.setText(locationMessageHtml);
                locationTextView.setOnTouchListener(createLinkTouchListener(locationTextView));
                new ThemedAlertBuilder(context)
                        .setCancelable(false)
                        .setTitle(2131886412)
                        .setView(locationView)
                        .setPositiveButton(2131886170, (dialog, which) -> {
                            // Under a mandatory rule, declining to turn GPS on exits the app;
                            // otherwise login continues without GPS.
                            if (LoginActivity.this.authState.getRule().isMandatory()) {
                                ExitActivity.exitApp(LoginActivity.this.context);
                            } else {
                                LoginActivity.this.attemptLogin();
                            }
                        })
                        .setNegativeButton(2131886549, (dialog, which) -> {
                            // Opens the system location settings; on return the launcher callback
                            // calls this method again, so the dialog reappears until GPS is on or
                            // the user presses the positive button.
                            LoginActivity.this.pendingAction = LoginActivity.this.actionLocation;
                            LoginActivity.this.locationSettingsLauncher.launch(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
                        })
                        .show();
            } else {
                // With GPS already on, login does not start at once: attemptLogin runs from the
                // dismiss listener of this loading dialog.
                LoadingDialog.LoadingDialogBuilder builder = new LoadingDialog.LoadingDialogBuilder(context)
                        .setOwner(this, true);
                LoadingDialog loadingDialog = builder.build();
                loadingDialog.setOnDismissListener(dialog -> LoginActivity.this.attemptLogin());
                loadingDialog.show();
            }
            return;
        }
        attemptLogin();
    }

    /**
     * Runs from onCreate and onResume. Only when username, token and the web_last_reg entry are
     * all non-empty does it clear the cached per-user entries and hand off to StartupActivity.
     * Because web_last_reg is among the removed keys, the next call finds it empty and does not
     * redirect again.
     */
    private void redirectIfLoggedIn() {

        if (!this.prefs.getUsername().isEmpty() && !this.prefs.getToken().isEmpty() && !this.prefs.getPrefs().getString("web_last_reg", "").isEmpty()) {
            this.prefs.getPrefs().edit()
                    .remove("pref_use_pin_app")
                    .remove("pref_fingerprint")
                    .remove("show_privacy_policy")
                    .remove("web_last_reg")
                    .remove("qrcode_url")
                    .remove("pref_fingerprint")
                    .remove("balance_str")
                    .remove("user_name")
                    .remove("user_email")
                    .remove("last_numbers")
                    .apply();
            finish();
            startActivity(new Intent(this.context, StartupActivity.class));

        }
    }
    /**
     * Clears both field errors, then sends the username with either pendingOtp or the typed
     * password as the password parameter. Example: after the sheet completes with 12345, the
     * request carries password=12345 and pendingOtp becomes null, so the next plain click sends
     * the password field again.
     */
    private void attemptLogin() {
        usernameLayout.setErrorEnabled(false);
        passwordLayout.setErrorEnabled(false);

        String otp;
        if (pendingOtp != null) {
            otp = pendingOtp;
            pendingOtp = null;
        } else {
            otp = passwordInput.getText().toString();
        }

        String username = usernameInput.getText().toString();
        performLogin(username, otp);
    }

    /**
     * Hides the soft keyboard, then checks lengths: username 4 to 16 characters, and password 5 to
     * 32 unless a code is pending. Both checks run, so both errors can show at once. For example,
     * username abc with password 1234 marks both layouts and returns false, while abcd with 12345
     * passes.
     */
    private boolean validateInputs() {
        View currentView = getCurrentFocus();
        if (currentView != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }
        CharSequence username = usernameInput.getText();
        CharSequence password = passwordInput.getText();
        boolean hasError = false;
        if (username != null && username.length() >= 4 && username.length() <= 16) {
            hasError = false;
        } else {
            usernameLayout.setErrorEnabled(true);
            usernameLayout.setError(getString(2131886320));
            hasError = true;
        }
        // When a code is pending the password is not checked, because attemptLogin will send the
        // code instead.
        if (pendingOtp == null && (password == null || password.length() < 5 || password.length() > 32)) {
            passwordLayout.setErrorEnabled(true);
            passwordLayout.setError(getString(2131886568));
            return false;
        } else return !hasError;
    }

    /**
     * Creates the shared loading dialog only if none exists (signInWithGoogle may already have set
     * one), shows it unless it is already visible, and posts to the login endpoint. Both callbacks
     * dismiss the dialog before anything else.
     */
    private void performLogin(String username, String password) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
                    .setMessage(getString(2131886611))
                    .setCancelable(false)
                    .build();
        }
        if (!loadingDialog.isShowing()) loadingDialog.show();


        // Starts from the common request parameters but drops the stored session credentials, so
        // the server judges the login only by the username and password given here.
        Map<String, String> params = prefs.buildRequestParams();
        params.remove("auth_username");
        params.remove("auth_token");
        params.put("username", username);
        params.put("password", password);

        new HttpRequester(this)
                .request(prefs.buildApiUrl("login"), params, new HttpRequester.ResponseCallback() {
                            @Override
                            public void onSuccess(String response) {
                                loadingDialog.dismiss();
                                try {
                                    JSONObject json = new JSONObject(response);
                                    if (json.getBoolean("success")) {
                                        LoginActivity.this.prefs.setUsername(username);
                                        // A center_number in the reply means verification goes
                                        // through the support center instead of a code sheet.
                                        // center_type defaults to whatsapp. If any other listed
                                        // key is missing, a JSONException is thrown and ends in
                                        // the error dialog.
                                        if (json.has("center_number")) {
                                            MessageSendDialog.Info info = new MessageSendDialog.Info();
                                            info.type = 0;
                                            info.phone = json.getString("center_number");
                                            info.channel = json.has("center_type") ? json.getString("center_type") : "whatsapp";
                                            info.message = json.getString("message");
                                            info.title = json.getJSONObject("help_messages").getString("top");
                                            info.footer = json.getJSONObject("help_messages").getString("bottom");
                                            info.minutes = json.getInt("timeout");
                                            showSupportCenter(info);
                                        } else {
                                            // Otherwise results.otp decides the step: empty means
                                            // login is complete, and any other value asks for a
                                            // code. If otp_value is present, it is passed to
                                            // showOtpSheet for the prompt text.
                                            JSONObject results = json.getJSONObject("results");
                                            String otp = results.getString("otp");
                                            String otpValue = null;

                                            if (results.has("otp_value")) {
                                                otpValue = results.getString("otp_value");
                                            }
                                            // Cached per-user entries are cleared before the new
                                            // token is stored and the app PIN is reset, so the
                                            // next screen starts without values left from an
                                            // earlier account.
                                            if (otp.isEmpty()) {
                                                LoginActivity.this.prefs.getPrefs().edit()
                                                        .remove("pref_use_pin_app")
                                                        .remove("pref_fingerprint")
                                                        .remove("show_privacy_policy")
                                                        .remove("qrcode_url")
                                                        .remove("balance_str")
                                                        .remove("user_name")
                                                        .remove("user_email")
                                                        .remove("last_numbers")
                                                        .apply();
                                                LoginActivity.this.prefs.setToken(results.getString("token"));
                                                LoginActivity.this.prefs.setPinApp("");
                                                if (otpSheet != null && otpSheet.isShowing()) {
                                                    otpSheet.dismiss();
                                                }
                                                // Unregistered here so that onDestroy, finding null,
                                                // does not unregister it a second time.
                                                if (tokenReceiver != null) {
                                                    unregisterReceiver(tokenReceiver);
                                                    tokenReceiver = null;
                                                }
                                                LoginActivity.this.startActivity(new Intent(context, StartupActivity.class));
                                                finish();
                                            } else {
                                                // With no sheet yet, one is opened. An open sheet
                                                // means the code just sent was refused, so the sheet
                                                // shows an error instead.
                                                if (otpView == null) {
                                                    showOtpSheet(otp, otpValue);
                                                } else {
                                                    showOtpError(getString(2131886781));
                                                }
                                            }
                                        }
                                    } else {
                                        // A failure whose message contains OTP opens a sheet with
                                        // the generic prompt, or marks the entered code wrong if a
                                        // sheet is open. Any other failure shows in the open
                                        // sheet, using the same fixed error string rather than the
                                        // server text, or else in an error dialog.
                                        String message = json.getString("message");
                                        if (message.contains("OTP")) {
                                            if (otpView == null) {
                                                showOtpSheet(null, null);
                                            } else {
                                                showOtpError(getString(2131886781));
                                            }
                                        } else {
                                            if (otpView != null) {
                                                showOtpError(getString(2131886781));
                                            } else {
                                                showToast(message);
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    // A malformed or incomplete reply shows its JSON exception
                                    // message in the error dialog.
                                    showToast(e.getMessage());
                                }
                            }

                            @Override
                            public void onError(String error) {
                                loadingDialog.dismiss();
                                showToast(error);
                            }
                        }

                );
    }

    /**
     * Does nothing unless a sheet is open. Otherwise the code boxes turn red; after 500 ms they
     * are emptied, refocused and given back their normal colour and background for retyping. The
     * chip shakes with the message and hides after 1500 ms.
     */
    private void showOtpError(String message) {
        if (otpErrorChip == null || otpView == null) return;

        otpView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
        otpView.setItemBackground(ContextCompat.getDrawable(context, 2131231157)); // R.drawable.otp_field_background_selected

        new Handler().postDelayed(() -> {
            // The sheet may be cancelled during the delay, and cancelling nulls these fields, so
            // each delayed runnable checks before touching them.
            if (otpView == null) return;
            otpView.setText("");
            otpView.requestFocus();
            otpView.setTextColor(getResources().getColor(2131099717)); // R.color.textColorPrimary
            otpView.setItemBackground(ContextCompat.getDrawable(context, 2131231156)); // R.drawable.otp_field_background
        }, 500);

        otpErrorChip.setText(message);
        otpErrorChip.setVisibility(View.VISIBLE);
        Animation shakeAnim = AnimationUtils.loadAnimation(context, 2130772016); // R.anim.shake
        otpErrorChip.startAnimation(shakeAnim);
        new Handler().postDelayed(() -> {
            if (otpErrorChip == null) return;
            otpErrorChip.clearAnimation();
            otpErrorChip.setVisibility(View.GONE);
        }, 1500);
    }

    /**
     * Every error on this screen ends up here and is shown through ErrorDialogs as a dialog, not
     * as a toast.
     */
    private void showToast(String message) {
        ErrorDialogs.showErrorDialog(context, message, false);
    }

    /**
     * Picks the prompt first. With no otp it is a generic string. With otp and a replacement it is
     * a template whose {SOURCE} becomes the replacement, unless a custom message is stored under
     * the otp value; in that case {EMAIL} and {PHONE_NUMBER} are filled in instead. With only otp,
     * {SOURCE} becomes otp itself. Example: otp k, replacement r and a custom entry "Sent to
     * {EMAIL}" under k give "Sent to r".
     */
    private void showOtpSheet(String otp, String replacement) {
        String message;
        if (otp == null) {
            message = getString(2131886560);
        } else if (replacement != null) {
            message = getString(2131886561).replace("{SOURCE}", replacement);
            JSONObject customMessages = (JSONObject) prefs.getCustomMessage("otp", new JSONObject());
            if (customMessages.has(otp)) {
                try {
                    String customMessage = customMessages.getString(otp)
                            .replace("{EMAIL}", replacement)
                            .replace("{PHONE_NUMBER}", replacement);
                    message = customMessage;
                } catch (JSONException e) {
                    // If reading the custom entry fails, the template message built above is kept.
                    e.getStackTrace();


                }
            }
        } else {
            message = getString(2131886562).replace("{SOURCE}", otp);
        }
        // Each call builds a fresh sheet and points the otpSheet, otpErrorChip and otpView fields
        // at its views.
        otpSheet = new BottomSheetDialog(context);
        final View otpContent = View.inflate(context, 2131493129, null);
        otpContent.findViewById(2131296944).setVisibility(View.VISIBLE);
        otpContent.findViewById(2131296622).setVisibility(View.GONE);
        TextView title = otpContent.findViewById(2131297170);
        title.setText(2131886557);
        TextView messageView = otpContent.findViewById(2131296801);
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
        otpErrorChip = otpContent.findViewById(2131296584);
        otpView = otpContent.findViewById(2131296905);
        if (Build.VERSION.SDK_INT >= 26) {
            otpView.setImportantForAutofill(1);
        }
        // Five boxes, so the completion listener fires once five characters have been entered.
        otpView.setItemCount(5);
        otpView.requestFocus();
        // The finished code is parked in pendingOtp, and the login button is clicked after 200 ms.
        // That runs validation, the location gate and attemptLogin again, with the code as the
        // password.
        otpView.setOtpCompletionListener(otpResult -> {
            LoginActivity.this.pendingOtp = otpResult;
            new Handler().postDelayed(() -> LoginActivity.this.findViewById(2131296409).performClick(), 200);
        });
        MaterialButton copyButton = otpContent.findViewById(2131296768);
        // Toggles masking. When the label matches one resource string, masking is removed and the
        // label switches to another; otherwise the bullet mask returns along with the first label.
        copyButton.setOnClickListener(v -> {
            if (copyButton.getText().toString().equalsIgnoreCase(LoginActivity.this.getString(2131886702))) {
                LoginActivity.this.otpView.setMaskingChar(null);
                copyButton.setText(2131886379);
            } else {
                LoginActivity.this.otpView.setMaskingChar("●");
                copyButton.setText(2131886702);
            }
        });
        TextView cancelButton = otpContent.findViewById(2131296424);
        cancelButton.setVisibility(View.VISIBLE);
        // Nulling the views marks the sheet as closed for performLogin, so the next code request
        // opens a fresh sheet, and any pending showOtpError runnables return early.
        cancelButton.setOnClickListener(v -> {
            LoginActivity.this.otpView = null;
            LoginActivity.this.otpErrorChip = null;
            LoginActivity.this.otpSheet.dismiss();
        });
        // Not cancellable, so the sheet closes only through its cancel button or a successful
        // login.
        otpSheet.setCancelable(false);
        otpSheet.setContentView(otpContent);
        otpSheet.setOnShowListener(dialogInterface -> {
            BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
            FrameLayout bottomSheet = bottomSheetDialog.findViewById(2131296529);
            if (bottomSheet != null) {
                // Setting the peek height to the content height shows the whole sheet on opening
                // rather than a partly collapsed one.
                BottomSheetBehavior.from(bottomSheet).setPeekHeight(otpContent.getHeight());
            }
            if (bottomSheetDialog.getWindow() != null) {
                bottomSheetDialog.getWindow().clearFlags(2);
                bottomSheetDialog.getWindow().setSoftInputMode(21);
            }
        });
        otpSheet.show();
    }

    /**
     * Kept in a field because TokenReceiver accepts a broadcast code only while this dialog is
     * showing, and dismisses it when it does.
     */
    private void showSupportCenter(MessageSendDialog.Info info) {
        supportCenterDialog = new MessageSendDialog(this, info);
        supportCenterDialog.show();
    }

    /**
     * Makes links inside HTML dialog messages work. The touch point becomes a character offset
     * through prefs.getOffsetForPoint, and the URLSpan at that offset is looked up. The targets
     * tos and privacy-policy open the terms and web-view dialogs, where declining exits the app
     * under a mandatory rule; other targets go to prefs.handleUrl. Touches off a link return true
     * and are consumed; touches on a link return false.
     */
    private View.OnTouchListener createLinkTouchListener(final TextView textView) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                CharSequence charSequence = textView.getText();
                int offset = LoginActivity.this.prefs.getOffsetForPoint(textView, motionEvent.getX(), motionEvent.getY());
                // The cast relies on each caller having set this text from Html.fromHtml.
                URLSpan[] spans = ((Spanned) charSequence).getSpans(offset, offset, URLSpan.class);
                if (spans.length > 0) {
                    if (spans[0].getURL().equals("tos")) {
                        new TermsDialog(LoginActivity.this, true)
                                .setListener(new TermsDialog.Listener() {
                                    @Override
                                    public void onAccept() {
                                    }

                                    @Override
                                    public void onDecline() {
                                        if (LoginActivity.this.authState.getRule().isMandatory()) {
                                            ExitActivity.exitApp(LoginActivity.this.context);
                                        }

                                    }
                                })
                                .show();
                    } else if (spans[0].getURL().equals("privacy-policy")) {
                        new WebViewDialog(LoginActivity.this, true)
                                .setListener(new WebViewDialog.WebDialogListener() {
                                    @Override
                                    public void onAccept() {
                                    }

                                    @Override
                                    public void onDecline() {
                                        if (LoginActivity.this.authState.getRule().isMandatory()) {
                                            ExitActivity.exitApp(LoginActivity.this.context);
                                        }

                                    }
                                })
                                .show();
                    } else {
                        LoginActivity.this.prefs.handleUrl(spans[0].getURL());
                    }
                } else {
                    return true;
                }

                return false;
            }
        };
    }

    /**
     * Wires the whole screen. Both launchers are registered here because registerForActivityResult
     * must be called before the activity is started.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Back always finishes this screen with a fade rather than returning through the back
        // stack.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
        redirectIfLoggedIn();


        this.setContentView(2131492996);
        this.authState = prefs.getPermissionChecker().getLocationPermission();
        webBridge = new WebBridge(this);
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().hide();
        }
        // Returning from the location settings re-checks GPS only if the GPS dialog started that
        // screen.
        this.locationSettingsLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (pendingAction == actionLocation) {
                checkGpsEnabled();
            }
        });
        // Only the fine-location entry matters. If granted, the GPS check follows. If denied, the
        // configured denial message is shown; when that message is empty, the app exits or logs in
        // directly depending on the mandatory rule.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), permissions -> {
            for (Map.Entry<String, Boolean> entry : permissions.entrySet()) {
                if (entry.getKey().equals("android.permission.ACCESS_FINE_LOCATION")) {
                    if (entry.getValue()) {
                        checkGpsEnabled();
                    } else {
                        String permissionDenied = authState.getDeniedMessage();
                        if (!permissionDenied.isEmpty()) {
                            View permissionView = View.inflate(context, 2131492932, null);
                            TextView textView = permissionView.findViewById(2131296801);
                            Spanned messageText = Build.VERSION.SDK_INT >= 24 ? Html.fromHtml(permissionDenied, 0) : Html.fromHtml(permissionDenied);
                            textView.setText(messageText);
                            textView.setOnTouchListener(createLinkTouchListener(textView));
                            new ThemedAlertBuilder(context)
                                    .setCancelable(false)
                                    .setTitle(2131886582)
                                    .setView(permissionView)
                                    .setPositiveButton(2131886170, (dialog, which) -> {
                                        if (authState.getRule().isMandatory()) {
                                            ExitActivity.exitApp(context);
                                        } else {
                                            attemptLogin();
                                        }
                                    })
                                    .setNegativeButton(2131886548, (dialog, which) -> {
                                        // Opens this app's system details page so the permission
                                        // can be granted by hand; under a mandatory rule the app
                                        // exits right afterwards.
                                        Intent settingsIntent = new Intent();
                                        settingsIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                        settingsIntent.addCategory("android.intent.category.DEFAULT");
                                        settingsIntent.setData(Uri.parse("package:" + context.getPackageName()));
                                        settingsIntent.addFlags(268435456);
                                        settingsIntent.addFlags(1073741824);
                                        settingsIntent.addFlags(8388608);
                                        context.startActivity(settingsIntent);
                                        if (authState.getRule().isMandatory()) {
                                            ExitActivity.exitApp(context);
                                        }
                                    })
                                    .show();
                        } else {
                            if (authState.getRule().isMandatory()) {
                                ExitActivity.exitApp(context);
                            } else {
                                attemptLogin();
                            }
                        }
                    }
                }
            }

        });
        tokenReceiver = new TokenReceiver(this);
        // The receiver lets a code arrive by broadcast while the support-center dialog is showing.
        // It is unregistered after a successful login or when the screen is destroyed.
        ReceiverCompat.registerReceiverCompat(context, tokenReceiver, new IntentFilter("com.w38s.TOKEN_RECEIVER"));

        // setFilterByAuthorizedAccounts(false) offers every Google account on the device, not only
        // accounts already used with this app; the server client id comes from a string resource.
        GetCredentialRequest authData = new GetCredentialRequest.Builder()
                .addCredentialOption(new GetGoogleIdOption.Builder()
                        .setFilterByAuthorizedAccounts(false)
                        .setServerClientId(this.getString(2131886236))
                        .build())
                .build();
        ImageButton googleButton = findViewById(2131296638);
        CredentialManager client = CredentialManager.create(this);
        googleButton.setVisibility(View.VISIBLE);
        // Each click creates a new single-thread executor, and the result callback runs on it;
        // SignInResultCallback moves the follow-up work onto the UI thread.
        googleButton.setOnClickListener(view ->
                client.getCredentialAsync(LoginActivity.this.context, authData, new CancellationSignal(), Executors.newSingleThreadExecutor(), new SignInResultCallback(this)));

        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        usernameInput = findViewById(2131297255);
        // Each layout is taken two parents above its input, which relies on the input sitting in
        // an inner container of its TextInputLayout.
        usernameLayout = (TextInputLayout) usernameInput.getParent().getParent();
        passwordInput = findViewById(2131296920);
        passwordLayout = (TextInputLayout) passwordInput.getParent().getParent();

        // The last saved username is prefilled, so usually only the password has to be typed.
        if (!this.prefs.getUsername().isEmpty()) {
            usernameInput.setText(this.prefs.getUsername());
        }

        // Focusing a field clears its length error from the last validation.
        usernameInput.setOnFocusChangeListener((v, hasFocus) -> LoginActivity.this.usernameLayout.setErrorEnabled(false));

        passwordInput.setOnFocusChangeListener((v, hasFocus) -> LoginActivity.this.passwordLayout.setErrorEnabled(false));

        MaterialButton buttonLogin = findViewById(2131296409);
        // The login button is the single entry point; the code sheet, TokenReceiver and the
        // auto-login path all click it programmatically, so they pass the same validation and
        // location gate.
        buttonLogin.setOnClickListener(v -> {
            if (LoginActivity.this.validateInputs()) {
                checkLocationPermission();
            }
        });
        View forgotPass = findViewById(2131296967);
        forgotPass.setOnClickListener(v -> {
            // Leaves for the intent from prefs.createForgotPassIntent and finishes this screen.
            LoginActivity.this.startActivity(prefs.createForgotPassIntent());
            LoginActivity.this.finish();
        });
        MaterialButton registerButton = findViewById(2131296408);
        registerButton.setOnClickListener(v -> {
            LoginActivity.this.startActivity(new Intent(LoginActivity.this.context, RegisterActivity.class));
            LoginActivity.this.finish();
        });
        // For one particular configured host, the register prompt gets fixed text, and the
        // register button is hidden behind a second button that clicks it.
        if (this.prefs.getHost2().equals("reseller-one.example")) {
            TextView tvRegisterPrompt = findViewById(2131296652);
            tvRegisterPrompt.setText("Belum jadi Mitra Contoh Niaga?");
            registerButton.setVisibility(View.GONE);
            MaterialButton newPartnerButton = findViewById(2131296411);
            newPartnerButton.setVisibility(View.VISIBLE);
            newPartnerButton.setOnClickListener(v -> registerButton.performClick());
        }

        // Auto-login when both username and password extras are present. The fields are filled and
        // a loading dialog shows for 2000 ms; its dismissal clicks the login button, so normal
        // validation and the location gate still apply.
        if (getIntent().getStringExtra("username") != null && getIntent().getStringExtra("password") != null) {
            String username = getIntent().getStringExtra("username");
            String password = getIntent().getStringExtra("password");

            usernameInput.setText(username);
            passwordInput.setText(password);
            LoadingDialog fakeLoadingDialog = new LoadingDialog.LoadingDialogBuilder(LoginActivity.this)
                    .setMessage(getString(2131886600))
                    .setCancelable(false)
                    .build();
            fakeLoadingDialog.setOnDismissListener(dialog -> {
                buttonLogin.performClick();
            });
            fakeLoadingDialog.show();

            Handler handler = new Handler();
            handler.postDelayed(() -> {
                fakeLoadingDialog.dismiss();
            }, 2000);
        }
        String helpLink = (String) prefs.getAppConfigValue("login_help_wa", "");
        MaterialButton topButton = findViewById(2131296657);
        topButton.setVisibility(View.VISIBLE);
        topButton.setOnClickListener(v -> {
            WebSheetDialog webSheetDialog = new WebSheetDialog(LoginActivity.this, webBridge);
            String title = getString(2131886377);
            // The help sheet path depends on the configured host and is passed through
            // prefs.ensureAbsoluteUrl before loading.
            String url = prefs.ensureAbsoluteUrl(prefs.getHost2().equals("payment-two.example") ? "/customer-service" : "/help/login");

            webSheetDialog.showHtml(title, url);

        });

        // The dialogs for bottom-message links are built once here and reused. Declining either
        // one runs the back handler, which already finishes the screen, and then calls finish
        // again.
        WebViewDialog webViewDialog = new WebViewDialog(LoginActivity.this, true);
        webViewDialog.setListener(new WebViewDialog.WebDialogListener() {
            @Override
            public void onAccept() {

            }

            @Override
            public void onDecline() {
                LoginActivity.this.getOnBackPressedDispatcher().onBackPressed();
                LoginActivity.this.finish();
            }
        });
        TermsDialog termsDialog = new TermsDialog(LoginActivity.this, true);
        termsDialog.setListener(new TermsDialog.Listener() {

            @Override
            public void onAccept() {

            }

            @Override
            public void onDecline() {
                LoginActivity.this.getOnBackPressedDispatcher().onBackPressed();
                LoginActivity.this.finish();
            }

        });


        TextView bottomTextView = findViewById(2131297229);
        // The optional bottom message has {APP_NAME} replaced by the app name string and is
        // rendered as HTML; an empty message hides the view.
        String bottomMessage = (String) prefs.getCustomMessage("login_bottom_message", "");
        if (!bottomMessage.isEmpty()) {
            String customMessage = bottomMessage.replace("{APP_NAME}", LoginActivity.this.getString(2131886144));
            Spanned bottomText = Build.VERSION.SDK_INT >= 24 ? Html.fromHtml(customMessage, 0) : Html.fromHtml(customMessage);
            bottomTextView.setText(bottomText);
            bottomTextView.setVisibility(View.VISIBLE);
            // Same link lookup as createLinkTouchListener, but it reuses the dialogs built above
            // and never exits the app on decline.
            bottomTextView.setOnTouchListener((view, motionEvent) -> {
                CharSequence charSequence = bottomTextView.getText();
                int offset = LoginActivity.this.prefs.getOffsetForPoint(bottomTextView, motionEvent.getX(), motionEvent.getY());
                URLSpan[] spans = ((Spanned) charSequence).getSpans(offset, offset, URLSpan.class);
                if (spans.length > 0) {
                    if (spans[0].getURL().equals("tos")) {
                        termsDialog.show();
                    } else if (spans[0].getURL().equals("privacy-policy")) {
                        webViewDialog.show();
                    } else {
                        LoginActivity.this.prefs.handleUrl(spans[0].getURL());
                    }
                } else {
                    return true;
                }

                return false;
            });
        } else {
            bottomTextView.setVisibility(View.GONE);
        }

    }

    /**
     * Checks again on every return to this screen, so stored session values that appeared while it
     * was in the background also lead to the redirect.
     */
    @Override
    protected void onResume() {
        super.onResume();
        redirectIfLoggedIn();
    }

    /**
     * Skips unregistering if a successful login already did it, because unregistering a receiver
     * twice throws IllegalArgumentException.
     */
    @Override
    protected void onDestroy() {
        if (tokenReceiver != null) {
            unregisterReceiver(tokenReceiver);
            tokenReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Called on the UI thread by SignInResultCallback with the Google account id and ID token,
     * which are posted to the sign-with-google endpoint. An empty username in the reply opens
     * RegisterActivity with the returned email and token, and this screen stays open. Otherwise
     * the session is stored as in a password login and StartupActivity starts.
     */
    public void signInWithGoogle(String email, String token) {
        // Replaces the shared loadingDialog field; a later performLogin reuses this dialog instead
        // of building its own.
        loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(2131886611))
                .setCancelable(false)
                .build();

        loadingDialog.show();
        Map<String, String> params = prefs.buildRequestParams();
        params.put("token", token);
        params.put("email", email);
        new HttpRequester(this)
                .request(prefs.buildApiUrl("sign-with-google"), params, new HttpRequester.ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        loadingDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getBoolean("success")) {
                                JSONObject result = jsonObject.getJSONObject("results");
                                if (result.getString("username").isEmpty()) {
                                    Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                                    intent.putExtra("email", result.getString("email"));
                                    intent.putExtra("token", result.getString("token"));
                                    LoginActivity.this.startActivity(intent);

                                } else {
                                    LoginActivity.this.prefs.setUsername(result.getString("username"));
                                    LoginActivity.this.prefs.setToken(result.getString("token"));
                                    LoginActivity.this.prefs.setPinApp("");
                                    // Same per-user cleanup as after a password login, so cached
                                    // values from another account are not shown.
                                    LoginActivity.this.prefs.getPrefs().edit()
                                            .remove("qrcode_url")
                                            .remove("pref_use_pin_app")
                                            .remove("pref_fingerprint")
                                            .remove("show_privacy_policy")
                                            .remove("balance_str")
                                            .remove("user_name")
                                            .remove("user_email")
                                            .remove("last_numbers")
                                            .apply();
                                    LoginActivity.this.finish();
                                    LoginActivity.this.startActivity(new Intent(LoginActivity.this.context, StartupActivity.class));

                                }
                            } else {
                                String message = jsonObject.getString("message");
                                showToast(message);

                            }
                        } catch (JSONException e) {
                            showToast(e.getMessage());
                        }
                    }

                    @Override
                    public void onError(String error) {
                        loadingDialog.dismiss();
                        showToast(error);
                    }
                });
    }
}
