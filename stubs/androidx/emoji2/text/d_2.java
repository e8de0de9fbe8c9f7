/*
 * Stand-in for Capacitor's Logger: c debug, d warning, e error, under the tag "Capacitor".
 */
package androidx.emoji2.text;

import android.util.Log;

public final class d_2 {
    private static final String TAG = "Capacitor";

    private d_2() {}

    public static void c(String message) {
        Log.d(TAG, message);
    }

    public static void d(String message) {
        Log.w(TAG, message);
    }

    public static void e(String message, Throwable error) {
        Log.e(TAG, message, error);
    }
}
