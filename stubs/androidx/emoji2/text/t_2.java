/*
 * Stand-in for Capacitor's ServerPath: a folder on disk to serve the app from instead of the
 * assets.
 */
package androidx.emoji2.text;

public final class t_2 {
    public final String a;

    public t_2(String path) {
        this.a = path;
    }
}
