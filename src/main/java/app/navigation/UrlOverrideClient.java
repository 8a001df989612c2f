/*
 * Stops the WebView from loading any link itself by reporting every URL load as already handled.
 */
package app.navigation;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class UrlOverrideClient extends WebViewClient {
    final WebBridge bridge;

    UrlOverrideClient(WebBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return true;
    }
}
