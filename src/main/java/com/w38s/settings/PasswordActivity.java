/*
 * Screen for changing the account password. Three fields are checked together on Save, and only
 * when every check passes are the current and new passwords posted to change-password. Each
 * failing field is marked with an error instead of stopping at the first failure. The
 * forgot-password button opens the intent from prefs.createForgotPassIntent, tagged with referrer
 * "change_password". On a successful response the screen closes with the reverse slide animation.
 */
package com.w38s.settings;

import app.dialog.ErrorDialogs;
import app.navigation.HttpRequester;
import app.navigation.ToastHelper;

import app.loading.LoadingDialog;

import com.w38s.BaseActivity;
import com.w38s.R;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordActivity extends BaseActivity {
    /**
     * Held as fields so submitPasswordChange can read the views that onCreate looks up.
     */
    TextInputEditText currentPasswordField;
    TextInputEditText confirmPasswordField;
    TextInputEditText newPasswordField;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Reverses the entrance animation set in onCreate.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);

        Toolbar toolbar = findViewById(R.id.settingsToolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(toolbarView -> onBackPressed());

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        // New Password
        newPasswordField = findViewById(R.id.settingsPasswordField);
        confirmPasswordField = findViewById(R.id.settingsPasswordConfirmationField);
        currentPasswordField = findViewById(R.id.settingsCurrentPasswordField);

        // Submit
        findViewById(R.id.saveBtn).setOnClickListener(view -> submitPasswordChange());

        // Forgot
        findViewById(R.id.settingsForgotPassBtn).setOnClickListener(view -> {
            // The "change_password" referrer extra tells the forgot-password screen where the user
            // came from.
            Intent forgotPass = prefs.createForgotPassIntent();
            forgotPass.putExtra("referrer", "change_password");

            startActivity(forgotPass);
        });
    }

    private void submitPasswordChange() {
        Editable newPwd = newPasswordField.getText();
        // requireNonNull throws NullPointerException if the field returns null text, before any
        // validation runs.
        Objects.requireNonNull(newPwd);

        String newPasswordValue = newPwd.toString();
        // TextInputLayout wraps the edit text in an inner frame, so the layout that shows errors
        // is two parents up; the cast depends on that nesting.
        TextInputLayout newPasswordLayout = (TextInputLayout) newPasswordField.getParent().getParent();

        Editable confirmPwd = confirmPasswordField.getText();
        Objects.requireNonNull(confirmPwd);
        String confirmPasswordValue = confirmPwd.toString();
        TextInputLayout confirmPasswordLayout = (TextInputLayout) confirmPasswordField.getParent().getParent();

        Editable oldPwd = currentPasswordField.getText();
        Objects.requireNonNull(oldPwd);
        String oldPasswordValue = oldPwd.toString();
        TextInputLayout oldPasswordLayout = (TextInputLayout) currentPasswordField.getParent().getParent();

        // Data validation
        boolean anyInvalidInput = false;

        // A demo account is marked invalid and the new and confirm checks are skipped. The
        // old-password and equality checks below still run and can mark fields.
        if (prefs.getUsername().equals("demo")) {
            ToastHelper.make(context, getString(R.string.feature_disabled_demo), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
            anyInvalidInput = true;
        } else {
            // The confirmation is compared only when the new password has at least six characters,
            // so a short new password shows just one error.
            if (newPasswordValue.length() < 6) {
                newPasswordLayout.setError(getResources().getString(R.string.password_validation_hint));
                newPasswordLayout.setErrorEnabled(true);
                anyInvalidInput = true;
            } else {
                if (!confirmPasswordValue.equals(newPasswordValue)) {
                    confirmPasswordLayout.setError(getString(R.string.pwd_confirm_not_match));
                    confirmPasswordLayout.setErrorEnabled(true);
                    anyInvalidInput = true;
                }
            }
        }

        // Check the old password
        if (oldPasswordValue.length() < 6) {
            // The current password must also have at least six characters, checked independently
            // of the new-password branch.
            oldPasswordLayout.setError(getString(R.string.password_validation_hint));
            oldPasswordLayout.setErrorEnabled(true);
            anyInvalidInput = true;
        }

        // Check new and old passwords
        if (oldPasswordValue.equals(newPasswordValue)) {
            // Both errors target the new-password layout, so this message overwrites a length
            // error. For example, with old and new both "abc", the new field ends up showing only
            // old_new_password_cannot_match.
            newPasswordLayout.setError(getString(R.string.old_new_password_cannot_match));
            newPasswordLayout.setErrorEnabled(true);
            anyInvalidInput = true;
        }

        // The request is sent only when no check above set the flag.
        if (!anyInvalidInput) {
            // Data
            final LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context).setMessage(getString(R.string.change_password_submitting_msg)).setCancelable(false).build();
            loadingDialog.show();

            Map<String, Object> params = prefs.buildRequestParams();
            // Only the new and current passwords are sent; the confirmation is checked only on the
            // device.
            params.put("new_password", newPasswordValue);
            params.put("current_password", oldPasswordValue);

            HttpRequester requester = new HttpRequester(this);
            requester.request(prefs.buildApiUrl("change-password"), params, new HttpRequester.ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    loadingDialog.dismiss();

                    try {
                        JSONObject result = new JSONObject(response);
                        // When success is true, a toast is shown and the screen closes. When it is
                        // false, the server's message is shown. A malformed body shows the
                        // JSONException message.
                        if (result.getBoolean("success")) {
                            ToastHelper.make(context, getString(R.string.change_password_done_message), Toast.LENGTH_SHORT, ToastHelper.SUCCESS).show();
                            onBackPressed();
                        } else {
                            ErrorDialogs.showErrorDialog(context, result.getString("message"), false);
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
}
