// Stand-in for Firebase Auth's signed-in user: a user known by its phone number.
package c.c.b.k;

import c.c.b.d_2;

public final class q {
    public final String phoneNumber;
    private final d_2 app;

    public q(String phoneNumber, d_2 app) {
        this.phoneNumber = phoneNumber;
        this.app = app;
    }

    /** The app the user signed in to. */
    public d_2 f() {
        return app;
    }
}
