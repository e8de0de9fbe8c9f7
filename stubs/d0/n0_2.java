/*
 * Stand-in for AndroidX ViewCompat's static state; the activity reads it once, which loads the
 * class.
 */
package d0;

import android.view.View;

import java.util.WeakHashMap;

public final class n0_2 {
    public static final WeakHashMap<View, Object> a = new WeakHashMap<>();

    private n0_2() {}
}
