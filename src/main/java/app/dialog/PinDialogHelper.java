/*
 * Runs a PIN-change flow in bottom sheets. The user enters the old PIN, then the new PIN, then the
 * new PIN again, and each step dismisses its sheet and opens a fresh one carrying the values
 * gathered so far. Which step a sheet shows depends only on which of oldPin and newPin are empty.
 * When the repeat matches, changePin sends both PINs to the server and reports the result in a
 * toast. A non-empty message turns the first step into a non-cancelable prompt with helper text,
 * used after a PIN reset.
 */
package app.dialog;

import app.loading.LoadingDialog;

import androidx.core.content.ContextCompat;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.config.AppManager;

import app.navigation.HttpRequester;
import app.navigation.ToastHelper;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.mukesh.OtpView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PinDialogHelper {
    /**
     * Package-private so PinRetryCallback can toast on it and reopen the flow.
     */
    final Activity activity;
    private final AppManager apiClient;
    /**
     * Not assigned in this class; while it is null, changePin builds its own callback.
     */
    private HttpRequester.ResponseCallback listener;

    public PinDialogHelper(Activity activity) {
        this.activity = activity;
        apiClient = AppManager.getInstance(activity);
    }

    /**
     * Sends a settings request with key change_pin whose value is the Base64 of oldPin:newPin. For
     * example, old 1234 and new 5678 send the Base64 of "1234:5678". A non-cancelable loading
     * dialog stays up until the callback runs.
     */
    private void changePin(final String oldPin, final String newPin) {
        final LoadingDialog loadingDialog = (new LoadingDialog.LoadingDialogBuilder(activity)).setMessage(activity.getString(2131886600)).setCancelable(false).build();
        loadingDialog.show();
        Map params = apiClient.buildRequestParams();
        params.put("requests[settings][action]", "set");
        params.put("requests[settings][key]", "change_pin");
        params.put("requests[settings][value]", Base64.encodeToString((oldPin + ":" + newPin).getBytes(), 0));
        params.put("requests[settings][pin]", "");
        params.put("requests[settings][refresh]", "0");
        HttpRequester requester = new HttpRequester(activity);
        String url = apiClient.buildApiUrl("get");
        HttpRequester.ResponseCallback callback = listener;

        // A set listener replaces this whole callback, including its dismissal of loadingDialog.
        if(callback ==null)
           callback= new HttpRequester.ResponseCallback() {
                public void onError(String response) {
                    loadingDialog.dismiss();
                    ToastHelper.make(activity, response, 0, ToastHelper.ERROR).show();
                }

                public void onSuccess(String response) {
                    loadingDialog.dismiss();

                    try {
                        JSONObject json = new JSONObject(response);
                        // A top-level failure shows its own message. On top-level success, the
                        // nested settings object decides the toast.
                        if (!json.getBoolean("success")) {
                            ToastHelper.make(activity, json.getString("message"), 0, ToastHelper.ERROR).show();
                        } else {
                            if (json.has("settings")) {
                                // A settings success with a non-empty message gives a success
                                // toast.
                                if (json.getJSONObject("settings").getBoolean("success") && json.getJSONObject("settings").has("message") && !json.getJSONObject("settings").getString("message").isEmpty()) {
                                    ToastHelper.make(activity, json.getJSONObject("settings").getString("message"), 0, ToastHelper.SUCCESS).show();
                                    return;
                                }

                                // Otherwise a non-empty message is shown as an error. A success
                                // with no message, or a reply with no settings object, shows
                                // nothing.
                                if (json.getJSONObject("settings").has("message") && !json.getJSONObject("settings").getString("message").isEmpty()) {
                                    ToastHelper.make(activity, json.getJSONObject("settings").getString("message"), 0, ToastHelper.ERROR).show();
                                    return;
                                }
                            }

                        }
                    } catch (JSONException e) {
                        // Malformed JSON or a missing success key ends up here, and the parser's
                        // message is shown.
                        ToastHelper.make(activity, e.getMessage(), 0, ToastHelper.ERROR).show();
                    }
                }
            };
        requester.request(url, params, callback);
    }

    /**
     * Opens the next step with no helper message.
     */
    private void showPinPrompt(String oldPin, String newPin) {
        showPinDialog(oldPin, newPin, "");
    }

    /**
     * Builds one step of the flow. With newPin set, the sheet confirms the new PIN. With only
     * oldPin set, it collects the new PIN. With both empty, it collects the old PIN and offers
     * cancel and forgot-PIN buttons. The completion listener and the Done-key listener repeat the
     * same branching.
     */
    final void showPinDialog(String oldPin, final String newPin, final String message) {
        final BottomSheetDialog sheet = new BottomSheetDialog(activity);
        sheet.setCancelable(true);
        final View view = View.inflate(activity, 2131493129, null);
        view.findViewById(2131296944).setVisibility(View.VISIBLE);
        view.findViewById(2131296673).setVisibility(View.GONE);
        view.findViewById(2131296622).setVisibility(View.GONE);
        final OtpView otpView = view.findViewById(2131296905);
        if (Build.VERSION.SDK_INT >= 26) {
            otpView.setImportantForAutofill(1);
        }

        // The box count comes from the configured maximum PIN length; the message branch below
        // overrides it with 5.
        otpView.setItemCount(apiClient.getMaxPinLength());
        otpView.requestFocus();
        // Fires once every box is filled. The 300 ms delay lets the last digit show before the
        // sheet changes.
        otpView.setOtpCompletionListener((pin) -> {
            (new Handler()).postDelayed(() -> {
                if (!newPin.isEmpty()) {
                    // On a mismatch the boxes flash red and are cleared after 500 ms. An animated
                    // error appears and hides after 1500 ms, and the sheet stays open for another
                    // try.
                    if (!newPin.equals(pin)) {
                        final TextView errorText = view.findViewById(2131296584);
                        otpView.setTextColor(this.activity.getResources().getColor(android.R.color.holo_red_dark));
                        otpView.setItemBackground(ContextCompat.getDrawable(this.activity, 2131231157));
                        (new Handler()).postDelayed(() -> {
                            otpView.setText("");
                            otpView.setTextColor(this.activity.getResources().getColor(2131099717));
                            otpView.setItemBackground(ContextCompat.getDrawable(this.activity, 2131231156));
                        }, 500L);
                        errorText.setText(2131886395);
                        errorText.setVisibility(View.VISIBLE);
                        errorText.startAnimation(AnimationUtils.loadAnimation(this.activity, 2130772016));
                        (new Handler()).postDelayed(() -> {
                            errorText.clearAnimation();
                            errorText.setVisibility(View.GONE);
                        }, 1500L);
                    } else {
                        sheet.dismiss();
                        this.changePin(oldPin, newPin);
                    }
                } else if (!oldPin.isEmpty()) {
                    // Second step: the PIN just entered becomes newPin for the confirmation sheet.
                    sheet.dismiss();
                    this.showPinPrompt(oldPin, pin);
                } else {
                    // First step: the PIN just entered becomes oldPin.
                    sheet.dismiss();
                    this.showPinPrompt(pin, "");
                }

            }, 300L);
        });
        // Lets the keyboard Done action (6) submit a PIN of at least four digits without filling
        // every box. It runs the same branches as the completion listener, but without the delay.
        otpView.setOnEditorActionListener((textView, actionId, event) -> {
            if (actionId == 6 && otpView.getText() != null && otpView.getText().length() >= 4) {
                String pin;
                pin = otpView.getText().toString();
                if (!newPin.isEmpty()) {
                    if (!newPin.equals(pin)) {
                        final TextView errorText = view.findViewById(2131296584);
                        otpView.setTextColor(activity.getResources().getColor(android.R.color.holo_red_dark));
                        otpView.setItemBackground(ContextCompat.getDrawable(activity, 2131231157));
                        (new Handler()).postDelayed(() -> {
                            otpView.setText("");
                            otpView.setTextColor(this.activity.getResources().getColor(2131099717));
                            otpView.setItemBackground(ContextCompat.getDrawable(this.activity, 2131231156));
                        }, 500L);
                        errorText.setText(2131886395);
                        errorText.setVisibility(View.VISIBLE);
                        errorText.startAnimation(AnimationUtils.loadAnimation(this.activity, 2130772016));
                        (new Handler()).postDelayed(() -> {

                                errorText.clearAnimation();
                                errorText.setVisibility(View.GONE);

                        }, 1500L);
                    } else {
                        sheet.dismiss();
                        this.changePin(oldPin, newPin);
                    }
                } else if (!oldPin.isEmpty()) {
                    sheet.dismiss();
                    this.showPinPrompt(oldPin, pin);
                } else {
                    sheet.dismiss();
                    this.showPinPrompt(pin, "");
                }

                return true;
            } else {
                return false;
            }
        });
        final MaterialButton maskButton = view.findViewById(2131296768);
        // The button label stands for the masking state. While the label equals the one set when
        // masking, a click removes the mask; otherwise a click masks the input with a dot.
        maskButton.setOnClickListener((v) -> {
            if (maskButton.getText().toString().equalsIgnoreCase(activity.getString(2131886702))) {
                otpView.setMaskingChar((String)null);
                maskButton.setText(2131886379);
            } else {
                otpView.setMaskingChar("●");
                maskButton.setText(2131886702);
            }

        });
        final TextView actionText = view.findViewById(2131296424);
        actionText.setAllCaps(false);
        actionText.setVisibility(View.VISIBLE);
        actionText.setCompoundDrawables((Drawable)null, (Drawable)null, (Drawable)null, (Drawable)null);
        // Later steps toggle masking once with performClick, starting from the layout's initial
        // label. They also get a back action that reopens the previous step and drops the value
        // just entered.
        if (!newPin.isEmpty()) {
            ((TextView)view.findViewById(2131297170)).setText(2131886532);
            maskButton.performClick();
            actionText.setText(2131886148);
            actionText.setOnClickListener((v) -> {
                sheet.dismiss();
                this.showPinPrompt(oldPin, "");
            });
        } else if (!oldPin.isEmpty()) {
            ((TextView)view.findViewById(2131297170)).setText(2131886531);
            maskButton.performClick();
            actionText.setText(2131886148);
            actionText.setOnClickListener((v) -> {
                sheet.dismiss();
                this.showPinPrompt("", "");
            });
        } else {
            ((TextView)view.findViewById(2131297170)).setText(2131886225);
            // First step only: hides the back action and shows the row with the cancel and
            // forgot-PIN buttons.
            actionText.setVisibility(View.GONE);
            view.findViewById(2131296622).setVisibility(View.VISIBLE);
            MaterialButton cancelButton = view.findViewById(2131296467);
            cancelButton.setText(2131886170);
            cancelButton.setOnClickListener((v) -> {
                sheet.dismiss();
            });
            view.findViewById(2131296626).setOnClickListener((v) -> {
                // On a successful recovery, PinRetryCallback closes this sheet and reopens the
                // first step with the server message.
                PinRecoveryDialog recoveryDialog = (new PinRecoveryDialog(activity)).setListener(new PinRetryCallback(this, sheet));
                recoveryDialog.showForgotPinDialog();
            });
        }

        // A message turns the first step into a non-cancelable prompt with five boxes. It hides
        // the cancel and forgot-PIN row, makes the action text a close button, and unmasks the
        // input if it is masked.
        if (!message.isEmpty()) {
            TextView helperText = view.findViewById(2131296801);
            helperText.setText(message);
            helperText.setVisibility(View.VISIBLE);
            sheet.setCancelable(false);
            otpView.setItemCount(5);
            ((TextView)view.findViewById(2131297170)).setText(2131886766);
            view.findViewById(2131296622).setVisibility(View.GONE);
            actionText.setVisibility(View.VISIBLE);
            actionText.setText(2131886170);
            actionText.setOnClickListener((v) -> {
                sheet.dismiss();
            });
            if (maskButton.getText().toString().equalsIgnoreCase(this.activity.getString(2131886702))) {
                maskButton.performClick();
            }
        }

        sheet.setContentView(view);
        // Runs once the sheet is shown and laid out. The peek height is set to the view's height
        // so the sheet opens fully. Clearing window flag 2 removes the dim behind the sheet, and
        // soft input mode 21 keeps the keyboard visible with the window resized.
        sheet.setOnShowListener((dialogInterface) -> {
            BottomSheetDialog shownSheet = (BottomSheetDialog)dialogInterface;
            FrameLayout bottomSheet = shownSheet.findViewById(2131296529);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
            }

            if (shownSheet.getWindow() != null) {
                shownSheet.getWindow().clearFlags(2);
                shownSheet.getWindow().setSoftInputMode(21);
            }

        });
        sheet.show();
    }

    /**
     * Starts the flow at the old-PIN step with no message.
     */
    public void show2() {
        showWithMessage("");
    }

    /**
     * A non-empty message opens the first step in its non-cancelable form.
     */
    public void showWithMessage(String message) {
        showPinDialog("", "", message);
    }
}
