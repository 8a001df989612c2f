/*
 * Drives the WebView that WebSheetDialog.showUrl places in a bottom sheet. Once a page finishes,
 * it reveals the WebView and sizes the sheet to it. An error on the page itself closes the dialog,
 * and HTTP auth requests are answered through AppManager. Navigation stays on the one URL the
 * client was built with, and any other link closes the sheet and is handed to
 * AppManager.handleUrl.
 */
package app.dialog;

import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import app.config.AppManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.w38s.R;

/**
 * Holds the views of one sheet. layout is the sheet container and may be null, in which case
 * onPageFinished only makes the WebView visible.
 */
class PageClient extends WebViewClient {
    final WebSheetDialog dialog;
    final AppManager appManager;
    final String url;
    final WebView webView;
    final FrameLayout layout;
    final View view;
    final ProgressBar bar;

    PageClient(WebSheetDialog dialog, AppManager appManager, String url, WebView webView, FrameLayout layout, View view, ProgressBar bar) {
        this.dialog = dialog;
        this.appManager = appManager;
        this.url = url;
        this.webView = webView;
        this.layout = layout;
        this.view = view;
        this.bar = bar;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        webView.setVisibility(View.VISIBLE);

        if (layout != null) {
            // The WebView can still have zero height when the page finishes, so the listener waits
            // for a layout pass with a real height. It then slides the sheet up, sets the peek
            // height to that height, removes itself and hides the progress bar. Each finished load
            // adds a new listener.
            ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (webView.getHeight() != 0) {
                        PageClient.this.view.startAnimation(
                                AnimationUtils.loadAnimation(dialog.activity, R.anim.slide_up_anim)
                        );

                        BottomSheetBehavior.from(layout).setPeekHeight(webView.getHeight());

                        webView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        PageClient.this.bar.setVisibility(View.GONE);
                    }
                }
            };

            webView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
            // Forces a layout pass so that the listener fires even if nothing else changes.
            webView.requestLayout();
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // A load or HTTP error of the page itself closes the whole sheet; failures of sub-resources
        // do not.
        if (request.isForMainFrame()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // Passes the URL the client was built with, not the page that asked, together with the
        // requesting host.
        appManager.answerHttpAuth(handler, this.url, host);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        if (request.isForMainFrame()) {
            dialog.dismiss();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Both URLs get a trailing slash only for the comparison; any other page closes the sheet.
        String target = PageClient.this.appManager.ensureAbsoluteUrl(PageClient.this.url).toLowerCase();
        if (!target.endsWith("/")) target += "/";
        String current = url;
        if (!url.endsWith("/")) current += "/";

        if (!current.toLowerCase().equals(target)) {
            dialog.dismiss();
            appManager.handleUrl(url);

            return true;
        }

        return false;
    }
}
