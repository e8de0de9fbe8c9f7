/*
 * Window insets listener on the decor view. It stores the system bar and display cutout insets as
 * the activity's currentInsets, pushes them to the page and hands the insets on unchanged.
 */
package app.teldavel.mobile;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

public final class SafeAreaInsetsListener implements View.OnApplyWindowInsetsListener {
    private final FundActivity activity;

    public SafeAreaInsetsListener(FundActivity activity) {
        this.activity = activity;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            activity.currentInsets = new w.c(bars.left, bars.top, bars.right, bars.bottom);
        } else {
            activity.currentInsets = new w.c(
                insets.getSystemWindowInsetLeft(),
                insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(),
                insets.getSystemWindowInsetBottom()
            );
        }
        activity.updateSafeAreaInsets();
        return insets;
    }
}
