/*
 * Fetches terms-of-service HTML from the API and shows it in a WebView, or hands the absolute
 * "tos" URL to prefs.handleUrl and closes when the content is empty, the string "null", or the
 * request fails. The loading layout stays up until the page finishes, then slides down and is
 * hidden while the WebView is revealed. Links inside the page go to prefs.handleUrl instead of
 * loading in the WebView. Pull to refresh restarts the activity.
 */
package com.w38s;

import app.dialog.ErrorDialogs;

import android.animation.Animator;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.navigation.WebBridge;
import app.navigation.HttpRequester;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class TosActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before the content arrives, then passed to prefs.loadHtml when the HTML is
        // loaded.
        webBridge = new WebBridge(this);
        setContentView(2131493220);

        var toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar arrow simply finishes the screen.
        toolbar.setNavigationOnClickListener(item -> finish());

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        SwipeRefreshLayout refreshLayout = findViewById(R.id.refresh_layout);
        // Restarting with the same intent repeats the whole fetch rather than reloading the
        // WebView.
        refreshLayout.setOnRefreshListener(() -> {
            startActivity(getIntent());
            finish();
        });

        final RelativeLayout loadingLayout = findViewById(R.id.progress_layout);

        final WebView webView = findViewById(R.id.web_view);

        var request = prefs.buildRequestParams();
        // The single request key "tos" matches the "tos" object read back from the response.
        request.put("requests[0]", "tos");
        HttpRequester requestClient = new HttpRequester(this);
        String url = prefs.buildApiUrl("get");
        requestClient.request(url, request, new HttpRequester.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getBoolean("success")) {
                        String content = jsonObject.getJSONObject("tos").getString("content");
                        // org.json returns the text "null" from getString for a JSON null, so that
                        // case is treated like empty content.
                        if (content.isEmpty() || content.equals("null")) {
                            // With no content, the terms page is handed to prefs.handleUrl as an
                            // absolute URL and this screen closes.
                            prefs.handleUrl(prefs.toAbsoluteUrl("tos"));
                            finish();
                        } else {
                            // The client is set before prefs.loadHtml, so the finish and error
                            // callbacks apply to this load.
                            webView.setWebViewClient(new WebViewClient() {
                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    // The loader slides down by its own height over 600 ms; only
                                    // once the animation ends is the WebView made visible and the
                                    // loader removed.
                                    loadingLayout.animate().translationY(loadingLayout.getHeight())
                                            .alpha(1.0f).setDuration(600)
                                            .setListener(new Animator.AnimatorListener() {
                                                @Override
                                                public void onAnimationStart(Animator animation) {
                                                }

                                                @Override
                                                public void onAnimationEnd(Animator animation) {
                                                    webView.setVisibility(View.VISIBLE);
                                                    loadingLayout.setVisibility(View.GONE);
                                                }

                                                @Override
                                                public void onAnimationCancel(Animator animation) {
                                                }

                                                @Override
                                                public void onAnimationRepeat(Animator animation) {
                                                }
                                            });
                                }

                                @Override
                                public void onReceivedError(WebView view, android.webkit.WebResourceRequest request, android.webkit.WebResourceError error) {
                                    // Both load error and HTTP error of the page itself hide the
                                    // loader and show the same error message. The WebView itself
                                    // stays hidden.
                                    if (request.isForMainFrame()) {
                                        loadingLayout.setVisibility(View.GONE);
                                        ErrorDialogs.showErrorDialog(context, getString(2131886295), false);
                                    }
                                }

                                @Override
                                public void onReceivedHttpError(WebView view, android.webkit.WebResourceRequest request, android.webkit.WebResourceResponse errorResponse) {
                                    if (request.isForMainFrame()) {
                                        loadingLayout.setVisibility(View.GONE);
                                        ErrorDialogs.showErrorDialog(context, getString(2131886295), false);
                                    }
                                }

                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    // Returning true stops the WebView from navigating, so every
                                    // link in the page goes through prefs.handleUrl.
                                    prefs.handleUrl(url);
                                    return true;
                                }
                            });
                            // A fixed user agent string is set before the HTML is loaded.
                            webView.getSettings().setUserAgentString("WebView");
                            prefs.loadHtml(TosActivity.this, webView, content, webBridge);
                        }
                    } else {
                        // A false success flag hides the loader and shows the server message,
                        // passing true as the last argument, unlike the other error dialogs here.
                        loadingLayout.setVisibility(View.GONE);
                        ErrorDialogs.showErrorDialog(context, jsonObject.getString("message"), true);
                    }
                } catch (JSONException e) {
                    String message = e.getMessage();
                    Objects.requireNonNull(message);
                    ErrorDialogs.showErrorDialog(context, message, false);
                }
            }

            @Override
            public void onError(String error) {
                // A request error uses the same fallback as empty content: open the terms URL and
                // close.
                prefs.handleUrl(prefs.toAbsoluteUrl("tos"));
                finish();
            }
        });
    }
}
