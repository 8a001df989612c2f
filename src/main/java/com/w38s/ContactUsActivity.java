/*
 * Sends a feedback message to the send-feedback endpoint, optionally prefixed with a summary of a
 * Transaction passed as a serializable intent extra. onCreate shows the transaction card, resumes
 * any remaining send cooldown from the stored send time, and wires the send button. sendFeedback
 * shows a blocking loading dialog. On success it stores the send time, starts a 120-second
 * countdown that disables the button, shows a toast and goes back. On failure it shows an error
 * dialog and leaves the input in place.
 */
package com.w38s;

import app.loading.LoadingDialog;

import app.config.Transaction;
import app.dialog.ErrorDialogs;
import app.navigation.HttpRequester;
import app.navigation.ToastHelper;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactUsActivity extends BaseActivity {
    /**
     * Created in onCreate; sendFeedback uses it.
     */
    HttpRequester api;
    /**
     * Stays null without a transaction extra; the message is then only the feedback text and the
     * product card stays hidden.
     */
    Transaction transaction;
    MaterialButton sendButton;
    /**
     * Set by startCountdown and cleared in onFinish.
     */
    CountDownTimer resendTimer;
    /**
     * Seconds between sends, used both after a successful send and when onCreate resumes an
     * unfinished wait.
     */
    int resendCooldown = 120;

    /**
     * Puts a header block before the feedback text: transaction id, product, provider, voucher and
     * phone, each on its own labeled line between dashed rules.
     */
    private StringBuilder buildMessage (String feedback) {
        StringBuilder builder = new StringBuilder();
        if (this.transaction != null) {
            builder.append("*Komplain Trx*\n\n");
            builder.append("---------------------\n");
            builder.append("ID Trx: ");
            builder.append(this.transaction.getId());
            builder.append("\n");
            builder.append("Jenis Produk: ");
            builder.append(this.transaction.getProductName());
            builder.append("\n");
            builder.append("Kategori: ");
            builder.append(this.transaction.getProviderName());
            builder.append("\n");
            builder.append("Nominal: ");
            builder.append(this.transaction.getVoucherName());
            builder.append("\n");
            builder.append("No Tujuan: ");
            builder.append(this.transaction.getPhone());
            builder.append("\n");
            // The customer id line is left out when the id is null, empty or the literal text
            // "null".
            if (this.transaction.getCustomerId() != null && !this.transaction.getCustomerId().isEmpty()) {
                if (!this.transaction.getCustomerId().equals("null")) {
                    builder.append("ID Pelanggan: ");
                    builder.append(this.transaction.getCustomerId());
                    builder.append("\n");
                }
            }
            builder.append("---------------------\n\n");
        }
        builder.append(feedback);
        return builder;
    }

    private void sendFeedback (String feedback) {
        StringBuilder message = buildMessage(feedback);
        String phoneNumber = (String) this.prefs.getConfigValue("trx_help_wa", "");

        LoadingDialog dialog = new LoadingDialog.LoadingDialogBuilder(this.context)
            .setMessage(this.getString(R.string.text_sending_data))
            .setCancelable(false)
            .build();
        dialog.show();

        Map<String, String> formParams = prefs.buildRequestParams();
        formParams.put("message", message.toString());

        this.api.request(prefs.buildApiUrl("send-feedback"), formParams, new HttpRequester.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                dialog.dismiss();
                try {
                    JSONObject result = new JSONObject(response);
                    if (result.getBoolean("success")) {
                        // Stores the send time in whole seconds, the same unit that onCreate
                        // compares against.
                        ContactUsActivity.this.prefs.setLastSendFeedback(System.currentTimeMillis() / 1000L);
                        ContactUsActivity.this.startCountdown(resendCooldown);

                        ToastHelper.make(
                            ContactUsActivity.this.context,
                            result.getString("message"),
                            Toast.LENGTH_LONG,
                            ToastHelper.SUCCESS
                        ).show();
                        getOnBackPressedDispatcher().onBackPressed();
                    } else {
                        // A refusal from the server keeps the screen and its input open so the
                        // user can try again.
                        ErrorDialogs.showErrorDialog(
                                ContactUsActivity.this.context,
                                result.getString("message"),
                                false
                        );
                    }
                } catch (JSONException e) {
                    ErrorDialogs.showErrorDialog(
                            ContactUsActivity.this.context,
                            Objects.requireNonNull(e.getMessage()),
                            false
                    );
                }
            }

            @Override
            public void onError(String error) {
                dialog.dismiss();
                ErrorDialogs.showErrorDialog(
                        ContactUsActivity.this.context,
                        error,
                        false
                );
            }
        });
    }

    /**
     * Disables the send button and shows the seconds left in its label; integer division floors,
     * so 119500 ms left shows 119. onFinish restores the label and enables the button again.
     */
    private void startCountdown (int seconds) {
        sendButton.setEnabled(false);
        // Converts to milliseconds as a long so that the multiplication cannot overflow an int.
        resendTimer = new CountDownTimer(seconds * 1000L, 1000) {
            public void onTick(long millisUntilFinished) {
                long secondsLeft = millisUntilFinished / 1000L;
                String text = getString(R.string.text_send_message) + " (" + secondsLeft + ")";
                sendButton.setText(text);
            }

            public void onFinish() {
                sendButton.setText(R.string.text_send_message);
                sendButton.setEnabled(true);
                resendTimer = null;
            }
        }.start();
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);

        Toolbar toolbar = findViewById(R.id.topToolbar);
        setSupportActionBar(toolbar);

        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });

        toolbar.setNavigationOnClickListener(view -> getOnBackPressedDispatcher().onBackPressed());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (getIntent().getSerializableExtra("transaction") != null) {
            this.transaction = (Transaction) getIntent().getSerializableExtra("transaction");
        }

        this.api = new HttpRequester(this);

        if (this.transaction != null) {
            ImageView productImage = findViewById(R.id.productImage);
            // The image loads only when the setting allows it and the transaction has a non-empty
            // image path.
            if (prefs.shouldShowProductImage() && !transaction.getImage().isEmpty()) {
                Glide.with(this.context)
                    .load(prefs.ensureAbsoluteUrl(this.transaction.getImage()))
                    .placeholder(R.drawable.ic_image_placeholder)
                    .error(R.drawable.ic_image_broken)
                    .into(productImage);
                productImage.setVisibility(View.VISIBLE);
            }

            ((TextView) findViewById(R.id.productName)).setText(this.transaction.getProductName());
            ((TextView) findViewById(R.id.productCategory)).setText(this.transaction.getProviderName());
            ((TextView) findViewById(R.id.productBrand)).setText(this.transaction.getVoucherName());

            String id_label = this.getString(R.string.text_transaction_code);
            ((TextView) findViewById(R.id.productCode)).setText(id_label.replace("{ID}", String.valueOf(this.transaction.getId())));

            String st_label = this.getString(R.string.text_transaction_status);
            ((TextView) findViewById(R.id.productStatus)).setText(st_label.replace("{STATUS}", this.transaction.getStatus()));

            MaterialCardView productCard = findViewById(R.id.productCard);
            // Tapping the card goes back through the dispatcher, which finishes this screen.
            productCard.setOnClickListener(view -> getOnBackPressedDispatcher().onBackPressed());
            productCard.setVisibility(View.VISIBLE);
        }

        TextInputEditText feedbackInput = findViewById(R.id.feedbackInput);
        sendButton = findViewById(R.id.sendButton);

        // Resume the cooldown if the last message was sent less than resendCooldown seconds ago
        long timestamp = System.currentTimeMillis() / 1000L;
        // For example, with a last send at 1000, now at 1050 and a 120 cooldown: 1000 > 930, so
        // the countdown runs for 1000 - 930 = 70 seconds. A send at or before now minus 120 starts
        // no countdown.
        if (prefs.getLastSendFeedback() > (timestamp - resendCooldown)) {
            startCountdown((int) (prefs.getLastSendFeedback() - (timestamp - resendCooldown)));
        }

        sendButton.setOnClickListener(view -> {
            // Input needs at least two characters; shorter input is ignored without any message.
            if (feedbackInput.getText() != null && feedbackInput.getText().toString().length() > 1) {
                sendFeedback(feedbackInput.getText().toString());
            }
        });
    }
}
