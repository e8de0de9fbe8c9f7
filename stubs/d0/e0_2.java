/*
 * Stand-in for AndroidX ViewCompat.requestApplyInsets.
 */
package d0;

import android.view.View;

public final class e0_2 {
    private e0_2() {}

    public static void c(View view) {
        view.requestApplyInsets();
    }
}
