/*
 * Shows a password-reset form that sends the typed email to the "forgot-password" API and, on
 * success, either opens the login screen or closes itself. onCreate wires the OK, back and help
 * buttons plus a speed-dial whose two entries open terms dialogs. requestPasswordReset checks the
 * input, shows a loading dialog that cannot be cancelled, and the HTTP callback dismisses it
 * before showing a toast or routing the message to showError. The "referrer" extra read in
 * onCreate is shared with that callback: when it is present the cardView is hidden, and a
 * successful reset leaves through the back dispatcher instead of launching LoginActivity.
 */
package com.w38s;

import app.dialog.ErrorDialogs;
import app.dialog.TermsDialog;
import app.dialog.WebSheetDialog;
import app.dialog.WebViewDialog;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.google.android.material.color.MaterialColors;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.leinardi.android.speeddial.FabWithLabelView;
import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialView;

import app.loading.LoadingDialog;

import app.navigation.HttpRequester;
import app.navigation.ToastHelper;
import app.navigation.WebBridge;

import androidx.core.content.res.ResourcesCompat;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPassActivity extends BaseActivity {

    /**
     * Receives the validation error for the email field; it is reached from the field rather than
     * looked up by id.
     */
    private TextInputLayout emailContainer;
    private TextInputEditText emailField;
    /**
     * Stays null when the activity was started without a "referrer" extra, which is the case that
     * sends the user on to LoginActivity after a reset.
     */
    private String referrerMsg = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slb_forgot_pass);
        // Must exist before the help button is clicked, because the help sheet is built with this
        // bridge.
        webBridge = new WebBridge(this);
        // System back only finishes with a fade; unlike the on-screen back button, it does not
        // start LoginActivity.
        getOnBackPressedDispatcher().addCallback(
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        finish();
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                });
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // Fades in to match the fade-out used on back.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        emailField = findViewById(R.id.slb_email_input);
        // The cast assumes the input sits inside a Material TextInputLayout, whose edit text is
        // wrapped in an inner frame, so the grandparent is the layout; a different nesting would
        // throw ClassCastException here.
        emailContainer = (TextInputLayout) emailField.getParent().getParent();

        Intent paramIntent = getIntent();
        referrerMsg = paramIntent.getStringExtra("referrer");
        if (referrerMsg != null) {
            findViewById(R.id.cardView).setVisibility(View.GONE);
        }

        findViewById(R.id.slb_btn_ok).setOnClickListener(view -> requestPasswordReset());
        // Returns to login explicitly, passing "right" as the animation hint, and finishes so this
        // screen is not left in the back stack.
        findViewById(R.id.slb_btn_back)
                .setOnClickListener(
                        view -> {
                            Intent loginIntent = new Intent(context, LoginActivity.class);
                            loginIntent.putExtra("animation", "right");
                            startActivity(loginIntent);
                            finish();
                        });

        final MaterialButton helpBtn = findViewById(R.id.slb_btn_help);
        helpBtn.setVisibility(View.VISIBLE);
        // The help page path depends on the configured host2: one specific host gets
        // "/customer-service" and all others get "/help/forgot-password", resolved to an absolute
        // URL by prefs.
        helpBtn.setOnClickListener(
                view -> new WebSheetDialog(ForgotPassActivity.this, webBridge)
                        .showHtml(
                                getString(R.string.slb_helps),
                                prefs.ensureAbsoluteUrl(prefs.getHost2().equals("merchant.example") ? "/customer-service" : "/help/forgot-password")));

        final SpeedDialView speedDialView = findViewById(R.id.speedDial);
        speedDialView.getMainFab().setSize(FloatingActionButton.SIZE_MINI);
        WebViewDialog tosDialog = new WebViewDialog(ForgotPassActivity.this, true);
        // Accepting briefly reopens the speed-dial for one second; declining runs the back
        // handling and then finishes.
        tosDialog.setListener(
                new WebViewDialog.WebDialogListener() {
                    @Override
                    public void onAccept() {
                        speedDialView.open();
                        new Handler().postDelayed(() -> speedDialView.close(true), 1000);
                    }

                    @Override
                    public void onDecline() {
                        // Dispatches back so the callback registered above can run its fade-out
                        // finish; finish() follows in any case.
                        getOnBackPressedDispatcher().onBackPressed();
                        finish();
                    }
                });
        // Mirrors the terms listener above, but for the dialog opened by the second speed-dial
        // entry.
        TermsDialog tnc = new TermsDialog(ForgotPassActivity.this, true);
        tnc.setListener(
                new TermsDialog.Listener() {
                    @Override
                    public void onAccept() {
                        speedDialView.open();
                        new Handler().postDelayed(() -> speedDialView.close(true), 1000);
                    }

                    @Override
                    public void onDecline() {
                        getOnBackPressedDispatcher().onBackPressed();
                        finish();
                    }
                });

        // Terms entry: its label is clickable and its colours come from the theme's surface and
        // primary attributes, with white and black as fallbacks.
        SpeedDialActionItem actionItem1 =
                new SpeedDialActionItem.Builder(R.id.slb_tos, R.drawable.dr_baseline_contacts_24)
                        .setLabel(R.string.slb_tos)
                        .setLabelClickable(false)
                        .setLabelClickable(true)
                        .setLabelBackgroundColor(MaterialColors.getColor(context, com.google.android.material.R.attr.colorSurface, Color.WHITE))
                        .setLabelColor(MaterialColors.getColor(context, com.google.android.material.R.attr.colorPrimary, Color.BLACK))
                        .setFabBackgroundColor(
                                MaterialColors.getColor(context, com.google.android.material.R.attr.colorSurface, Color.WHITE))
                        .setFabImageTintColor(ResourcesCompat.getColor(getResources(), R.color.brand_primary, getTheme()))
                        .create();
        // addActionItem returns the created view, which is needed to set its right margin and
        // click listener.
        FabWithLabelView tosFab = speedDialView.addActionItem(actionItem1);
        ((LinearLayout.LayoutParams) tosFab.getFab().getLayoutParams()).setMargins(0, 0, 16, 0);
        // Closes the speed-dial before showing the dialog so the expanded menu is not left open
        // behind it; returning true marks the selection handled.
        tosFab.setOnActionSelectedListener(
                item -> {
                    speedDialView.close(true);
                    tosDialog.show();
                    return true;
                });
        // Second entry, styled the same way as the terms entry; its selection opens the
        // TermsDialog.
        FabWithLabelView faqFab = speedDialView.addActionItem(
                new SpeedDialActionItem.Builder(
                        R.id.slb_btn_ok, R.drawable.dr_outline_rate_review_24)
                        .setLabel(R.string.slb_faq)
                        .setLabelClickable(false)
                        .setLabelClickable(true)
                        .setLabelBackgroundColor(MaterialColors.getColor(context, com.google.android.material.R.attr.colorSurface, Color.WHITE))
                        .setLabelColor(MaterialColors.getColor(context, com.google.android.material.R.attr.colorPrimary, Color.BLACK))
                        .setFabBackgroundColor(
                                MaterialColors.getColor(context, com.google.android.material.R.attr.colorSurface, Color.WHITE))
                        .setFabImageTintColor(ResourcesCompat.getColor(getResources(), R.color.brand_primary, getTheme()))
                        .create());
        ((LinearLayout.LayoutParams) faqFab.getFab().getLayoutParams()).setMargins(0, 0, 16, 0);
        faqFab.setOnActionSelectedListener(
                item -> {
                    speedDialView.close(true);
                    tnc.show();
                    return true;
                });

        // Opens the speed-dial on start and closes it after 1000 ms, so the user sees the
        // available entries once.
        speedDialView.open();
        new Handler().postDelayed(() -> speedDialView.close(true), 1000);
    }

    /**
     * Rejects the demo account first, then any email shorter than 4 characters (for example "a@b"
     * fails and "a@bc" passes), before showing the loading dialog and posting the request;
     * requireNonNull throws if the field has no text object.
     */
    private void requestPasswordReset() {
        String email = Objects.requireNonNull(emailField.getText()).toString();
        if (prefs.getUsername().equals("demo")) {
            ToastHelper.make(context, getString(R.string.slb_feature_disabled), Toast.LENGTH_SHORT, ToastHelper.ERROR)
                    .show();
            return;
        }
        // Returns without a request, leaving the error shown on the input layout.
        if (email.length() < 4) {
            emailContainer.setError(getString(R.string.slb_email_err));
            emailContainer.setErrorEnabled(true);
            return;
        }

        LoadingDialog.LoadingDialogBuilder loadingDialogBuilder = new LoadingDialog.LoadingDialogBuilder(context);
        final LoadingDialog loadingDialog =
                loadingDialogBuilder.setMessage(getString(R.string.slb_req)).setCancelable(false).build();
        loadingDialog.show();
        // Starts from the shared request params, then removes the session's auth_username and
        // auth_token entries, so the request sends the email as "user" alongside the remaining
        // base params.
        Map<String, String> params = prefs.buildRequestParams();
        params.remove("auth_username");
        params.remove("auth_token");
        params.put("user", email);

        new HttpRequester(this)
                .request(
                        prefs.buildApiUrl("forgot-password"),
                        params,
                        new HttpRequester.ResponseCallback() {
                            @Override
                            public void onSuccess(String response) {
                                // Dismissed before parsing so any toast or error dialog that
                                // follows is not covered by it.
                                loadingDialog.dismiss();
                                try {
                                    JSONObject resp = new JSONObject(response);
                                    if (resp.getBoolean("success")) {
                                        String msg = resp.getString("message");
                                        ToastHelper.make(context, msg, Toast.LENGTH_LONG, ToastHelper.SUCCESS)
                                                .show();
                                        // A null referrer goes to LoginActivity; "forgot_password"
                                        // goes back; any other referrer value only shows the toast
                                        // and leaves this screen open.
                                        if (referrerMsg == null) {
                                            Intent loginIntent = new Intent(context, LoginActivity.class);
                                            loginIntent.putExtra("animation", "right");
                                            startActivity(loginIntent);
                                            finish();
                                        } else if (referrerMsg.equals("forgot_password")) {
                                            getOnBackPressedDispatcher().onBackPressed();
                                            finish();
                                        }
                                    } else {
                                        showError(resp.getString("message"));
                                    }
                                } catch (JSONException e) {
                                    showError(e.getMessage());
                                }
                            }

                            @Override
                            public void onError(String error) {
                                // The failure path also dismisses the dialog, so every outcome of
                                // the request clears it.
                                loadingDialog.dismiss();
                                showError(error);
                            }
                        });
    }

    private void showError(String message) {
        ErrorDialogs.showErrorDialog(context, message, false);
    }
}
