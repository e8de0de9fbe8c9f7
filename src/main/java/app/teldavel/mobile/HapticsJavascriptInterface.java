/*
 * Exposed to page scripts as __teldavelAndroidHaptics. JavaScript calls arrive on a WebView
 * thread, so the feedback is performed on the UI thread, on the decor view.
 */
package app.teldavel.mobile;

import android.view.HapticFeedbackConstants;
import android.webkit.JavascriptInterface;

public final class HapticsJavascriptInterface {
    private final FundActivity activity;

    public HapticsJavascriptInterface(FundActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void impact() {
        activity.runOnUiThread(() ->
            activity.getWindow().getDecorView().performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        );
    }
}
