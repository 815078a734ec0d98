// Stand-in for Google Play services' task library: one listener waiting on a task, with the executor it runs on.
package c.c.a.b.j;

import java.util.concurrent.Executor;

public final class r<T> {
    private final Executor executor;
    private c_2<T> listener;

    public r(Executor executor, c_2<T> listener) {
        this.executor = executor;
        this.listener = listener;
    }

    void deliver(g<T> task) {
        executor.execute(() -> {
            c_2<T> current;
            synchronized (this) {
                current = listener;
                listener = null;
            }
            if (current != null) {
                current.a(task);
            }
        });
    }

    /** After this the listener is no longer called. */
    synchronized void cancel() {
        listener = null;
    }
}
