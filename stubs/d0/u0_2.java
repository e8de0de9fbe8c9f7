/*
 * Stand-in for AndroidX WindowCompat: lays the content out behind the system bars, from API 30 (b)
 * and from API 35 (c).
 */
package d0;

import android.view.Window;

public final class u0_2 {
    private u0_2() {}

    public static void b(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    public static void c(Window window) {
        b(window);
    }
}
