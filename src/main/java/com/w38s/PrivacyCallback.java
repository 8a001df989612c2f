/*
 * Listener for the dialog opened for /privacy-policy links: accepting does nothing, and declining
 * runs the activity's back handling to leave the page.
 */
package com.w38s;

import app.dialog.WebViewDialog;

class PrivacyCallback implements WebViewDialog.WebDialogListener {
    final WebViewActivity activity;

    PrivacyCallback(WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAccept() {
    }

    @Override
    public void onDecline() {
        activity.getOnBackPressedDispatcher().onBackPressed();
    }
}
