// Stand-in for Firebase Auth's phone credential: a verification id with the code typed for it.
package c.c.b.k;

public final class z {
    public final String verificationId;
    /** The code. */
    public final String c_4;

    z(String verificationId, String code) {
        this.verificationId = verificationId;
        this.c_4 = code;
    }
}
