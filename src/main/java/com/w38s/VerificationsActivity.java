/*
 * Shows the user's account verification status for phone, email and ktp, loaded from the
 * my_verification API call. loadVerifications stores the results object in verificationData and
 * then calls populateViews, which reads that object, fills the cards and hides the progress bar.
 * It runs from both onCreate and onResume, so the screen is refreshed when the user returns from a
 * verification activity. The verification screens for phone and email receive the whole results
 * JSON as an extra. A speed dial and links in an optional bottom message open the privacy policy
 * and terms dialogs.
 */
package com.w38s;

import androidx.core.content.res.ResourcesCompat;

import app.dialog.ErrorDialogs;
import app.dialog.WebViewDialog;
import app.dialog.TermsDialog;
import app.dialog.WebSheetDialog;

import androidx.core.content.ContextCompat;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.color.MaterialColors;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.leinardi.android.speeddial.FabWithLabelView;
import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialView;

import app.navigation.WebBridge;
import app.navigation.HttpRequester;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationsActivity extends BaseActivity {
    /**
     * Results object of the last successful load; populateViews and the card click handlers read
     * it, so it must be set before populateViews runs.
     */
    JSONObject verificationData;

    /**
     * Posts to the my_verification endpoint with the standard request params. A response with
     * success false shows its message, while a JSON or parse failure shows the exception message
     * with the dialog's second flag set to false.
     */
    private void loadVerifications() {
        HttpRequester requester = new HttpRequester(this);
        requester.request(
                prefs.buildApiUrl("my_verification"),
                prefs.buildRequestParams(),
                new HttpRequester.ResponseCallback() {
                    @Override
                    public void onSuccess(String responseBody) {
                        try {
                            JSONObject serverResponse = new JSONObject(responseBody);
                            boolean success = serverResponse.getBoolean("success");
                            if (success) {
                                verificationData = serverResponse.getJSONObject("results");
                                // populateViews throws JSONException when an expected key is
                                // missing, and that lands in the catch below.
                                populateViews();
                            } else {
                                String message = serverResponse.getString("message");
                                ErrorDialogs.showErrorDialog(context, message, true);
                            }
                        } catch (JSONException e) {
                            ErrorDialogs.showErrorDialog(context, Objects.requireNonNull(e.getMessage()), false);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        ErrorDialogs.showErrorDialog(context, error, true);
                    }
                }
        );
    }

    /**
     * Fills the screen from verificationData. It expects "required" with booleans phone, email and
     * ktp, and "verifications" with phone and email entries holding "data" and "verified", plus a
     * ktp entry holding "verified". The loading bar is hidden only after all of the card fields
     * are filled.
     */
    private void populateViews() throws JSONException {
        ProgressBar pb = findViewById(R.id.verificationLoadingPb);
        NestedScrollView main = findViewById(R.id.svVerification);

        MaterialCardView cvPhone = findViewById(R.id.cvPhone);
        TextView tvPhone = findViewById(R.id.phoneVal);
        TextView tvPhoneStatus = findViewById(R.id.verifyPhoneTxt);
        MaterialCardView cvEmail = findViewById(R.id.cvEmail);
        TextView tvEmail = findViewById(R.id.emailVal);
        TextView tvEmailStatus = findViewById(R.id.verifyEmailTxt);
        MaterialCardView cvKtp = findViewById(R.id.cvKtp);
        TextView tvKtpStatus = findViewById(R.id.verifyKtpTxt);
        MaterialCardView cvMore = findViewById(R.id.cvMoreInfo);
        TextView tvMsg = findViewById(R.id.verificationMoreInfoText);

        // The ktp card can be hidden by app config; later steps may hide it again.
        boolean hideKtpVerificationButton = (boolean) prefs.getAppConfigValue("hide_ktp_verification_button", false);
        if (hideKtpVerificationButton) cvKtp.setVisibility(View.GONE);

        JSONObject required = verificationData.getJSONObject("required");
        JSONObject verifications = verificationData.getJSONObject("verifications");

        ImageView ivPhone = findViewById(R.id.phoneImg);
        ivPhone.setImageResource(R.drawable.ic_phone_default);

        TextView tvPhoneTitle = findViewById(R.id.phoneTitle);
        tvPhoneTitle.setText(R.string.phoneNumber);
        tvPhone.setText(verifications.getJSONObject("phone").getString("data"));
        // The status line shows "required" or "optional" depending on the server's required flag.
        tvPhoneStatus.setText(required.getBoolean("phone") ? getString(R.string.required) : getString(R.string.optional));
        if (verifications.getJSONObject("phone").getBoolean("verified")) {
            ImageView ivPhoneVerified = findViewById(R.id.phoneImgVerified);
            ivPhoneVerified.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_check_default));
            // Removing the tint lets the check drawable show its own colours.
            ivPhoneVerified.setImageTintList(null);
        } else {
            // Only an unverified phone makes the card clickable, and the verification screen gets
            // the full results JSON.
            cvPhone.setOnClickListener(v -> startActivity(new Intent(context, PhoneVerificationActivity.class).putExtra("verification_data", verificationData.toString())));
        }

        tvEmail.setText(verifications.getJSONObject("email").getString("data"));
        tvEmailStatus.setText(required.getBoolean("email") ? getString(R.string.required) : getString(R.string.optional));
        if (verifications.getJSONObject("email").getBoolean("verified")) {
            ImageView ivEmailVerified = findViewById(R.id.emailImgVerified);
            ivEmailVerified.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_check_default));
            ivEmailVerified.setImageTintList(null);
        } else {
            cvEmail.setOnClickListener(v -> startActivity(new Intent(context, EmailVerificationActivity.class).putExtra("verification_data", verificationData.toString())));
        }

        // A ktp that is not required shows "optional" for one configured host and "highly
        // recommended" for all others.
        if (required.getBoolean("ktp")) {
            tvKtpStatus.setText(getString(R.string.required));
        } else {
            if (prefs.getHost2().equals("beta-shop.example")) {
                tvKtpStatus.setText(R.string.optional);
            } else {
                tvKtpStatus.setText(R.string.highly_recommended);
            }
        }
        if (verifications.getJSONObject("ktp").getBoolean("verified")) {
            ImageView ivKtp = findViewById(R.id.ktpImgVerified);
            ivKtp.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_check_default));
            ivKtp.setImageTintList(null);
        }
        // Unlike phone and email, the ktp card stays clickable even when verified, and opens the
        // configured ktp verification URL.
        cvKtp.setOnClickListener(v -> prefs.handleUrl(prefs.getKtpVerificationUrl()));

        cvMore.setVisibility(View.GONE);
        // For two configured hosts only the phone card remains visible.
        if (prefs.getHost2().equals("gamma-shop.example") || prefs.getHost2().equals("delta-shop.example")) {
            cvEmail.setVisibility(View.GONE);
            cvKtp.setVisibility(View.GONE);
        }

        View btnBack = findViewById(R.id.btnVerificationBack);
        btnBack.setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());

        // Content replaces the loading bar only after every field has been filled without a JSON
        // error.
        pb.setVisibility(View.GONE);
        main.setVisibility(View.VISIBLE);

        SpeedDialView speedDialView = findViewById(R.id.speedDial);
        speedDialView.getMainFab().setSize(FloatingActionButton.SIZE_MINI);

        // Both dialogs act the same way: accepting briefly opens the speed dial as a hint, and
        // declining leaves the screen through the back handler.
        WebViewDialog privacyDialog = new WebViewDialog(this, true);
        privacyDialog.setListener(new WebViewDialog.WebDialogListener() {
            @Override
            public void onAccept() {
                speedDialView.open();
                // The speed dial stays open for 1000 ms and then closes with animation.
                new Handler().postDelayed(() -> speedDialView.close(true), 1000);
            }

            @Override
            public void onDecline() {
                getOnBackPressedDispatcher().onBackPressed();
                finish();
            }
        });
        TermsDialog termsDialog = new TermsDialog(this, true);
        termsDialog.setListener(new TermsDialog.Listener() {
            @Override public void onAccept() {
                speedDialView.open();
                new Handler().postDelayed(() -> speedDialView.close(true), 1000);
            }
            @Override public void onDecline() {
                getOnBackPressedDispatcher().onBackPressed();
                finish();
            }
        });

        // The fab gets a 16 px right margin; the privacy action closes the dial before showing its
        // dialog.
        FabWithLabelView actionPP = speedDialView.addActionItem(
                new SpeedDialActionItem.Builder(R.id.action_pp, R.drawable.ic_customer_service)
                        .setLabel(R.string.privacyPolicy)
                        .setLabelClickable(false)
                        .setLabelClickable(true)
                        .setLabelBackgroundColor(MaterialColors.getColor(context, R.attr.colorOnPrimary, Color.WHITE))
                        .setLabelColor(MaterialColors.getColor(context, R.attr.colorOnSecondaryContainer, Color.BLACK))
                        .setFabBackgroundColor(MaterialColors.getColor(context, R.attr.colorOnPrimary, Color.WHITE))
                        .setFabImageTintColor(ResourcesCompat.getColor(getResources(), R.color.green, getTheme()))
                        .create()
        );
        ((LinearLayout.LayoutParams) actionPP.getFab().getLayoutParams()).setMargins(0, 0, 16, 0);
        actionPP.setOnActionSelectedListener(actionItem -> {
            speedDialView.close(true);
            privacyDialog.show();
            return true;
        });

        FabWithLabelView actionTOS = speedDialView.addActionItem(
                new SpeedDialActionItem.Builder(R.id.action_tos, R.drawable.ic_file_contract)
                        .setLabel(R.string.termsOfService)
                        .setLabelClickable(false)
                        .setLabelClickable(true)
                        .setLabelBackgroundColor(MaterialColors.getColor(context, R.attr.colorOnPrimary, Color.WHITE))
                        .setLabelColor(MaterialColors.getColor(context, R.attr.colorOnSecondaryContainer, Color.BLACK))
                        .setFabBackgroundColor(MaterialColors.getColor(context, R.attr.colorOnPrimary, Color.WHITE))
                        .setFabImageTintColor(ResourcesCompat.getColor(getResources(), R.color.green, getTheme()))
                        .create()
        );
        ((LinearLayout.LayoutParams) actionTOS.getFab().getLayoutParams()).setMargins(0, 0, 16, 0);
        actionTOS.setOnActionSelectedListener(actionItem -> {
            speedDialView.close(true);
            termsDialog.show();
            return true;
        });

        // On each populate the dial is opened and closed after 1000 ms, to show the user that it
        // exists.
        speedDialView.open();
        new Handler().postDelayed(() -> speedDialView.close(true), 1000);

        TextView tvBottomMessage = findViewById(R.id.verificationBottomMessage);
        // Optional HTML bottom message from config, with {APP_NAME} replaced by the app's name; an
        // empty value hides the view.
        String bottomMessage = (String) prefs.getCustomMessage("verification_bottom_message", "");
        if (!bottomMessage.isEmpty()) {
            String translatedBottomMessage = bottomMessage.replace("{APP_NAME}", getString(R.string.appName));
            // Flag 0 on API 24 and above is the legacy HTML mode, matching the single-argument
            // call used on older versions.
            tvBottomMessage.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(translatedBottomMessage, 0) : Html.fromHtml(translatedBottomMessage));
            // links "tos" and "privacy-policy" in the message open the matching dialog
            tvBottomMessage.setOnTouchListener((v, motionEvent) -> {
                // Maps the touch point to a character offset so the link under the finger can be
                // found.
                int offset = prefs.getOffsetForPoint(
                        tvBottomMessage,
                        motionEvent.getX(),
                        motionEvent.getY()
                );

                Spanned buffer = (Spanned) tvBottomMessage.getText();
                URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
                // Link URLs "tos" and "privacy-policy" are handled in place; a touch on any link
                // returns false, while a touch elsewhere returns true and is consumed.
                if (links.length > 0) {
                    if (links[0].getURL().equals("tos")) {
                        termsDialog.show();
                        return false;
                    } else if (links[0].getURL().equals("privacy-policy")) {
                        privacyDialog.show();
                    }
                    return false;
                }
                return true;
            });
            tvBottomMessage.setVisibility(View.VISIBLE);
        } else {
            tvBottomMessage.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bridge is stored before any web sheet is created, because the help button passes it
        // to WebSheetDialog.
        this.webBridge = new WebBridge(this);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.activity_verifications);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // The intro message comes from config, falling back to the bundled string, and is rendered
        // as HTML.
        String defaultMessage = getString(R.string.verificationMessage);
        String verificationMessage = (String) prefs.getCustomMessage("verification", defaultMessage);
        TextView tv = findViewById(R.id.verificationMsg);
        tv.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(verificationMessage, 0) : Html.fromHtml(verificationMessage));

        // Back does not return to the previous screen: it clears the task and restarts at
        // StartupActivity with a fade.
        getOnBackPressedDispatcher().addCallback(
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        finish();
                        Intent itBack = new Intent(context, StartupActivity.class);
                        itBack.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        itBack.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        itBack.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(itBack);
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                });

        // LinkMovementMethod makes the links in the intro message respond to taps.
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        loadVerifications();

        String waNumber = (String) prefs.getAppConfigValue("login_help_wa", "");
        MaterialButton verificationHelpBtn = findViewById(R.id.btnVerificationHelp);
        verificationHelpBtn.setVisibility(View.VISIBLE);
        // For one configured host, help opens an external chat URL built from the trx_help_wa
        // config value. Other hosts show a web sheet with the account-verification help page, or
        // the customer-service page for one host.
        verificationHelpBtn.setOnClickListener(v -> {
            if (prefs.getHost2().equals("beta-shop.example")) {
                prefs.handleUrl("https://wa.me/" + prefs.getConfigValue("trx_help_wa",""));
            } else {
                WebSheetDialog sheet = new WebSheetDialog(this, webBridge);
                String url = prefs.ensureAbsoluteUrl(!prefs.getHost2().equals("epsilon-shop.example") ?
                        "/help/account-verification" :
                        "/customer-service");
                sheet.showHtml(getString(R.string.messageAlertCentre), url);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads so that verifications completed in PhoneVerificationActivity or
        // EmailVerificationActivity show up when the user returns.
        loadVerifications();
    }
}
