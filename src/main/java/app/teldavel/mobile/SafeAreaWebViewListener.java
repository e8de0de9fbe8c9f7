/*
 * Bridge WebView listener: a newly loaded page has none of the safe-area CSS properties, so on
 * each page load the cached insets are forgotten and pushed again.
 */
package app.teldavel.mobile;

import android.view.View;
import android.webkit.WebView;

import com.getcapacitor.WebViewListener;

public final class SafeAreaWebViewListener implements WebViewListener {
    private final FundActivity activity;

    public SafeAreaWebViewListener(FundActivity activity, View content) {
        this.activity = activity;
    }

    @Override
    public final void onPageLoaded(WebView webView) {
        activity.lastInsets = null;
        activity.updateSafeAreaInsets();
    }
}
