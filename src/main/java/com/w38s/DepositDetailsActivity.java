/*
 * Shows one deposit's payment details and lets the user confirm, cancel or complain about it.
 * onCreate reads the deposit id from the intent and calls loadDepositDetails. Its batched request
 * stores the payment-method list in prefs and parses the deposit, then bindDetails either hands
 * the deposit to a web URL and finishes, or fills the views, menu and confirm button. Confirmation
 * goes through submitPayment, directly for some payment codes and through requestCaptcha and
 * showCaptchaDialog for the rest. Each attempt that is not confirmed starts a 30 second cooldown
 * on the button, stored in prefs so it carries over a reload.
 */
package com.w38s;

import app.ui.adapters.CopyableDetailAdapter;

import app.dialog.ErrorDialogs;
import app.dialog.ThemedAlertBuilder;
import app.dialog.WebSheetDialog;

import com.squareup.picasso.Callback;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.config.Invoice;
import app.config.PaymentMethod;

import app.navigation.HttpRequester;
import app.navigation.ToastHelper;
import app.navigation.WebBridge;

import app.loading.LoadingDialog;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state is filled in as the deposit loads. headerImage and submitButton stay null unless
 * the deposit is waiting for payment and its method is active, so code that touches them runs only
 * on that path.
 */
public class DepositDetailsActivity extends BaseActivity {
    /**
     * Created once in onCreate and shared by every request on this screen.
     */
    HttpRequester apiClient;
    /**
     * Set only after loadDepositDetails parses a successful response; the click handlers that read
     * it are attached after that.
     */
    Invoice depositDetails;
    ImageView headerImage;
    /**
     * Holds the running cooldown and is set back to null when it finishes.
     */
    CountDownTimer countdownTimer;
    MaterialButton submitButton;
    /**
     * Kept so bindDetails can add the cancel item later; the menu has no items until then.
     */
    Menu optionsMenu;
    /**
     * Set to an empty string on every successful load, so fetchCaptchaIfNeeded then requests a
     * captcha.
     */
    String captchaToken;
    SwipeRefreshLayout refreshLayout;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only keeps a reference to the menu. Returning true lets it show, and bindDetails adds
        // items once the deposit is known.
        optionsMenu = menu;

