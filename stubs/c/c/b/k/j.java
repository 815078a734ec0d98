// Stand-in for Firebase Auth's invalid-credential exception: a wrong verification code.
package c.c.b.k;

import c.c.b.e_2;

public class j extends e_2 {
    public j(String message) {
        super(message);
    }
}
