/*
 * Reads the address from the verification_data extra, shows it, and calls send("") at once so a
 * code is requested as soon as the screen opens. The resend button calls send("") again, and
 * filling all five OTP boxes calls send with the entered code. send blocks the screen with a
 * loading dialog and posts to verify-email; the reply to an empty code is shown as a toast, while
 * the reply to a real code goes to VerifyCallback with this activity.
 */
package com.w38s;

import app.dialog.ErrorDialogs;
import app.loading.LoadingDialog;
import app.navigation.HttpRequester;
import app.navigation.ToastHelper;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.mukesh.OtpView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verifies the account's e-mail address: asks the server to send a code to the address that the
 * "verification_data" extra holds, and sends back the code entered in the OTP field.
 */
public class EmailVerificationActivity extends BaseActivity {
    /**
     * Replaced by a new dialog on every send; the inner callback dismisses whichever one the field
     * holds when the reply arrives.
     */
    LoadingDialog loadingDialog;
    OtpView otpView;
    TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification_code);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.verify_email_title);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        String email;
        try {
            // A missing extra or any missing key on the path verifications.email.data lands in the
            // catch, leaving the address empty while the screen still opens.
            email = new JSONObject(getIntent().getStringExtra("verification_data")).getJSONObject("verifications").getJSONObject("email").getString("data");
        } catch (JSONException | NullPointerException e) {
            email = "";
        }
        ((TextView) findViewById(R.id.verification_target)).setText(getString(R.string.verification_code_sent_to, email));
        messageView = findViewById(R.id.verification_message);
        otpView = findViewById(R.id.otp_view);
        // Five boxes; the completion listener fires once all five are filled.
        otpView.setItemCount(5);
        otpView.requestFocus();
        otpView.setOtpCompletionListener(code -> send(code));
        findViewById(R.id.resend_code).setOnClickListener(v -> send(""));
        send("");
    }

    /**
     * An empty code asks for a new one; any other code is checked by VerifyCallback.
     */
    private void send(String code) {
        // Not cancelable, so the user cannot act while a request is in flight.
        loadingDialog = new LoadingDialog.LoadingDialogBuilder(context).setMessage(getString(R.string.loading)).setCancelable(false).build();
        loadingDialog.show();
        Map<String, String> params = prefs.buildRequestParams();
        params.put("code", code);
        // The code decides the handler: empty means a resend request, anything else a check of the
        // entered code.
        new HttpRequester(this).request(prefs.buildApiUrl("verify-email"), params, !code.isEmpty() ? new VerifyCallback(this) : new HttpRequester.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(response);
                    // The toast's style follows the server's success flag; a reply without message
                    // or success falls to the error dialog.
                    ToastHelper.make(context, json.getString("message"), Toast.LENGTH_LONG, json.getBoolean("success") ? ToastHelper.INFO : ToastHelper.ERROR).show();
                } catch (JSONException e) {
                    ErrorDialogs.showErrorDialog(context, e.getMessage(), false);
                }
            }

            @Override
            public void onError(String error) {
                loadingDialog.dismiss();
                // false is passed here as in the parse-error case above.
                ErrorDialogs.showErrorDialog(context, error, false);
            }
        });
    }
}
