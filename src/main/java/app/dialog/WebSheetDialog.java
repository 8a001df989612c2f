/*
 * A bottom-sheet dialog that shows web content in one of two ways. showUrl loads a page through
 * AppManager's auto-login URL and lets PageClient reveal it, size the sheet, and close it on
 * errors or foreign links. showHtml shows a titled page with a Done button, loads it at once and
 * keeps all navigation inside the view. Each method inflates its own layout, sets it as content
 * and shows the dialog, so a call replaces whatever content the dialog had.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.config.AppManager;
import app.navigation.WebBridge;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.w38s.R;

public class WebSheetDialog extends BottomSheetDialog {
    /**
     * PageClient reads activity for its slide-up animation, and options goes to
     * AppManager.configureWebView for every WebView shown here.
     */
    Activity activity;
    WebBridge options;

    public WebSheetDialog(Activity activity, WebBridge options){
        super(activity);
        this.activity = activity;
        this.options = options;
    }

    public void showUrl(String integratedUrl){
        final AppManager manager = AppManager.getInstance(activity);
        final View sheet = View.inflate(activity, R.layout.app_sheet_web, null);

        ProgressBar barMain = sheet.findViewById(R.id.web_progress_main);
        WebView webView = sheet.findViewById(R.id.iframe_popup);

        super.setContentView(sheet);
        // The client, configuration and load all run in the show listener, so loading starts only
        // once the sheet is shown and its container has been looked up. A null container makes
        // PageClient skip its resizing.
        super.setOnShowListener(dialog -> {
            if (getWindow() != null){
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }

            FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);

            if (bottomSheet != null) {
                // Sets the collapsed height to the height the inflated view has at the moment the
                // dialog shows.
                BottomSheetBehavior.from(bottomSheet)
                        .setPeekHeight(sheet.getHeight());
            }

            webView.setWebViewClient(new PageClient(WebSheetDialog.this, manager, integratedUrl, webView, bottomSheet, sheet, barMain));

            manager.configureWebView(activity, webView, options);

            webView.loadUrl(manager.buildAutologinUrl(integratedUrl));
        });

        super.show();
    }

    /**
     * Unlike showUrl, this loads the page before the dialog is shown, ignores load errors, and
     * keeps every link inside the view. The url is loaded as given, without the auto-login
     * wrapper.
     */
    public void showHtml(String title, String url){
        @SuppressLint("InflateParams") final View sheet = View.inflate(getContext(), R.layout.app_dialog_loading, null);

        sheet.findViewById(R.id.dl_loading_progress).setVisibility(View.GONE);
        sheet.findViewById(R.id.dl_loading_body).setVisibility(View.GONE);

        ((TextView) sheet.findViewById(R.id.tv_header)).setText(title);

        WebView webView = sheet.findViewById(R.id.iframe_popup);

        sheet.findViewById(R.id.dl_loading_progress_main).setVisibility(View.GONE);

        MaterialButton button = sheet.findViewById(R.id.btn_open);
        button.setText(R.string.cmn_done);
        button.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Done closes the dialog through the parent dismiss.
        button.setOnClickListener(view2 -> WebSheetDialog.super.dismiss());

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The progress bar hides after each finished load, including later navigation
                // inside the view.
                sheet.findViewById(R.id.web_progress_bar).setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {}

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });

        webView.setWebChromeClient(new WebChromeClient());
        AppManager.getInstance(activity).configureWebView(activity, webView, options);

        webView.loadUrl(url);

        super.setContentView(sheet);
        super.setOnShowListener(dialog -> {
            if (getWindow() != null){
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }

            FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);

            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet)
                        .setPeekHeight(sheet.getHeight());
            }
        });

        super.show();
    }
}
