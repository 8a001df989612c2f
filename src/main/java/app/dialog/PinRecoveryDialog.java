/*
 * Runs the forgot-PIN flow. A confirmation dialog shows text from server config, falling back to a
 * string resource; on send, a settings request asks the server for a PIN verification code. A
 * blocking loading dialog covers the request, and PinRequestCallback dismisses it and reports one
 * result to the Listener: success with a message to show, or error. The listener must be set
 * through setListener before showForgotPinDialog; without it only a toast appears.
 */
package app.dialog;

import app.loading.LoadingDialog;

import android.app.Activity;
import android.widget.Toast;

import app.config.AppManager;

import app.navigation.HttpRequester;
import app.navigation.ToastHelper;

import com.w38s.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PinRecoveryDialog {
    private final Activity activity;
    /**
     * Package-private so PinRequestCallback reads it when the response arrives, meaning whichever
     * listener is set at that moment receives the result.
     */
    Listener listener;

    public interface Listener {
        void onSuccess(String message);
        void onError(String message);
    }

    public PinRecoveryDialog(Activity activity) {
        this.activity = activity;
    }

    public PinRecoveryDialog setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * The null check happens only before the dialog opens; the callback later calls the listener
     * without checking again.
     */
    public void showForgotPinDialog() {
        if (listener != null) {
            new ThemedAlertBuilder(activity)
                    .setTitle(R.string.forgot_pin_title)
                    .setMessage((String) AppManager.getInstance(activity).getConfigValue("forgot_pin_message", activity.getString(R.string.forgot_pin_description)))
                    .setPositiveButton(R.string.send, (dialog, which) -> {
                        // Not cancelable, so the user cannot dismiss it while the request runs;
                        // only the callback closes it.
                        LoadingDialog loading = new LoadingDialog.LoadingDialogBuilder(activity)
                                .setMessage(activity.getString(R.string.message_loading_progress))
                                .setCancelable(false)
                                .build();
                        loading.show();

                        AppManager manager = AppManager.getInstance(activity);
                        Map<String, String> params = manager.buildRequestParams();
                        // Sends a settings set action on the request_pin_verification_code key,
                        // with an empty value and refresh 0, added to the standard parameters from
                        // buildRequestParams.
                        params.put("requests[settings][action]", "set");
                        params.put("requests[settings][key]", "request_pin_verification_code");
                        params.put("requests[settings][value]", "");
                        params.put("requests[settings][refresh]", "0");

                        HttpRequester requester = new HttpRequester(activity);
                        requester.request(manager.buildApiUrl("get"), params, new PinRequestCallback(this, loading));
                    }).setNegativeButton(R.string.cancel, (dialog, which) -> {}).show();
        }
        else {
            ToastHelper.make(activity, "Event listener is required!", Toast.LENGTH_SHORT, ToastHelper.INFO).show();
        }
    }

    static class PinRequestCallback implements HttpRequester.ResponseCallback {
        final PinRecoveryDialog owner;
        final LoadingDialog progress;

        PinRequestCallback(PinRecoveryDialog owner, LoadingDialog progress) {
            this.owner = owner;
            this.progress = progress;
        }

        /**
         * The checks are nested. A top-level success of false sends its message to onError, and a
         * missing settings object is an error. If settings.success is true, its message or a fixed
         * fallback goes to onSuccess; if false, its message or an empty string goes to onError.
         * For example {"success":true,"settings":{"success":false}} ends in onError with an empty
         * string.
         */
        @Override
        public void onSuccess(String response) {
            progress.dismiss();

            try {
                JSONObject object = new JSONObject(response);
                if (object.getBoolean("success")) {
                    if (object.has("settings")) {
                        if (object.getJSONObject("settings").getBoolean("success")) {
                            if (object.getJSONObject("settings").has("message")) {
                                owner.listener.onSuccess(object.getJSONObject("settings").getString("message"));
                            }
                            else {
                                owner.listener.onSuccess("Silakan masukkan kode verifikasi yang telah kami kirim ke email kamu.");
                            }
                        }
                        else {
                            owner.listener.onError(object.getJSONObject("settings").has("message") ? object.getJSONObject("settings").getString("message") : "");
                        }
                    }
                    else {
                        owner.listener.onError("No configuration file!");
                    }
                }
                else {
                    owner.listener.onError(object.getString("message"));
                }
            }
            catch (JSONException e) {
                // Any missing required key lands here, such as success, or the top-level message
                // on failure, and the parser's message is passed on.
                owner.listener.onError(e.getMessage());
            }
        }

        @Override
        public void onError(String error) {
            // Dismissed first so the loading dialog is closed before the listener runs.
            progress.dismiss();
            owner.listener.onError(error);
        }
    }
}
