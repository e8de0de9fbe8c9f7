/*
 * Stand-in for Capacitor's WebViewListener: told by the bridge when a page has loaded.
 */
package com.getcapacitor;

import android.webkit.WebView;

public interface WebViewListener {
    void onPageLoaded(WebView webView);
}
