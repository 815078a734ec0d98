// Stand-in for Firebase Auth's backend api: runs phone-verification calls, issues codes and checks them at sign-in.
package c.c.b.k.f0.a;

import c.c.a.b.j.c0;
import c.c.a.b.j.g;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class h {
    private final SecureRandom random = new SecureRandom();
    /** Verification id to {phone, code}. */
    private final Map<String, String[]> issued = new HashMap<>();

    /** A task for the call to complete. */
    public c0<Void> b(w0 call) {
        return new c0<>();
    }

    /** Runs the call, completing its task. */
    public g<Void> a(c0<Void> task, w0 call) {
        call.run(this, task);
        return task;
    }

    /** A fresh 6-digit code for the phone under a new verification id: {id, code}. */
    synchronized String[] issue(String phone) {
        String id = UUID.randomUUID().toString();
        String code = String.format("%06d", random.nextInt(1000000));
        issued.put(id, new String[]{phone, code});
        return new String[]{id, code};
    }

    /** The phone the code was issued to under the id, or null when it was not. */
    public synchronized String phoneFor(String verificationId, String code) {
        String[] entry = issued.get(verificationId);
        return entry != null && entry[1].equals(code) ? entry[0] : null;
    }
}
