/*
 * Four public integer constants, each set once in the static initializer and unchanged afterwards.
 */
package androidx.transition;

public abstract class h_2 {
    public static final int a;
    public static final int b;
    public static final int c;
    public static final int d;

    static {
        a = 2131296681;
        b = 2131296792;
        c = 2131296793;
        d = 2131296796;
    }
}