        return true;
    }

    /**
     * Moves the header image down by height over 600 ms, then hands off to slideUp. The two
     * methods form an endless bounce that stops only when onDestroy removes the listener and
     * cancels the animation.
     */
    private void slideDown(int height) {
        headerImage.animate()
                .translationY(height)
                .alpha(1.0f)
                .setDuration(600)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        slideUp(height);
                    }
                });
    }

    /**
     * Returns the header to its resting position, then calls slideDown again, which closes the
     * loop.
     */
    private void slideUp(int height) {
        headerImage.animate()
                .translationY(0)
                .alpha(1.0f)
                .setDuration(600)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        slideDown(height);
                    }
                });
    }

    /**
     * Decides whether the deposit is shown here at all, then fills the detail list, transfer card,
     * cancel item and confirm button. depositDetails, the payments in prefs and optionsMenu must
     * all be set before it runs.
     */
    private void bindDetails() {
        // Payment codes whose pending deposits can still be shown on this screen.
        String[] listMetodeBank = {"bank_bca", "bank_bri", "bank_bri2", "bank_bris", "bank_bni", "bank_mandiri", "bank_bsm", "bank_permata", "bank_muamalat", "bank_danamon", "bank_cimb", "bank_jatim", "bank_bjb"};
        boolean tampilkanDetailRekeningTujuan = false;

        // Pending deposits only get the in-app view for the listed bank transfers
        if (!prefs.getHost2().equals("brand-one.example")
                && (!depositDetails.isWaitingPayment() || Arrays.asList(listMetodeBank).contains(depositDetails.getPayment()))) {
            // For example, a paid deposit on any host but the excluded one is shown here, while a
            // pending deposit whose code is not in the list goes to the web page.
            tampilkanDetailRekeningTujuan = true;
        }

        if (!tampilkanDetailRekeningTujuan) {
            // The deposit's web page is opened through prefs and this screen closes, so nothing
            // below runs.
            prefs.handleUrl(prefs.toAbsoluteUrl("akun/deposit/view/" + depositDetails.getId()));

            finish();

            return;
        }

        // Reveals the main content now that the deposit will be shown here.
        findViewById(2131296482).setVisibility(View.VISIBLE);

        RecyclerView recyclerView = findViewById(R.id.details);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(new CopyableDetailAdapter(depositDetails.getDetails(), null));

        findViewById(R.id.help_button).setOnClickListener(v -> showHelp());

        if (depositDetails.isWaitingPayment()) {
            // Uses optionsMenu from onCreateOptionsMenu. Only pending deposits get the cancel
            // action, which is always shown in the toolbar.
            MenuItem cancelMenu = optionsMenu.add(R.string.deposit_cancel);
            cancelMenu.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            cancelMenu.setIcon(R.drawable.ic_close);
            cancelMenu.setOnMenuItemClickListener(item -> {
                confirmCancelDeposit();

                return true;
            });

            // The transfer card is filled only when the deposit has a bank account map, which is
            // read by its account and name keys.
            if (depositDetails.getBankAccount() != null) {
                TextView bankName = findViewById(R.id.bank_name);
                bankName.setText(depositDetails.getPayment());

                if (!depositDetails.getPaymentLogo().isEmpty()) {
                    ImageView logoImage = findViewById(R.id.logo_image);

                    // The logo replaces the bank name only after it loads; on an error the text
                    // name stays visible.
                    Picasso.get().load(prefs.appendThemeParam(depositDetails.getPaymentLogo())).into(logoImage, new Callback() {
                        @Override
                        public void onError(Exception e) {

                        }

                        @Override
                        public void onSuccess() {
                            logoImage.setVisibility(View.VISIBLE);
                            bankName.setVisibility(View.GONE);
                        }
                    });
                }

                TextView bankAccount = findViewById(R.id.account);
                bankAccount.setText(depositDetails.getBankAccount().get("account"));
                // Tapping the account number copies it to the clipboard and shows a toast. The
                // amount below works the same way, and nothing is copied when no clipboard service
                // is available.
                bankAccount.setOnClickListener(v -> {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

                    if (clipboard != null) {
                        ClipData clip = ClipData.newPlainText(getString(R.string.account_no), depositDetails.getBankAccount().get("account"));

                        clipboard.setPrimaryClip(clip);

                        ToastHelper.make(context, getString(R.string.bank_copy_feedback), Toast.LENGTH_SHORT, ToastHelper.SUCCESS).show();
                    }
                });

                TextView accountName = findViewById(R.id.account_name);
                accountName.setText(depositDetails.getBankAccount().get("name"));

                TextView transferAmount = findViewById(R.id.transfer_amount);
                transferAmount.setText(depositDetails.getAmountStr());
                transferAmount.setOnClickListener(v -> {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

                    if (clipboard != null) {
                        ClipData clip = ClipData.newPlainText(getString(R.string.transfer_amount), depositDetails.getAmountStr());

                        clipboard.setPrimaryClip(clip);

                        ToastHelper.make(context, getString(R.string.amount_copy_feedback), Toast.LENGTH_SHORT, ToastHelper.SUCCESS).show();
                    }
                });

                TextView onTime = findViewById(R.id.ontime);
                // Puts the deposit's expiry time in place of the {DATE} placeholder in the string
                // resource.
                onTime.setText(getResources().getString(R.string.ontime).replace("{DATE}", depositDetails.getExpiredTime()));

                findViewById(R.id.transfer_info).setVisibility(View.VISIBLE);
            }

            // The confirm area appears only when prefs lists this payment code as active.
            if (isPaymentMethodActive(depositDetails.getPayment())) {
                headerImage = findViewById(R.id.header_image);

                // post waits for layout, so getHeight returns the measured height instead of zero.
                headerImage.post(() -> slideDown(headerImage.getHeight()));

                submitButton = findViewById(R.id.submit_button);
                submitButton.setOnClickListener(v -> {
                    // These codes submit without a captcha; every other code goes through the
                    // captcha request first.
                    switch (depositDetails.getPayment()) {
                        case "bank_bca":
                        case "bank_bni":
                        case "bank_bri":
                        case "bank_mandiri":
                        case "bank_jatim":
                        case "bank_danamon":
                        case "bank_muamalat":
                            submitPayment(null, null, null);

                            break;

                        default:
                            fetchCaptchaIfNeeded();
                    }
                });

                // Times here are whole seconds since the epoch, the same unit submitPayment
                // stores.
                long timeNow = System.currentTimeMillis() / 1000;
                long lastConfirmPayment = prefs.getLastConfirmPayment();
                long timeStart = timeNow - 30;

                // Resume the 30 second cooldown after the last confirmation attempt
                if (lastConfirmPayment > timeStart) {
                    // Works out the remaining cooldown. For example, an attempt stored 10 seconds
                    // ago gives last = now - 10 and timeStart = now - 30, so 20 seconds remain.
                    int seconds = (int) (prefs.getLastConfirmPayment() - timeStart);

                    startResendCountdown(seconds);
                }

                findViewById(R.id.submit_container).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Asks for confirmation, then posts the deposit id to the cancel_deposit API behind a loading
     * dialog that cannot be cancelled.
     */
    private void confirmCancelDeposit() {
        new ThemedAlertBuilder(context)
                .setTitle(getString(R.string.deposit_cancel))
                .setMessage(getString(R.string.deposit_cancel_confirm))
                .setPositiveButton(R.string.cancel, (dialog, which) -> {
                    LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
                            .setMessage(getString(R.string.please_wait))
                            .setCancelable(false)
                            .build();
                    loadingDialog.show();

                    Map<String, String> params = prefs.buildRequestParams();
                    params.put("id", String.valueOf(depositDetails.getId()));

                    apiClient.request(prefs.buildApiUrl("cancel_deposit"), params, new HttpRequester.ResponseCallback() {
                        @Override
                        public void onSuccess(String response) {
                            loadingDialog.dismiss();

                            try {
                                JSONObject result = new JSONObject(response);

                                if (result.getBoolean("success")) {
                                    ToastHelper.make(context, result.getString("message"), Toast.LENGTH_LONG, ToastHelper.SUCCESS).show();

                                    // With no deposit_url configured, the built-in deposit screen
                                    // opens; otherwise prefs handles that URL. Either way this
                                    // screen then finishes.
                                    if (prefs.getConfigValue("deposit_url", "").toString().isEmpty()) {
                                        startActivity(prefs.createDepositIntent());
                                    }
                                    else {
                                        prefs.handleUrl(prefs.getConfigValue("deposit_url", "").toString());
                                    }

                                    finish();
                                }
                                else {
                                    ErrorDialogs.showErrorDialog(context, result.getString("message"), false);
                                }
                            }
                            catch (JSONException e) {
                                // requireNonNull throws if the parse exception has no message.
                                ErrorDialogs.showErrorDialog(context, Objects.requireNonNull(e.getMessage()), false);
                            }
                        }

                        @Override
                        public void onError(String error) {
                            loadingDialog.dismiss();

                            ErrorDialogs.showErrorDialog(context, error, false);
                        }
                    });
                })
                .setNegativeButton(R.string.back, (dialog, which) -> {})
                .show();
    }

    /**
     * Posts a payment confirmation to the payment's deposit URL. The captcha and token field are
     * added only when given, so the path without a captcha passes three nulls.
     */
    private void submitPayment(String captcha, String tokenKey, String tokenValue) {
        LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(R.string.loading))
                .setCancelable(false)
                .build();
        loadingDialog.show();

        Map<String, String> params = prefs.buildRequestParams();

        if (captcha != null) {
            params.put("captcha", captcha);
        }

        // tokenKey becomes the form field name and tokenValue its value; both must be present.
        if ((tokenKey != null) && (tokenValue != null)) {
            params.put(tokenKey, tokenValue);
        }

        // For example, payment code X and id 42 give /payment/X/deposit/42?format=json, made
        // absolute by prefs.
        apiClient.request(prefs.toAbsoluteUrl("/payment/" + depositDetails.getPayment() + "/deposit/" + depositDetails.getId() + "?format=json"), params, new HttpRequester.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();

                try {
                    JSONObject result = new JSONObject(response);

                    // A true success flag reloads the screen with the same intent to show the
                    // deposit's new state.
                    if (result.getBoolean("success")) {
                        startActivity(getIntent());

                        finish();

                        return;
                    }
                }
                catch (JSONException e) {
                }

                // Reached on a false flag or a body that cannot be parsed. As in onError, the
                // attempt time is stored and the button is locked for 30 seconds.
                prefs.setLastConfirmPayment(System.currentTimeMillis() / 1000);

                startResendCountdown(30);

                ToastHelper.make(context, getString(R.string.confirm_payment_feedback), Toast.LENGTH_LONG, ToastHelper.INFO).show();
            }

            @Override
            public void onError(String error) {
                loadingDialog.dismiss();

                prefs.setLastConfirmPayment(System.currentTimeMillis() / 1000);

                startResendCountdown(30);

                ToastHelper.make(context, getString(R.string.confirm_payment_feedback), Toast.LENGTH_LONG, ToastHelper.INFO).show();
            }
        });
    }

    /**
     * Starts the captcha flow with an empty token while no captcha token is held.
     */
    private void fetchCaptchaIfNeeded() {
        if ((captchaToken == null) || captchaToken.isEmpty()) {
            requestCaptcha("");
        }
    }

    /**
     * Fetches three named requests in one call: the captcha key, the payment-method list and this
     * deposit's details. Each one comes back under its own key in the response.
     */
    private void loadDepositDetails(int id) {
        final LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(R.string.loading))
                .setCancelable(false)
                .build();
        loadingDialog.show();

        Map<String, String> params = prefs.buildRequestParams();
        params.put("requests[0]", "recaptcha_key");
        params.put("requests[1]", "payments");
        params.put("requests[deposit_details][id]", String.valueOf(id));

        apiClient.request(prefs.buildApiUrl("get"), params, new HttpRequester.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();

                try {
                    JSONObject sc = new JSONObject(response);
                    // A failed batch, or a failed deposit lookup below, shows a toast and closes
                    // the screen.
                    if (!sc.getBoolean("success")) {
                        ToastHelper.make(context, sc.getString("message"), Toast.LENGTH_LONG, ToastHelper.ERROR).show();

                        finish();
                    }
                    else {
                        captchaToken = "";

                        JSONObject depositDetailsScope = sc.getJSONObject("deposit_details");
                        if (!depositDetailsScope.getBoolean("success")) {
                            ToastHelper.make(context, getString(R.string.invalid_deposit_id), Toast.LENGTH_LONG, ToastHelper.ERROR).show();

                            finish();
                        }
                        else {
                            depositDetails = Invoice.parse(context, depositDetailsScope.getJSONObject("results"));
                            // Payments are stored before bindDetails because isPaymentMethodActive
                            // reads them from prefs.
                            prefs.setPayments(sc.getJSONObject("payments").getJSONArray("results"));

                            bindDetails();
                        }
                    }
                }
                catch (JSONException e) {
                    // A missing key or a malformed body also closes the screen.
                    ToastHelper.make(context, e.getMessage(), Toast.LENGTH_LONG, ToastHelper.ERROR).show();

                    finish();
                }
            }

            @Override
            public void onError(String error) {
                loadingDialog.dismiss();

                ToastHelper.make(context, error, Toast.LENGTH_LONG, ToastHelper.ERROR).show();

                finish();
            }
        });
    }

    /**
     * Opens help in one of three ways: the contact screen on one host, the configured help page in
     * a web sheet, or, when the configured URL is empty, a choice dialog that leads to the
     * complaint form.
     */
    private void showHelp() {
        final DepositDetailsActivity thisActivity = this;

        if (prefs.getHost2().equals("brand-two.example")) {
            startActivity(new Intent(context, ContactUsActivity.class));

            return;
        }

        // Falls back to help/deposit when the config has no dep_help_url.
        String helpUrl = (String) prefs.getConfigValue("dep_help_url", "help/deposit");

        if (!helpUrl.isEmpty()) {
            // The id is added with & or ? depending on whether the URL already contains &. For
            // example, help/deposit with id 42 becomes help/deposit?id=42.
            if (helpUrl.contains("&")) {
                helpUrl = helpUrl + "&id=" + depositDetails.getId();
            }
            else {
                helpUrl = helpUrl + "?id=" + depositDetails.getId();
            }

            new WebSheetDialog(this, webBridge).showUrl(prefs.ensureAbsoluteUrl(helpUrl));

            return;
        }

        final View bottomSheetContent = View.inflate(context, 2131492945, null);

        ThemedAlertBuilder builder = new ThemedAlertBuilder(context);
        builder.setView(bottomSheetContent);

        final AlertDialog dialog = builder.create();
        // The listeners are attached once the dialog shows. Both choices close it and open the
        // complaint form, titled with the chosen reason.
        dialog.setOnShowListener(dialogInterface -> {
            bottomSheetContent.findViewById(R.id.notframe).setOnClickListener(view -> {
                dialog.dismiss();

                thisActivity.showComplaintForm(getString(R.string.deposit_not_frame));
            });

            bottomSheetContent.findViewById(R.id.other).setOnClickListener(view -> {
                dialog.dismiss();

                thisActivity.showComplaintForm(getString(R.string.other));
            });

            bottomSheetContent.findViewById(R.id.btnClose).setOnClickListener(view -> dialog.dismiss());
        });
        dialog.show();
    }

    /**
     * Collects transfer details in a bottom sheet and sends them as one text message to the
     * send-feedback API, together with the deposit's invoice id.
     */
    private void showComplaintForm(String title) {
        // At most one complaint every two minutes
        if (prefs.getLastSendFeedback() > ((System.currentTimeMillis() / 1000) - 120)) {
            ToastHelper.make(context, getString(R.string.complain_anti_spam_feedback), Toast.LENGTH_LONG, ToastHelper.WARNING).show();

            return;
        }

        final View bottomSheetContent = View.inflate(context, 2131493128, null);
        ((TextView) bottomSheetContent.findViewById(R.id.title)).setText(title);

        final AutoCompleteTextView bankName = bottomSheetContent.findViewById(R.id.bank);
        final TextInputEditText name = bottomSheetContent.findViewById(R.id.account_name);
        final TextInputEditText accountNo = bottomSheetContent.findViewById(R.id.account_no);
        final TextInputEditText amount = bottomSheetContent.findViewById(R.id.amount);
        final TextInputEditText ontime = bottomSheetContent.findViewById(R.id.transfer_date);
        final MaterialButton submitButton = bottomSheetContent.findViewById(R.id.send_button);

        // These bank names are offered as suggestions; the auto-complete field still accepts free
        // text.
        String[] listMetodeBank = {"BANK BRI", "BANK MANDIRI", "BANK BCA", "BANK BNI", "BANK BTN", "BANK CIMB NIAGA", "BANK OCBC NISP", "BANK MAYBANK", "BANK DANAMON", "BANK PERMATA", "BANK BJB", "BANK HSBC", "BANK DBS", "BANK BUKOPIN", "BANK MAYAPADA", "BANK MEGA"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, listMetodeBank);
        bankName.setAdapter(adapter);

        // The date is picked from a calendar dialog instead of typed
        ontime.setInputType(InputType.TYPE_NULL);
        final DepositDetailsActivity thisActivity = this;
        // Focusing the field opens a calendar capped at today. Closing the dialog clears focus, so
        // a later tap opens it again.
        ontime.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                CalendarView calendarView = new CalendarView(context);
                calendarView.setMaxDate(Calendar.getInstance().getTimeInMillis());

                Dialog calendarDialog = new ThemedAlertBuilder(context)
                        .setTitle(R.string.deposit_select_ontime)
                        .setView(calendarView)
                        .setOnDismissCallback(d -> {
                            ontime.clearFocus();
                        })
                        .create();

                calendarDialog.setOnShowListener(d -> {
                    calendarView.setOnDateChangeListener((view, year, month, dayOfMonth) -> {
                        String date = String.valueOf(dayOfMonth);
                        // CalendarView counts months from 0. For example, day 5 of month index 2
                        // becomes 05-03 followed by the year.
                        String monthStr = String.valueOf(month + 1);

                        if (date.length() == 1) {
                            date = "0" + date;
                        }

                        if (monthStr.length() == 1) {
                            monthStr = "0" + monthStr;
                        }

                        ontime.setText(date + "-" + monthStr + "-" + year);

                        d.dismiss();
                    });
                });

                calendarDialog.show();
            }
        });

        final BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(bottomSheetContent);
        // The peek height is set to the content height so the sheet opens fully instead of part
        // way.
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog dialog1 = (BottomSheetDialog) dialogInterface;
            FrameLayout bottomSheet = dialog1.findViewById(R.id.design_bottom_sheet);

            if (bottomSheet != null) {
                BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setPeekHeight(bottomSheetContent.getHeight());
            }

            bottomSheetContent.findViewById(R.id.btnClose).setOnClickListener(view -> {
                dialog1.dismiss();
            });

            submitButton.setOnClickListener(view -> {
                // The field values are read when the button is tapped, not when the sheet opens.
                int depositId = thisActivity.depositDetails.getId();
                String bankNameStr = bankName.getText().toString();
                String nameStr = String.valueOf(Objects.requireNonNull(name.getText()));
                String accountNoStr = String.valueOf(Objects.requireNonNull(accountNo.getText()));
                String amountStr = String.valueOf(Objects.requireNonNull(amount.getText()));
                String ontimeStr = String.valueOf(Objects.requireNonNull(ontime.getText()));
                // The message joins the deposit id, the chosen reason and each field on its own
                // labelled line; empty fields are sent as empty text.
                String message = "Komplain Deposit ID: " + depositId + " > " + title + "\nBANK: " + bankNameStr + "\nNAMA: " + nameStr + "\nNO. REK: " + accountNoStr + "\nJUMLAH: " + amountStr + "\nTANGGAL: " + ontimeStr;

                String wa = (String) prefs.getConfigValue("dep_help_wa", "");

                LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
                        .setMessage(getString(R.string.please_wait))
                        .setCancelable(false)
                        .build();
                loadingDialog.show();

                Map<String, String> params = prefs.buildRequestParams();
                params.put("message", message);
                params.put("invoice_id", depositDetails.getInvoiceId());

                apiClient.request(prefs.buildApiUrl("send-feedback"), params, new HttpRequester.ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        loadingDialog.dismiss();

                        try {
                            JSONObject sc = new JSONObject(response);
                            if (sc.getBoolean("success")) {
                                dialogInterface.dismiss();

                                // The send time is stored only on success, and the two-minute
                                // check at the top of this method reads it.
                                prefs.setLastSendFeedback(System.currentTimeMillis() / 1000);

                                ToastHelper.make(context, sc.getString("message"), Toast.LENGTH_LONG, ToastHelper.SUCCESS).show();
                            }
                            else {
                                ErrorDialogs.showErrorDialog(context, sc.getString("message"), false);
                            }
                        }
                        catch (JSONException e) {
                            ErrorDialogs.showErrorDialog(context, Objects.requireNonNull(e.getMessage()), false);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        loadingDialog.dismiss();

                        ErrorDialogs.showErrorDialog(context, error, false);
                    }
                });
            });

        });
        dialog.show();
    }

    /**
     * Returns true when any payment entry in prefs has this code and is active. An unknown code or
     * an empty list gives false.
     */
    private boolean isPaymentMethodActive(String payment) {
        boolean result = false;

        ArrayList<PaymentMethod> paymentMethods = prefs.getPayments();
        for (int i = 0; i < paymentMethods.size(); i++) {
            if (paymentMethods.get(i).getCode().equals(payment)) {
                if (paymentMethods.get(i).isActive()) {
                    result = true;

                    break;
                }
            }
        }

        return result;
    }

    /**
     * Asks the get API for a captcha for this deposit's payment code, sending the given token,
     * which is empty when called from fetchCaptchaIfNeeded.
     */
    private void requestCaptcha(String token) {
        final LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(R.string.loading))
                .setCancelable(false)
                .build();
        loadingDialog.show();

        Map<String, String> params = prefs.buildRequestParams();
        params.put("requests[payment_captcha][payment]", depositDetails.getPayment());
        params.put("requests[payment_captcha][token]", token);

        apiClient.request(prefs.buildApiUrl("get"), params, new HttpRequester.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();

                try {
                    JSONObject sc = new JSONObject(response);
                    if (!sc.getBoolean("success")) {
                        ErrorDialogs.showErrorDialog(context, sc.getString("message"), false);
                    }
                    else {
                        JSONObject captchaScope = sc.getJSONObject("payment_captcha");

                        if (!captchaScope.getBoolean("success")) {
                            ErrorDialogs.showErrorDialog(context, captchaScope.getString("message"), false);
                        }
                        else {
                            // The token decodes to "key:value", sent back as a form field
                            byte[] tokenData = Base64.decode(captchaScope.getJSONObject("results").getString("token"), Base64.DEFAULT);
                            // For example, decoded text a:b gives field name a and value b, which
                            // showCaptchaDialog passes on to submitPayment.
                            String[] token = (new String(tokenData)).split(":");

                            showCaptchaDialog(captchaScope.getJSONObject("results").getString("captcha"), token[0], token[1]);
                        }
                    }
                }
                catch (JSONException e) {
                    ErrorDialogs.showErrorDialog(context, Objects.requireNonNull(e.getMessage()), false);
                }
            }

            @Override
            public void onError(String error) {
                loadingDialog.dismiss();

                ErrorDialogs.showErrorDialog(context, error, false);
            }
        });
    }

    /**
     * Expects an image data URI; anything else shows a default captcha error instead of the
     * dialog.
     */
    private void showCaptchaDialog(String data, String csrf, String rid) {
        if (!data.startsWith("data:image/")) {
            ToastHelper.make(context, getString(R.string.captcha_default), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();

            return;
        }

        final View captchaView = View.inflate(context, R.layout.component_captcha, null);
        ImageView captchaImageView = captchaView.findViewById(R.id.captcha_image);
        TextInputEditText captchaEditText = captchaView.findViewById(R.id.captcha);

        // Only the png and jpeg prefixes are removed before the rest is decoded from base64 into a
        // bitmap.
        String base64Image = data
                .replace("data:image/png;base64,", "")
                .replace("data:image/jpeg;base64,", "");
        byte[] imageData = Base64.decode(base64Image, Base64.DEFAULT);

        captchaImageView.setImageBitmap(BitmapFactory.decodeByteArray(imageData, 0, imageData.length));

        new ThemedAlertBuilder(context)
                .setTitle(R.string.captcha_title)
                .setMessage(getString(R.string.captcha_message))
                .setView(captchaView)
                .setPositiveButton(R.string.captcha_try, (dialog, which) -> {
                    String captcha = Objects.requireNonNull(captchaEditText.getText()).toString();
                    // Answers shorter than three characters get a toast and are not submitted.
                    if (captcha.length() < 3) {
                        ToastHelper.make(context, getString(R.string.captcha_feedback), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                    }
                    else {
                        submitPayment(captcha, csrf, rid);
                    }
                })
                .setNegativeButton(R.string.close, (dialog, which) -> {})
                .setCancelable(false)
                .show();
    }

    /**
     * Disables the confirm button and counts down duration seconds, showing the remaining whole
     * seconds on the label at each tick. When it finishes, the label and the button are restored.
     */
    private void startResendCountdown(int duration) {
        submitButton.setEnabled(false);

        countdownTimer = new CountDownTimer(duration * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so for example 29,600 ms left shows 29.
                long seconds = millisUntilFinished / 1000;
                String buttonText = getString(R.string.confirm_payment) + " (" + seconds + ")";

                submitButton.setText(buttonText);
            }

            @Override
            public void onFinish() {
                submitButton.setText(R.string.confirm_payment);
                submitButton.setEnabled(true);

                countdownTimer = null;
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        if (headerImage != null) {
            // Removing the listener first stops the slide loop from starting another animation
            // when cancel ends the current one.
            headerImage.animate().setListener(null).cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 0 is the default when the extra is missing, so it is treated as an invalid id.
        int depositId = getIntent().getIntExtra("id", 0);
        if (depositId == 0) {
            ToastHelper.make(context, getString(R.string.invalid_deposit_id), Toast.LENGTH_LONG, ToastHelper.ERROR).show();

            finish();

            return;
        }

        // The help web sheet in showHelp uses this bridge.
        webBridge = new WebBridge(this);
        setContentView(2131492943);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(v -> finish());

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        apiClient = new HttpRequester(this);

        // Reads the id extra again; it is the same non-zero value checked above.
        loadDepositDetails(getIntent().getIntExtra("id", 0));

        refreshLayout = findViewById(R.id.swipe_container);
        // Pull to refresh reloads by starting this activity again with its own intent and closing
        // the current one.
        refreshLayout.setOnRefreshListener(() -> {
            startActivity(this.getIntent());
            finish();
        });
    }
}
