/*
 * Shows terms of service in a web view inside a non-cancelable bottom sheet, closed only by agree
 * or decline, which each report to the Listener. The agree button stays disabled until the web
 * view finishes a page load. In view-only mode the decline row is hidden and the sheet loads the
 * tos URL itself. Otherwise nothing is loaded here, and a page must be loaded into the web view,
 * which callers reach through getContentView.
 */
package app.dialog;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import app.config.AppManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import com.w38s.R;

public class TermsDialog extends BottomSheetDialog {
    View contentView;
    Activity activity;
    boolean viewOnly;
    Listener listener;
    WebView webView;

    public TermsDialog(Activity activity, boolean viewOnly) {
        super(activity);
        this.activity = activity;
        this.viewOnly = viewOnly;
        setupViews();
    }

    private void setupViews() {
        contentView = View.inflate(activity, R.layout.dialog_terms, null);
        contentView.findViewById(R.id.btn_agree).setEnabled(false);
        webView = contentView.findViewById(R.id.web_view);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                contentView.findViewById(R.id.btn_agree).setEnabled(true);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the web view from following links that reach this callback,
                // keeping the terms page in place.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // On a main-frame load error the web view is hidden; onPageFinished may still enable agree.
                if (request.isForMainFrame()) {
                    webView.setVisibility(View.GONE);
                }
            }
        });
        // Applies AppManager's shared web view settings before any page is loaded.
        AppManager.getInstance(activity).configureWebView(activity, webView, null);
        if (viewOnly) {
            contentView.findViewById(R.id.decline_container).setVisibility(View.GONE);
            webView.setPadding(0, 0, 0, 0);
            webView.loadUrl(AppManager.getInstance(activity).toAbsoluteUrl("tos"));
        }

        super.setContentView(contentView);
        // Back presses and outside taps do nothing, so agree or decline is the only way out.
        super.setCancelable(false);
        super.setOnShowListener(dialog -> {
            // Buttons are wired on show, and both call listener directly, so setListener must be
            // called before the user can tap them.
            contentView.findViewById(R.id.btn_decline).setOnClickListener(view -> {
                dialog.dismiss();
                listener.onDecline();
            });
            contentView.findViewById(R.id.btn_agree).setOnClickListener(view -> {
                dialog.dismiss();
                listener.onAccept();
            });

            BottomSheetDialog sheet = (BottomSheetDialog)dialog;
            if (sheet.getWindow() != null) {
                // Clearing FLAG_DIM_BEHIND leaves the screen behind the sheet undimmed.
                sheet.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }

            FrameLayout frameLayout = sheet.findViewById(R.id.design_bottom_sheet);
            if (frameLayout != null) {
                // Content height is known only after layout, so the peek height is set here to
                // open the sheet at its full content height.
                BottomSheetBehavior.from(frameLayout).setPeekHeight(contentView.getHeight());
            }
        });
    }

    public View getContentView() {
        return contentView;
    }

    public TermsDialog setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public interface Listener {
        void onAccept();
        void onDecline();
    }
}
