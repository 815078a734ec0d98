// Stand-in for Firebase Auth's phone-verification call: issues a code and delivers it as an SMS reaches the user here, in the Android log (tag "PhoneAuthSms", message "<phone>: <code>").
package c.c.b.k.f0.a;

import android.util.Log;

import c.c.a.b.f.e.o1;
import c.c.a.b.j.c0;
import c.c.b.k.a0;

public final class j0 extends w0 {
    private final o1 request;

    public j0(o1 request) {
        this.request = request;
    }

    @Override
    void run(h api, c0<Void> task) {
        String[] sent = api.issue(request.phone);
        Log.i("PhoneAuthSms", request.phone + ": " + sent[1]);
        // Only the code-sent callback runs; automatic verification never happens here.
        executor.execute(() -> callbacks.a(sent[0], new a0.a_2()));
        task.setResult(null);
    }
}
