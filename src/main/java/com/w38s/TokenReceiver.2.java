package com.w38s;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

/**
 * Callback broadcast receiver
 */
class TokenReceiver extends BroadcastReceiver {

    final RegisterActivity activity;

    TokenReceiver(final RegisterActivity context) {
        this.activity = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A token is handled only while waitDialog is showing. Any other broadcast is ignored.
        final String token = intent.getStringExtra("token");
        if (token != null) {
            if (activity.waitDialog != null && activity.waitDialog.isShowing()) {
                activity.waitDialog.dismiss();
                // The decoded token must be exactly "code:token"; other shapes are dropped. The
                // entered phone number is sent with arr[1] as the token and arr[0] as the code.
                String decoded = new String(Base64.decode(token.getBytes(), Base64.DEFAULT));
                String[] arr = decoded.split(":");
                if (arr.length == 2 && activity.phoneInput != null && activity.phoneInput.getText() != null) {
                    activity.runOnUiThread(() -> activity.verifyPreRegister("whatsapp", activity.phoneInput.getText().toString(), arr[1], arr[0]));
                }
            }
        }
    }
}
