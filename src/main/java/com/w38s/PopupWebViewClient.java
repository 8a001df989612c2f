/*
 * Keeps a popup web dialog on its starting page. The web view is shown once a page finishes and
 * the dialog is dismissed on a main-frame load or HTTP error. HTTP auth is answered by the app
 * manager using the original URL. Any navigation to another address closes the dialog and is
 * handed to handleUrl.
 */
package com.w38s;

import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

class PopupWebViewClient extends WebViewClient {
    final HomeActivity activity;
    final AlertDialog dialog;
    final ProgressBar progressBar;
    final WebView webView;
    final String url;

    PopupWebViewClient(HomeActivity activity, AlertDialog dialog, ProgressBar progressBar, WebView webView, String url) {

        this.activity = activity;
        this.dialog = dialog;

        this.progressBar = progressBar;

        this.webView = webView;
        this.url = url;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        progressBar.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        activity.appManager.answerHttpAuth(handler, this.url, host);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        if (request.isForMainFrame()) {
            dialog.dismiss();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        String homeUrl = activity.appManager.ensureAbsoluteUrl(this.url).toLowerCase();
        if (!homeUrl.endsWith("/")) {
            homeUrl = homeUrl + "/";
        }

        if (!url.endsWith("/")) {
            url = url + "/";
        }

        if (url.toLowerCase().equals(homeUrl)) {
            return false;
        }

        dialog.dismiss();
        activity.appManager.handleUrl(url);
        return true;
    }
}
