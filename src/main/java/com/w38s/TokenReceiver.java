/*
 * Turns a broadcast token into the next verification step on whichever screen built this receiver.
 * For the login screen, the decoded code becomes the pending password and the login button is
 * clicked. For the registration screen, the decoded text is split and passed with the typed phone
 * number to verifyPreRegister.
 */
package com.w38s;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Base64;

/**
 * Receives a one-time code, Base64-encoded, by broadcast. The code is used only while the
 * support-center dialog is showing; otherwise the broadcast is ignored. Built for the
 * registration screen, it passes the code to that screen's pre-registration check instead.
 */
class TokenReceiver extends BroadcastReceiver {
    final LoginActivity activity;
    final RegisterActivity registerActivity;

    TokenReceiver(LoginActivity activity) {
        this.activity = activity;
        this.registerActivity = null;
    }

    TokenReceiver(final RegisterActivity context) {
        this.activity = null;
        this.registerActivity = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (registerActivity != null) {
            onRegisterToken(intent);
            return;
        }
        String token = intent.getStringExtra("token");
        if (token != null) {
            Dialog dialog = activity.supportCenterDialog;
            if (dialog != null && dialog.isShowing()) {
                activity.supportCenterDialog.dismiss();
                activity.runOnUiThread(() -> {
                    // Decoded with Base64 default flags, then parked in pendingOtp; the button
                    // click 200 ms later makes attemptLogin send it as the password.
                    activity.pendingOtp = new String(Base64.decode(token.getBytes(), 0));
                    new Handler().postDelayed(() -> activity.findViewById(2131296409).performClick(), 200);
                });
            }
        }
    }

    void onRegisterToken(Intent intent) {
        final RegisterActivity activity = registerActivity;
        final String token = intent.getStringExtra("token");
        if (token != null) {
            if (activity.waitDialog != null && activity.waitDialog.isShowing()) {
                activity.waitDialog.dismiss();
                String decoded = new String(Base64.decode(token.getBytes(), Base64.DEFAULT));
                // The decoded text must split on colons into exactly two parts, which are passed
                // second-first. Example: a:b passes b then a, while a:b:c gives three parts and is
                // ignored.
                String[] arr = decoded.split(":");
                if (arr.length == 2 && activity.phoneInput != null && activity.phoneInput.getText() != null) {
                    activity.runOnUiThread(() -> activity.verifyPreRegister("whatsapp", activity.phoneInput.getText().toString(), arr[1], arr[0]));
                }
            }
        }
    }
}
