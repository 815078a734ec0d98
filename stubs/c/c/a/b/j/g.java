// Stand-in for Google Play services' task library: a task that completes with a result or an exception.
package c.c.a.b.j;

import java.util.concurrent.Executor;

public abstract class g<T> {
    /** True once the task completed with a result. */
    public abstract boolean d();

    /** The result (null until then or on failure). */
    public abstract T b();

    /** The failure, or null. */
    public abstract Exception a();

    /** Calls the listener on the executor once the task is done, also when it already is. */
    public abstract g<T> a(Executor executor, c_2<T> listener);
}
