// Stand-in for Google Play services' error-code helper: tells whether the user can resolve an availability error.
package c.c.a.b.c;

public class h {
    /** Codes 1 (missing), 2 (update required) and 3 (disabled) can be fixed by the user. */
    public static boolean b(int errorCode) {
        return errorCode >= 1 && errorCode <= 3;
    }
}
