/*
 * Screen where the user enters a new transaction PIN and sends it to the server's change-pin
 * endpoint. onCreate sets up the toolbar, the helper text and a PIN entry view whose cell count
 * depends on the configured second host. Typing enables the submit button, and either the button
 * or the keyboard's done action calls submitPin. submitPin checks the account and the PIN length,
 * shows a blocking loading dialog and posts the PIN with the app's shared request parameters. A
 * successful JSON reply shows a toast and closes the screen; anything else shows an error dialog.
 */
package com.w38s.settings;

import app.loading.LoadingDialog;

import app.dialog.ErrorDialogs;
import app.navigation.HttpRequester;
import app.navigation.ToastHelper;

import com.w38s.BaseActivity;
import com.w38s.R;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.mukesh.OtpView;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class PinTrxActivity extends BaseActivity {

    /**
     * Checks run in order: the demo username is refused before any length check, then the PIN must
     * be 4 to 6 characters, so a 3-digit PIN shows the length error and a 5-digit one passes.
     */
    private void submitPin(String pin) {
        if (appManager.getUsername().equals("demo")) {
            ToastHelper.make(context, getString(R.string.res_0x7f1300a8), 0, ToastHelper.ERROR).show();
        } else if (pin == null || pin.length() < 4 || pin.length() > 6) {
            ToastHelper.make(context, getString(R.string.res_0x7f1300cb), 0, ToastHelper.ERROR).show();
        } else {
            // Not cancellable, so the user cannot dismiss it while the request runs; both
            // callbacks close it first.
            final LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
                    .setMessage(getString(R.string.res_0x7f130213))
                    .setCancelable(false)
                    .build();
            loadingDialog.show();
            Map<String, String> params = appManager.buildRequestParams();
            // The PIN is sent under the key pin_sms, alongside whatever shared parameters
            // buildRequestParams supplies.
            params.put("pin_sms", pin);
            new HttpRequester(this).request(appManager.buildApiUrl("change-pin"), params, new HttpRequester.ResponseCallback() {
                @Override
                public void onSuccess(String result) {
                    loadingDialog.dismiss();
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // getBoolean throws JSONException if success is missing or not a boolean,
                        // and that path ends in the catch below.
                        if (jsonObject.getBoolean("success")) {
                            ToastHelper.make(context, getString(R.string.res_0x7f130065), 0, ToastHelper.SUCCESS).show();
                            // Leaving through onBackPressed also plays the closing animation.
                            onBackPressed();
                        } else {
                            ErrorDialogs.showErrorDialog(context, jsonObject.getString("message"), false);
                        }
                    } catch (JSONException e) {
                        ErrorDialogs.showErrorDialog(context, Objects.requireNonNull(e.getMessage()), false);
                    }
                }

                @Override
                public void onError(String e) {
                    loadingDialog.dismiss();
                    // A null error message only closes the loading dialog and shows nothing else.
                    if (e != null) {
                        ErrorDialogs.showErrorDialog(context, e, false);
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Pairs with the opening transition in onCreate, so leaving the screen reverses the entry
        // animation.
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_trx);

        Toolbar toolbar = findViewById(R.id.topAppBar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        // A non-empty configured helper text wins; an empty or absent value falls back to the
        // bundled string.
        String helper = (String) appManager.getConfigValue("pin_trx_helper", "");
        if (!helper.isEmpty()) {
            ((TextView) findViewById(R.id.pinHelper)).setText(helper);
        } else {
            ((TextView) findViewById(R.id.pinHelper)).setText(R.string.res_0x7f130205);
        }

        MaterialButton sendOtpButton = findViewById(R.id.submit);
        // Starts disabled; the text watcher turns it on once at least four characters are typed.
        sendOtpButton.setEnabled(false);
        OtpView pinView = findViewById(R.id.pinView);

        // One specific second host gets six cells and every other host gets four; submitPin
        // accepts either length.
        if (appManager.getHost2().equals("client-shop.example")) {
            pinView.setItemCount(6);
        } else {
            pinView.setItemCount(4);
        }
        pinView.requestFocus();


        // Returning false keeps the default editor-action handling; the done key submits only
        // while the button is enabled, so it follows the same four-character rule.
        pinView.setOnEditorActionListener((textView, i, keyEvent) -> {
            if (i == EditorInfo.IME_ACTION_DONE) {
                if (sendOtpButton.isEnabled()) {
                    submitPin(pinView.getText() != null ? pinView.getText().toString() : "");
                }
            }
            return false;
        });

        pinView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // With four cells the button turns on only when every cell is filled; with six it
                // turns on after the fourth digit.
                sendOtpButton.setEnabled(s.toString().length() >= 4);
            }
        });
        MaterialButton btnShowHide = findViewById(R.id.showPin);
        btnShowHide.setOnClickListener(v -> {
            // The button label doubles as state: while it equals the first string the PIN is
            // masked, so a tap clears the mask and swaps the label, and a tap on the other label
            // restores the filled-circle mask.
            if (btnShowHide.getText().toString().equalsIgnoreCase(getString(R.string.res_0x7f13026e))) {
                pinView.setMaskingChar(null);
                btnShowHide.setText(R.string.res_0x7f13012b);
            } else {
                pinView.setMaskingChar("\u25cf");
                btnShowHide.setText(R.string.res_0x7f13026e);
            }
        });
        sendOtpButton.setOnClickListener(v -> {
            submitPin(pinView.getText() != null ? pinView.getText().toString() : "");
        });
    }
}
