/*
 * Loads every requested URL in the same WebView and returns true, so no link leaves the app's view
 * for another app.
 */
package cn.aldevia.xwebkit;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps every page load inside the XWebKit view.
 */
public class XWebViewClient extends WebViewClient {
    private final XWebKit mView;

    public XWebViewClient(XWebKit view) {
        mView = view;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }
}
