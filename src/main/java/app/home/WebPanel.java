/*
 * Embeds a web page in the home screen inside a WebView with a progress bar. bind installs a
 * WebViewClient that hides the progress bar when a page finishes. The client hides the whole panel
 * on a main-frame load error or HTTP error, answers HTTP auth through the host settings, and
 * routes navigation away from the panel's URL to the app. bind then configures the WebView and
 * loads the autologin form of the model's URL.
 */
package app.home;

import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import app.ui.adapters.HomeContentBuilder;

import com.w38s.R;

public class WebPanel {

	public final HomeContentBuilder host;
	public final View view;
	public final Source model;

	private final ProgressBar progress;
	private final WebView webView;

	public WebPanel(HomeContentBuilder host, Source model) {
		this.host = host;
		this.model = model;

		view = View.inflate(host.activity, R.layout.home_webpanel_layout, null);
		progress = view.findViewById(R.id.progress_bar);
		webView = view.findViewById(R.id.web_view);
	}

	public WebPanel bind() {
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String uri) {
				progress.setVisibility(View.GONE);
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				// Only main-frame failures hide the panel; failing subresources such as images
				// leave it visible.
				if (request.isForMainFrame())
					WebPanel.this.view.setVisibility(View.GONE);
			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host_, String realm) {
				host.settings.answerHttpAuth(handler, model.url, host_);
			}

			@Override
			public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
				if (request.isForMainFrame())
					WebPanel.this.view.setVisibility(View.GONE);
			}

			// The panel's own URL loads in place; any other link is handed to the app
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Both URLs get a trailing slash and are compared case-insensitively, so "a/b" and
				// "A/B/" count as the same page and load in place. A URL handed to the app keeps
				// the added slash.
				String raw = host.settings.ensureAbsoluteUrl(model.url).toLowerCase();
				String current = url;

				if (!raw.endsWith("/"))
					raw += "/";

				if (!current.endsWith("/"))
					current += "/";

				if (current.toLowerCase().equals(raw))
					return false;

				host.settings.handleUrl(current);

				return true;
			}
		});

		host.settings.configureWebView(host.activity, webView, host.listener);
		webView.loadUrl(host.settings.buildAutologinUrl(model.url));

		return this;
	}

	//
	// Models
	//

	public static class Source {
		public String url;
	}
}
