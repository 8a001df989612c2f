/*
 * Listener for the terms dialog opened for /tos links: accepting does nothing, and declining runs
 * the activity's back handling.
 */
package com.w38s;

import app.dialog.TermsDialog;

class TosCallback implements TermsDialog.Listener {
    final WebViewActivity activity;

    TosCallback(WebViewActivity activity) {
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
