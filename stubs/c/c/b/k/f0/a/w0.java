// Stand-in for Firebase Auth's api call: the app and callbacks it reports to.
package c.c.b.k.f0.a;

import android.app.Activity;

import c.c.a.b.j.c0;
import c.c.b.d_2;
import c.c.b.k.a0;

import java.util.concurrent.Executor;

public abstract class w0 {
    protected d_2 app;
    protected a0.b_2 callbacks;
    protected Executor executor;

    public void a(d_2 app) {
        this.app = app;
    }

    /**
     * The activity is ignored here; Firebase detaches the callbacks when that activity stops.
     */
    public void a(a0.b_2 callbacks, Activity activity, Executor executor) {
        this.callbacks = callbacks;
        this.executor = executor;
    }

    abstract void run(h api, c0<Void> task);
}
