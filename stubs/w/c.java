/*
 * Stand-in for AndroidX's Insets: a left, b top, c right, d bottom, in pixels; e is no insets.
 */
package w;

public final class c {
    public static final c e = new c(0, 0, 0, 0);

    public final int a;
    public final int b;
    public final int c;
    public final int d;

    public c(int left, int top, int right, int bottom) {
        this.a = left;
        this.b = top;
        this.c = right;
        this.d = bottom;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof c
            && ((c) other).a == a && ((c) other).b == b && ((c) other).c == c && ((c) other).d == d;
    }

    @Override
    public int hashCode() {
        return 31 * (31 * (31 * a + b) + c) + d;
    }
}
