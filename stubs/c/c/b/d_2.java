// Stand-in for Firebase's app object: the one default app the services here belong to.
package c.c.b;

public final class d_2 {
    private static final d_2 DEFAULT = new d_2();

    /** The default app. */
    public static d_2 e() {
        return DEFAULT;
    }
}
