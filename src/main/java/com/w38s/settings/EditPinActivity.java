/*
 * Screen for changing the transaction PIN. The user types a new PIN, confirms it with an OTP
 * entered in a bottom sheet, and both are posted to the change-pin API. onCreate enables Save from
 * four characters, and either Save or the keyboard Done action opens showOtpSheet with the current
 * text. The sheet calls submitPinChange when the OTP view completes or when Done is pressed with
 * at least four characters. submitPinChange validates locally, shows a non-cancelable loading
 * dialog and, on success, returns to the previous screen.
 */
package com.w38s.settings;

import app.dialog.ErrorDialogs;
import app.navigation.HttpRequester;
import app.navigation.ToastHelper;

import app.loading.LoadingDialog;

import com.w38s.BaseActivity;
import com.w38s.R;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.mukesh.OtpView;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class EditPinActivity extends BaseActivity {
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // These animations reverse the entrance animations set in onCreate, so leaving slides back
        // the other way.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_pin);

        Toolbar toolbar = findViewById(R.id.settingsToolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        toolbar.setNavigationOnClickListener(toolBarView -> onBackPressed());

        // Info
        TextView editPinHelper = findViewById(R.id.editPinHelpTextView);
        // A server-configured "edit_pin_helper" text replaces the default change_pin2 string when
        // it is present.
        editPinHelper.setText((String) prefs.getConfigValue("edit_pin_helper", getString(R.string.change_pin2)));

        // Save
        MaterialButton saveBtn = findViewById(R.id.saveBtn);
        // Save stays disabled until afterTextChanged sees at least four characters.
        saveBtn.setEnabled(false);

        // PIN Field
        OtpView editPinView = findViewById(R.id.editPinView);
        // The number of PIN boxes comes from prefs.getMaxPinLength(), which also limits how many
        // characters can be typed.
        editPinView.setItemCount(prefs.getMaxPinLength());
        editPinView.requestFocus();
        editPinView.setOnEditorActionListener((textView, actionId, event) -> {
            // Done acts only while Save is enabled, meaning four or more characters. Returning
            // false leaves the keyboard's default Done handling in place.
            if (actionId == EditorInfo.IME_ACTION_DONE && saveBtn.isEnabled()) {
                showOtpSheet(editPinView.getText() != null ? editPinView.getText().toString() : "");
            }

            return false;
        });

        editPinView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the lower bound is checked here; submitPinChange enforces the full 4 to 6
                // range.
                saveBtn.setEnabled(s.toString().length() >= 4);
            }
        });

        MaterialButton showHidePinBtn = findViewById(R.id.showHidePinBtn);
        showHidePinBtn.setOnClickListener(view -> {
            // The label shows the next action. When it reads hide_pin, masking is removed and the
            // label becomes show_pin; otherwise the "●" mask is applied and the label becomes
            // hide_pin.
            if (showHidePinBtn.getText().toString().equalsIgnoreCase(getString(R.string.hide_pin))) {
                editPinView.setMaskingChar(null);
                showHidePinBtn.setText(R.string.show_pin);
            } else {
                editPinView.setMaskingChar("●");
                showHidePinBtn.setText(R.string.hide_pin);
            }
        });

        saveBtn.setOnClickListener(view -> showOtpSheet(editPinView.getText() != null ? editPinView.getText().toString() : ""));
    }

    /**
     * Reuses the generic bottom-sheet layout by showing its message group and the extra waiting
     * text and hiding its container. The new PIN is captured here and passed unchanged to
     * submitPinChange.
     */
    private void showOtpSheet(String newPin) {
        BottomSheetDialog sheet = new BottomSheetDialog(context);
        View view = View.inflate(context, R.layout.view_dialog_bottomsheet, null);
        view.findViewById(R.id.bsMessageGroup).setVisibility(View.VISIBLE);
        TextView tvMessage = view.findViewById(R.id.bsMessageTextView);
        tvMessage.setText(R.string.enter_otp);
        view.findViewById(R.id.bsContainer).setVisibility(View.GONE);
        TextView waitSMS = view.findViewById(R.id.bsMessageGroupExtraText);
        waitSMS.setVisibility(View.VISIBLE);

        OtpView otpView = view.findViewById(R.id.editPinView);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Autofill importance lets the system offer an OTP value on API 26 and later.
            otpView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        }

        // OTP
        if (prefs.getHost2().equals("partner-store.example")) {
            // A particular second host gets a six-box OTP. Every other host uses the
            // max_pin_length config value, defaulting to 4.
            otpView.setItemCount(6);
        } else {
            otpView.setItemCount((Integer) prefs.getConfigValue("max_pin_length", 4));
        }

        otpView.requestFocus();
        otpView.setOtpCompletionListener(otp -> {
            // The completion path waits 200 ms on a main-thread Handler, then dismisses and
            // submits. In both submit paths the old PIN is the empty string.
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                sheet.dismiss();
                submitPinChange("", newPin, otp);
            }, 200);
        });

        otpView.setOnEditorActionListener((textView, actionId, event) -> {
            // Unlike completion, Done submits immediately, and only with at least four characters;
            // returning true consumes the action.
            if (actionId == EditorInfo.IME_ACTION_DONE && (otpView.getText() != null && otpView.getText().length() >= 4)) {
                sheet.dismiss();
                submitPinChange("", newPin, otpView.getText().toString());

                return true;
            }

            return false;
        });

        MaterialButton showHidePinBtn = view.findViewById(R.id.showHidePinBtn);
        showHidePinBtn.setOnClickListener(v -> {
            if (showHidePinBtn.getText().toString().equalsIgnoreCase(getString(R.string.hide_pin))) {
                otpView.setMaskingChar(null);
                showHidePinBtn.setText(R.string.show_pin);
            } else {
                otpView.setMaskingChar("●");
                showHidePinBtn.setText(R.string.hide_pin);
            }
        });

        TextView skipOTP = view.findViewById(R.id.bsSkipOTPTextView);
        skipOTP.setVisibility(View.VISIBLE);
        // Skipping only closes the sheet; nothing is submitted and the PIN stays unchanged.
        skipOTP.setOnClickListener(v -> sheet.dismiss());

        // Not cancelable, so back presses and outside taps do not close it; only completion, Done
        // or skip close it.
        sheet.setCancelable(false);
        sheet.setContentView(view);

        sheet.setOnShowListener(dialogInterface -> {
            BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
            FrameLayout bottomSheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                // Setting the peek height to the content's height makes the sheet open showing the
                // whole view rather than a partial peek.
                BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
            }

            Window window = dialog.getWindow();
            if (window != null) {
                // The window is not dimmed, and the keyboard is forced visible with resize mode so
                // the OTP field stays above it.
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });

        sheet.show();
    }

    private void submitPinChange(String oldPin, String newPin, String otp) {
        // Demo accounts are stopped here, before any validation or network call.
        if (prefs.getUsername().equals("demo")) {
            ToastHelper.make(context, getString(R.string.feature_disabled_demo), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();

            return;
        }

        // The new PIN must be 4 to 6 characters. For example, "12345" passes, while "123" and
        // "1234567" show invalid_new_pin.
        if (newPin == null || newPin.length() < 4 || newPin.length() > 6) {
            ToastHelper.make(context, getString(R.string.invalid_new_pin), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();

            return;
        }

        final LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context).setMessage(getString(R.string.change_pin_loading)).setCancelable(false).build();
        loadingDialog.show();

        // The request carries the base parameters from prefs plus old_pin (always "" from the
        // sheet), new_pin and otp_code.
        Map<String, Object> params = prefs.buildRequestParams();
        params.put("old_pin", oldPin);
        params.put("new_pin", newPin);
        params.put("otp_code", otp);

        HttpRequester requester = new HttpRequester(this);
        requester.request(prefs.buildApiUrl("change-pin"), params, new HttpRequester.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();

                try {
                    JSONObject res = new JSONObject(response);
                    // When success is true, a toast is shown and the screen closes. When it is
                    // false, the server's message is shown. A malformed body or missing key raises
                    // JSONException, whose message is shown instead.
                    if (res.getBoolean("success")) {
                        ToastHelper.make(context, getString(R.string.setting_updated), Toast.LENGTH_SHORT, ToastHelper.SUCCESS).show();
                        onBackPressed();
                    } else {
                        ErrorDialogs.showErrorDialog(context, res.getString("message"), false);
                    }
                } catch (JSONException e) {
                    ErrorDialogs.showErrorDialog(context, Objects.requireNonNull(e.getMessage()), false);
                }
            }

            @Override
            public void onError(String error) {
                loadingDialog.dismiss();

                // A null error only dismisses the loading dialog, with no message.
                if (error != null) {
                    ErrorDialogs.showErrorDialog(context, error, false);
                }
            }
        });
    }
}
