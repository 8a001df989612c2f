/*
 * Runs a two-step PIN setup in bottom sheets and sends the result to the server. show3 opens the
 * first sheet with an empty pin, and the code entered there reopens showPinDialog with that code
 * as pin, which switches the sheet into confirmation mode. A matching second entry dismisses the
 * sheet and calls savePin, which posts the PIN and, on success, starts StartupActivity and
 * finishes the current activity. A mismatch flashes an error and lets the user retry, while the
 * edit button returns to the first step. The dialog field always holds the sheet created last.
 */
package app.dialog;

import app.loading.LoadingDialog;

import androidx.core.content.ContextCompat;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.config.AppManager;
import app.navigation.HttpRequester;
import app.navigation.HttpRequester.ResponseCallback;
import app.navigation.ToastHelper;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.mukesh.OtpView;
import com.w38s.R;
import com.w38s.StartupActivity;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PinDialogHelper2 {
    private final Activity activity;
    private final AppManager api;
    /**
     * title is shown in the create step and message in the confirm step, and each stays hidden
     * when empty.
     */
    String title, message;
    BottomSheetDialog dialog;
    /**
     * When non-null, this replaces the built-in response handler in savePin, so none of that
     * handler's toasts, dismissal or restart run.
     */
    private ResponseCallback callback;

    public PinDialogHelper2(Activity activity) {
        this.activity = activity;
        this.api = AppManager.getInstance(activity);

        // The config value must be an array of at least two strings, or both fields end up empty.
        // For example, an array with one entry first sets title, then index 1 throws and both
        // fields are reset.
        try {
            JSONArray arr = (JSONArray) api.getConfigValue("create_pin_dialog_msg", new JSONArray());

            this.title = arr.getString(0);
            this.message = arr.getString(1);

        } catch (JSONException ignored) {
            this.title = "";
            this.message = "";
        }
    }

    /**
     * pin is empty for the create step and holds the first entry for the confirm step. Each call
     * builds and shows a new sheet and stores it in dialog.
     */
    private void showPinDialog(String pin) {
        this.dialog = new BottomSheetDialog(activity);
        this.dialog.setCancelable(true);
        View sheet = View.inflate(activity, R.layout.app_dialog_confirm_input, null);
        sheet.findViewById(R.id.otp_container).setVisibility(View.VISIBLE);
        sheet.findViewById(R.id.cmn_unmoved).setVisibility(View.GONE);
        sheet.findViewById(R.id.dl_loading_body).setVisibility(View.GONE);

        TextView messageView = sheet.findViewById(R.id.cmn_message);

        if (!pin.isEmpty()) {
            if (!this.message.isEmpty()) {
                messageView.setText(this.message);
                messageView.setVisibility(View.VISIBLE);
            }

        } else if (!this.title.isEmpty()) {
            messageView.setText(this.title);
            messageView.setVisibility(View.VISIBLE);
        }

        OtpView otpView = sheet.findViewById(R.id.otp_view);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) otpView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);

        // The number of boxes comes from AppManager's maximum PIN length.
        otpView.setItemCount(api.getMaxPinLength());
        otpView.requestFocus();

        // Handling runs 300 ms after completion. In confirm mode a match saves the PIN and a
        // mismatch shows the error. In create mode the entry becomes the pin of a fresh sheet.
        otpView.setOtpCompletionListener(s -> new Handler().postDelayed(() -> {
            if (!pin.isEmpty()) {
                if (pin.equals(s)) {
                    PinDialogHelper2.this.dialog.dismiss();

                    savePin(pin);

                } else {
                    // On a mismatch the boxes turn red and are cleared and restyled after 500 ms,
                    // while the warning slides in and hides after 1500 ms.
                    TextView warningMessage = sheet.findViewById(R.id.cmn_file);
                    otpView.setTextColor(activity.getResources().getColor(android.R.color.holo_red_dark));
                    otpView.setItemBackground(ContextCompat.getDrawable(activity, R.drawable.t_ra_inline_error));

                    new Handler().postDelayed(() -> {
                        otpView.setText("");
                        otpView.setTextColor(activity.getResources().getColor(R.color.on_dark_main));
                        otpView.setItemBackground(ContextCompat.getDrawable(activity, R.drawable.t_ra_inline_normal));
                    }, 500);

                    warningMessage.setText(R.string.warn_pin_confirm);
                    warningMessage.setVisibility(View.VISIBLE);
                    warningMessage.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_in_left_anim));

                    new Handler().postDelayed(() -> {
                        warningMessage.clearAnimation();
                        warningMessage.setVisibility(View.GONE);

                    }, 1500);
                }

            } else {
                PinDialogHelper2.this.dialog.dismiss();

                PinDialogHelper2.this.showPinDialog(s);
            }
        }, 300));

        // The keyboard Done action repeats the completion logic for shorter entries, accepting any
        // code of 4 or more characters. For example, with a maximum length of 6, entering 1234 and
        // pressing Done proceeds with a 4-digit PIN. Returning true consumes the action.
        otpView.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE && otpView.getText() != null && otpView.getText().length() >= 4) {
                String enteredPin = otpView.getText().toString();

                if (!pin.isEmpty()) {
                    if (pin.equals(enteredPin)) {
                        PinDialogHelper2.this.dialog.dismiss();

                        savePin(pin);

                    } else {
                        TextView warningMessage = sheet.findViewById(R.id.cmn_file);
                        otpView.setTextColor(activity.getResources().getColor(android.R.color.holo_red_dark));
                        otpView.setItemBackground(ContextCompat.getDrawable(activity, R.drawable.t_ra_inline_error));

                        new Handler().postDelayed(() -> {
                            otpView.setText("");
                            otpView.setTextColor(activity.getResources().getColor(R.color.on_dark_main));
                            otpView.setItemBackground(ContextCompat.getDrawable(activity, R.drawable.t_ra_inline_normal));

                        }, 500);

                        warningMessage.setText(R.string.warn_pin_confirm);
                        warningMessage.setVisibility(View.VISIBLE);
                        warningMessage.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_in_left_anim));

                        new Handler().postDelayed(() -> {
                            warningMessage.clearAnimation();
                            warningMessage.setVisibility(View.GONE);

                        }, 1500);
                    }

                } else {
                    PinDialogHelper2.this.dialog.dismiss();

                    PinDialogHelper2.this.showPinDialog(enteredPin);
                }

                return true;
            }

            return false;
        });

        MaterialButton button = sheet.findViewById(R.id.btn_send);
        button.setOnClickListener(view -> {
            // The button label doubles as the masking state. When it reads pwd_view_01, a tap
            // removes masking and switches the label, and otherwise the tap masks with a filled
            // circle.
            if (button.getText().toString().equalsIgnoreCase(activity.getString(R.string.pwd_view_01))) {
                otpView.setMaskingChar(null);
                button.setText(R.string.pwd_view_02);

            } else {
                otpView.setMaskingChar("\u25CF");
                button.setText(R.string.pwd_view_01);
            }
        });

        TextView btnDismiss = sheet.findViewById(R.id.btn_apps_2);
        btnDismiss.setAllCaps(false);
        btnDismiss.setVisibility(View.VISIBLE);
        btnDismiss.setCompoundDrawables(null, null, null, null);

        if (!pin.isEmpty()) {
            TextView bkp = sheet.findViewById(R.id.tv_header);
            bkp.setText("Konfirmasi PIN");

            // In the confirm step the masking toggle is clicked once, so masking starts flipped
            // from the layout's initial state. The secondary button becomes an edit button that
            // restarts from the create step.
            button.performClick();
            btnDismiss.setText(R.string.cmn_edit);
            btnDismiss.setOnClickListener(view -> {
                PinDialogHelper2.this.dialog.dismiss();

                PinDialogHelper2.this.showPinDialog("");
            });

        } else {
            TextView bkp = sheet.findViewById(R.id.tv_header);
            bkp.setText("Buat PIN");

            // The create step has no secondary button.
            btnDismiss.setVisibility(View.GONE);
        }

        this.dialog.setContentView(sheet);

        // Once the sheet is shown, its peek height is set to the sheet view's height, dimming
        // behind it is removed, and the keyboard is forced visible with the window resized around
        // it.
        this.dialog.setOnShowListener(dialog -> {
            BottomSheetDialog btm = (BottomSheetDialog) dialog;
            FrameLayout bottomSheet = btm.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setPeekHeight(sheet.getHeight());
            }

            if (btm.getWindow() != null) {
                btm.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                btm.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        });

        this.dialog.show();
    }

    /**
     * Posts the PIN as a settings request with key create_pin behind a non-cancelable loading
     * dialog. The PIN sheet has already been dismissed by the caller at this point.
     */
    private void savePin(String pin) {
        LoadingDialog LD = new LoadingDialog.LoadingDialogBuilder(this.activity)
                .setMessage(this.activity.getString(R.string.msg_please_wait))
                .setCancelable(false)
                .build();

        LD.show();

        Map<String, String> body = api.buildRequestParams();
        body.put("requests[settings][action]", "set");
        body.put("requests[settings][key]", "create_pin");
        // The value is Base64 of a colon plus the PIN, taken in the platform default charset.
        // DEFAULT flags also append a newline, so 1234 becomes OjEyMzQ= followed by a line break.
        body.put("requests[settings][value]", Base64.encodeToString((":" + pin).getBytes(), Base64.DEFAULT));

        new HttpRequester(this.activity)
                .request(this.api.buildApiUrl("get"), body, this.callback != null ? this.callback : new ResponseCallback() {
                    @Override
                    public void onSuccess(String r) {
                        LD.dismiss();

                        try {
                            JSONObject json = new JSONObject(r);

                            // Only success together with settings.success true leads to
                            // StartupActivity and finishes this activity. If settings.success is
                            // false, its message is shown when present, and success without a
                            // settings object only hides the loader.
                            if (json.getBoolean("success")) {
                                if (json.has("settings")) {
                                    if (json.getJSONObject("settings").getBoolean("success")) {
                                        if (json.getJSONObject("settings").has("message") && !json.getJSONObject("settings").getString("message").isEmpty())
                                            ToastHelper.make(activity, json.getJSONObject("settings").getString("message"), 0, ToastHelper.SUCCESS).show();

                                        PinDialogHelper2.this.dialog.dismiss();

                                        Intent i = new Intent(activity, StartupActivity.class);

                                        activity.startActivity(i);
                                        activity.finish();

                                    } else if (json.getJSONObject("settings").has("message") && !json.getJSONObject("settings").getString("message").isEmpty())
                                        ToastHelper.make(activity, json.getJSONObject("settings").getString("message"), 0, ToastHelper.ERROR).show();
                                }

                            }  else ToastHelper.make(activity, json.getString("message"), 0, ToastHelper.ERROR).show();

                        } catch (JSONException e) {
                            // A body that is not JSON, or a missing key such as message when
                            // success is false, lands here and shows the exception text.
                            ToastHelper.make(activity, e.getMessage(), 0, ToastHelper.ERROR).show();
                        }
                    }

                    @Override
                    public void onError(String e) {
                        // A request error only hides the loader and shows the error, and the PIN
                        // sheet is not reopened.
                        LD.dismiss();

                        ToastHelper.make(activity, e, 0, ToastHelper.ERROR).show();
                    }
                });
    }

    /**
     * Public entry point that always starts from the create step with no pin.
     */
    public void show3() {
        showPinDialog("");
    }
}
