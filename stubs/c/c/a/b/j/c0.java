// Stand-in for Google Play services' task library: the task itself, its listener queue and the stop callback that drops an activity's listeners when it stops.
package c.c.a.b.j;

import com.google.android.gms.common.api.internal.LifecycleCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public final class c0<T> extends g<T> {
    /** Listeners not yet called. */
    public final Queue<T> b = new Queue<>();
    private boolean done;
    private T result;
    private Exception exception;

    public static final class Queue<T> {
        private final List<r<T>> entries = new ArrayList<>();

        public synchronized void a(r<T> entry) {
            entries.add(entry);
        }

        synchronized List<r<T>> takeAll() {
            List<r<T>> taken = new ArrayList<>(entries);
            entries.clear();
            return taken;
        }
    }

    /** Kept by an activity's callback holder under "TaskOnStopCallback". */
    public static final class a_2 extends LifecycleCallback {
        private final List<r<?>> entries = new ArrayList<>();

        public a_2(c.c.a.b.c.l.l.h holder) {
            holder.put("TaskOnStopCallback", this);
        }

        public synchronized void a(r<?> entry) {
            entries.add(entry);
        }

        @Override
        public synchronized void onStop() {
            for (r<?> entry : entries) {
                entry.cancel();
            }
            entries.clear();
        }
    }

    public void setResult(T value) {
        synchronized (this) {
            if (done) throw new IllegalStateException("Task is already complete");
            result = value;
            done = true;
        }
        f();
    }

    public void setException(Exception failure) {
        synchronized (this) {
            if (done) throw new IllegalStateException("Task is already complete");
            exception = failure;
            done = true;
        }
        f();
    }

    @Override
    public synchronized boolean d() {
        return done && exception == null;
    }

    /**
     * Returns null before completion or after failure in this stub; Play services' getResult
     * throws IllegalStateException when incomplete and RuntimeExecutionException wrapping a
     * failure.
     */
    @Override
    public synchronized T b() {
        return result;
    }

    @Override
    public synchronized Exception a() {
        return exception;
    }

    @Override
    public g<T> a(Executor executor, c_2<T> listener) {
        b.a(new r<>(executor, listener));
        f();
        return this;
    }

    /** Hands the task to each queued listener if it is done. */
    public void f() {
        synchronized (this) {
            if (!done) return;
        }
        for (r<T> entry : b.takeAll()) {
            entry.deliver(this);
        }
    }
}
