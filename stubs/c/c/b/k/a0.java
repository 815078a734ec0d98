// Stand-in for Firebase Auth's phone provider: makes credentials and declares the verification callbacks.
package c.c.b.k;

import c.c.b.e_2;

public final class a0 {
    /** The credential for a code typed for the verification id. */
    public static z a(String verificationId, String code) {
        return new z(verificationId, code);
    }

    public abstract static class b_2 {
        /** Verification finished without a typed code. */
        public abstract void a(z credential);

        public abstract void a(e_2 error);

        /** The code was sent; it must be entered for this verification id. */
        public void a(String verificationId, a_2 token) {
        }
    }

    /** Token for sending the code again. */
    public static final class a_2 {
    }
}
