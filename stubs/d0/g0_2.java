/*
 * Stand-in for AndroidX ViewCompat.setOnApplyWindowInsetsListener.
 */
package d0;

import android.view.View;

public final class g0_2 {
    private g0_2() {}

    public static void i(View view, View.OnApplyWindowInsetsListener listener) {
        view.setOnApplyWindowInsetsListener(listener);
    }
}
