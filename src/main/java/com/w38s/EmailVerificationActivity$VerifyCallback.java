/*
 * Handles the server reply to an email verification code for EmailVerificationActivity, changing
 * that activity's loading dialog, code input and message view through the owner reference. A
 * successful reply shows the server message and goes back. A rejected code briefly colours the
 * input red, clears it and shows the server message for a moment, while parse and transport errors
 * open an error dialog.
 */
package com.w38s;

import androidx.core.content.ContextCompat;

import app.dialog.ErrorDialogs;
import app.navigation.HttpRequester;
import app.navigation.ToastHelper;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

class VerifyCallback implements HttpRequester.ResponseCallback {
    final EmailVerificationActivity owner;
    VerifyCallback(EmailVerificationActivity activity) { owner = activity; }

    @Override
    public void onSuccess(String jsonStr) {
        // The loading dialog is dismissed before any outcome is shown, on both the success and the
        // error path.
        owner.loadingDialog.dismiss();
        try {
            JSONObject json = new JSONObject(jsonStr);
            if (json.getBoolean("success")) {
                ToastHelper.make(owner.context, json.getString("message"), Toast.LENGTH_LONG, ToastHelper.SUCCESS).show();
                owner.getOnBackPressedDispatcher().onBackPressed();
            } else {
                // Flash the code input red, then clear it and restore its style.
                owner.otpView.setTextColor(owner.getResources().getColor(android.R.color.holo_red_dark));
                owner.otpView.setItemBackground(ContextCompat.getDrawable(owner.context, R.drawable.otp_bg_alt));
                // Handler() with no arguments uses the current thread's looper, so this callback
                // must run on a thread that has one; after 500 ms the code is cleared and the
                // normal colour and background return.
                new Handler().postDelayed(() -> {
                    owner.otpView.setText("");
                    owner.otpView.setTextColor(owner.getResources().getColor(R.color.text_3));
                    owner.otpView.setItemBackground(ContextCompat.getDrawable(owner.context, R.drawable.otp_bg));
                }, 500);
                owner.messageView.setText(json.getString("message"));
                owner.messageView.setVisibility(View.VISIBLE);
                Animation anim = AnimationUtils.loadAnimation(owner.context, R.anim.fade_in_out);
                owner.messageView.startAnimation(anim);
                // The message stays visible for 1.5 seconds, then its animation is cleared and the
                // view is hidden.
                new Handler().postDelayed(() -> {
                    owner.messageView.clearAnimation();
                    owner.messageView.setVisibility(View.GONE);
                }, 1_500L);
            }
        } catch (JSONException e) {
            ErrorDialogs.showErrorDialog(
                owner.context,
                Objects.requireNonNull(e.getMessage()),
                false
            );
        }
    }

    @Override
    public void onError(String errorMessage) {
        owner.loadingDialog.dismiss();
        ErrorDialogs.showErrorDialog(owner.context, errorMessage, false);
    }
}
