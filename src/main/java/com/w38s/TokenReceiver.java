package com.w38s;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Base64;

/**
 * Receives a one-time code, Base64-encoded, by broadcast. The code is used only while the
 * support-center dialog is showing; otherwise the broadcast is ignored.
 */
class TokenReceiver extends BroadcastReceiver {
    final LoginActivity activity;

    TokenReceiver(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String token = intent.getStringExtra("token");
        if (token != null) {
            Dialog dialog = activity.supportCenterDialog;
            if (dialog != null && dialog.isShowing()) {
                activity.supportCenterDialog.dismiss();
                activity.runOnUiThread(() -> {
                    // Base64 flag 0 is DEFAULT. The decoded code takes the place of the password,
                    // and the login button is pressed after 200 ms.
                    activity.pendingOtp = new String(Base64.decode(token.getBytes(), 0));
                    new Handler().postDelayed(() -> activity.findViewById(2131296409).performClick(), 200);
                });
            }
        }
    }
}
