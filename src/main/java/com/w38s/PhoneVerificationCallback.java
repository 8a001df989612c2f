/*
 * Handles the response to a phone verification request for PhoneVerificationActivity, reading and
 * changing that activity's progressDialog, inputView, messageText and context directly. Both paths
 * dismiss the progress dialog first. An accepted code toasts the server message and navigates
 * back. A rejected code turns the entry red for 500 ms, then clears it, and shows the server
 * message with an animation for 1500 ms; a response that can't be parsed shows an error dialog.
 */
package com.w38s;

import androidx.core.content.ContextCompat;

import app.dialog.ErrorDialogs;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import app.navigation.HttpRequester;
import app.navigation.ToastHelper;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

class PhoneVerificationCallback implements HttpRequester.ResponseCallback {
    /**
     * The activity must have created progressDialog before any response arrives, because both
     * callbacks dismiss it at once.
     */
    final PhoneVerificationActivity activity;

    PhoneVerificationCallback(PhoneVerificationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(String body) {
        activity.progressDialog.dismiss();

        try {
            JSONObject jsonObject = new JSONObject(body);

            if (jsonObject.getBoolean("success")) {
                ToastHelper.make(
                    activity.context,
                    jsonObject.getString("message"),
                    Toast.LENGTH_LONG,
                    ToastHelper.SUCCESS
                ).show();
                activity.getOnBackPressedDispatcher().onBackPressed();
            } else {
                // Error colour and error background mark the wrong code until the delayed reset
                // below.
                activity.inputView.setTextColor(activity.getResources().getColor(android.R.color.holo_red_dark));
                activity.inputView.setItemBackground(ContextCompat.getDrawable(
                    activity.context,
                    R.drawable.otp_item_error_bg
                ));

                // After 500 ms the entry is cleared and its normal colour and background restored,
                // ready for a new attempt.
                new Handler().postDelayed(
                    () -> {
                        activity.inputView.setText("");

                        activity.inputView.setTextColor(activity.getResources().getColor(R.color.primaryColor));
                        activity.inputView.setItemBackground(ContextCompat.getDrawable(
                            activity.context,
                            R.drawable.otp_item_bg
                        ));
                    },
                    500
                );

                // The server's rejection message is shown in place, not as a toast, and hidden
                // again after 1500 ms.
                activity.messageText.setText(jsonObject.getString("message"));
                activity.messageText.setVisibility(View.VISIBLE);
                Animation toastFadeInOut = AnimationUtils.loadAnimation(activity.context, R.anim.popup_show_hide);

                activity.messageText.startAnimation(toastFadeInOut);

                new Handler().postDelayed(
                    () -> {
                        activity.messageText.clearAnimation();
                        activity.messageText.setVisibility(View.GONE);
                    },
                    1500
                );
            }
        } catch (JSONException e) {
            ErrorDialogs.showErrorDialog(activity.context, Objects.requireNonNull(e.getMessage()), false);
        }
    }

    @Override
    public void onError(String error) {
        activity.progressDialog.dismiss();

        ErrorDialogs.showErrorDialog(activity.context, error, false);
    }
}
