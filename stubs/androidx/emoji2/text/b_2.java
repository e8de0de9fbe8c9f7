/*
 * Stand-in for an AndroidX API 28 helper: lets the window draw into the display cutout on the
 * short edges.
 */
package androidx.emoji2.text;

import android.view.WindowManager;

public final class b_2 {
    private b_2() {}

    public static void o(WindowManager.LayoutParams params) {
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
