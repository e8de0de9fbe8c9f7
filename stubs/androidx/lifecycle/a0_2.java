/*
 * Stand-in for AndroidX API 29 helpers: no enforced contrast behind the status (o) and navigation
 * (u) bars.
 */
package androidx.lifecycle;

import android.view.Window;

public final class a0_2 {
    private a0_2() {}

    public static void o(Window window) {
        window.setStatusBarContrastEnforced(false);
    }

    public static void u(Window window) {
        window.setNavigationBarContrastEnforced(false);
    }
}
