/*
 * Shows a non-cancelable bottom sheet with a web page plus accept and decline buttons, and reports
 * the choice through a WebDialogListener. Accept stays disabled until a page finishes loading. In
 * privacy mode the sheet hides one view, removes the page padding, and loads the site's
 * privacy-policy page; otherwise no URL is loaded here. The button handlers are attached when the
 * sheet is shown and call the listener directly, so setListener must be called before a button is
 * clicked.
 */
package app.dialog;

import android.app.Activity;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.config.AppManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public class WebViewDialog extends BottomSheetDialog{
    Activity activity;
    View view;
    boolean privacyMode;
    WebView webView;
    WebDialogListener listener;
    public WebViewDialog(Activity activity,boolean mode) {
        super(activity);
        this.activity=activity;
        this.privacyMode=mode;
        this.initView();
    }

    private void initView() {
        view = View.inflate(activity,2131493221,null);
        ((TextView)view.findViewById(2131297170)).setText(2131886609);
        view.findViewById(2131296343).setEnabled(false);
        webView = view.findViewById(2131297280);
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                // Any finished page load enables accept; in privacy mode that is the policy page.
                WebViewDialog.this.view.findViewById(2131296343).setEnabled(true);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // A main-frame load error only hides the page; accept may then stay disabled.
                if (request.isForMainFrame()) {
                    webView.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });
        AppManager.getInstance(activity).configureWebView(activity,webView, null);
        if(privacyMode){
            view.findViewById(2131296959).setVisibility(View.GONE);
            webView.setPadding(0,0,0,0);
            webView.loadUrl(AppManager.getInstance(activity).toAbsoluteUrl("privacy-policy"));
        }
        setContentView(view);
        // Non-cancelable, so the sheet closes only through accept or decline.
        setCancelable(false);
        setOnShowListener((dialogInterface -> {
            // Each handler dismisses the sheet first and then notifies the listener.
            view.findViewById(2131296544).setOnClickListener(view -> {
                dismiss();
                listener.onDecline();
            });
            view.findViewById(2131296343).setOnClickListener(view -> {
                dismiss();
                listener.onAccept();
            });
            BottomSheetDialog shownSheet = (BottomSheetDialog)dialogInterface;
            if (shownSheet.getWindow() != null) {
                shownSheet.getWindow().clearFlags(2);
            }

            FrameLayout bottomSheet = shownSheet.findViewById(2131296529);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
            }
        }));
    }

    /**
     * Returns this so the call can be chained with show.
     */
    public WebViewDialog setListener(WebDialogListener listener) {
        this.listener = listener;
        return this;
    }


    public interface WebDialogListener {
        void onAccept();

        void onDecline();
    }
}
