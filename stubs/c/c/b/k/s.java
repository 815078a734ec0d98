// Stand-in for Firebase Auth's ID-token result.
package c.c.b.k;

public final class s {
    /** The ID token. */
    public final String a;

    public s(String token) {
        this.a = token;
    }
}
