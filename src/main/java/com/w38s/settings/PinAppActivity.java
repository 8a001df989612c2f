/*
 * Screen for setting or removing a local app PIN stored through prefs, with no network call. It
 * reuses the change-PIN layout with six boxes and enables Save for 4 to 6 characters; savePin
 * stores the value and closes the screen. The remove button appears only when a PIN is already
 * stored and sets the stored value to an empty string, which is the same empty value that keeps
 * the button hidden on the next visit.
 */
package com.w38s.settings;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.mukesh.OtpView;

import app.navigation.ToastHelper;

import com.w38s.BaseActivity;
import com.w38s.R;

public class PinAppActivity extends BaseActivity {
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Reverses the entrance animation set in onCreate.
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
        String editPinHelper = (String) prefs.getConfigValue("pin_app_helper", "");
        // An empty or missing "pin_app_helper" config value falls back to the mandatory string.
        if (!editPinHelper.isEmpty()) {
            ((TextView) findViewById(R.id.editPinHelpTextView)).setText(editPinHelper);
        } else {
            ((TextView) findViewById(R.id.editPinHelpTextView)).setText(R.string.mandatory);
        }

        // Save
        MaterialButton saveBtn = findViewById(R.id.saveBtn);
        saveBtn.setEnabled(false);

        MaterialButton removeBtn = findViewById(R.id.removePinBtn);

        // PIN Field
        OtpView editPinView = findViewById(R.id.editPinView);
        // The box count is fixed at six here, unlike the change-PIN screen, which reads it from
        // prefs.
        editPinView.setItemCount(6);
        editPinView.requestFocus();
        editPinView.setOnEditorActionListener((textView, actionId, event) -> {
            // Done saves only while Save is enabled, and returning false keeps the keyboard's
            // default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE && saveBtn.isEnabled()) {
                savePin(editPinView.getText() != null ? editPinView.getText().toString() : "");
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
                // Both bounds are checked, so Save is enabled for 4, 5 or 6 characters.
                saveBtn.setEnabled(s.toString().length() >= 4 && s.toString().length() <= 6);
            }
        });

        MaterialButton showHidePinBtn = findViewById(R.id.showHidePinBtn);
        showHidePinBtn.setOnClickListener(view -> {
            if (showHidePinBtn.getText().toString().equalsIgnoreCase(getString(R.string.hide_pin))) {
                editPinView.setMaskingChar(null);
                showHidePinBtn.setText(R.string.show_pin);
            } else {
                editPinView.setMaskingChar("●");
                showHidePinBtn.setText(R.string.hide_pin);
            }
        });

        saveBtn.setOnClickListener(view -> savePin(editPinView.getText() != null ? editPinView.getText().toString() : ""));

        // The remove option is shown only when a non-empty PIN is already stored.
        if (!prefs.getPinApp().isEmpty()) {
            removeBtn.setVisibility(View.VISIBLE);
        }

        removeBtn.setOnClickListener(view -> {
            // Clearing stores "", empties the field and hides the button; the screen stays open so
            // a new PIN can be entered.
            prefs.setPinApp("");

            editPinView.setText("");
            removeBtn.setVisibility(View.GONE);

            ToastHelper.make(context, getString(R.string.pin_app_reset_done), Toast.LENGTH_SHORT, ToastHelper.SUCCESS).show();
        });
    }

    private void savePin(String newPin) {
        // savePin checks the 4 to 6 range itself, so it rejects bad input even when called with a
        // PIN of the wrong length.
        if (newPin.length() < 4 || newPin.length() > 6) {
            ToastHelper.make(context, getString(R.string.invalid_new_pin), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();

            return;
        }

        // The PIN is stored as plain text through prefs, and the screen then closes with a success
        // toast.
        prefs.setPinApp(newPin);

        ToastHelper.make(context, getString(R.string.setting_updated), Toast.LENGTH_SHORT, ToastHelper.SUCCESS).show();
        onBackPressed();
    }
}
