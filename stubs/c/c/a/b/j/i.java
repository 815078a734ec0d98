// Stand-in for Google Play services' task library: the executor that runs listeners on the main thread.
package c.c.a.b.j;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class i {
    public static final Executor a = command -> new Handler(Looper.getMainLooper()).post(command);
}
