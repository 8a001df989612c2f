package com.w38s;

import android.content.Intent;
import android.os.Bundle;

/**
 * Target of the in-app link /in-app/convert-pulsa: opens the server's convert-pulsa page in the
 * app's web view with auto-login, as AppManager opens its other web pages, and closes.
 */
public class ConvertPulsaActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, WebViewActivity.class)
                .putExtra("url", prefs.toAbsoluteUrl("/convert-pulsa"))
                .putExtra("autologin", true));
        // Finishes at once, so Back from the web view does not return to this empty screen.
        finish();
    }
}
