// Stand-in for Google Play services' per-activity holder of lifecycle callbacks: finds them by name and tells them when the activity stops.
package c.c.a.b.c.l.l;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.google.android.gms.common.api.internal.LifecycleCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class h {
    private final Map<String, LifecycleCallback> callbacks = new HashMap<>();

    public h(Activity activity) {
        activity.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) { }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityResumed(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            // Only stop reaches the callbacks in this stub; the library's holder also forwards
            // start, resume, state saving and destroy to them.
            @Override public void onActivityStopped(Activity a) { stopped(); }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { }
        });
    }

    /** The callback kept under the name, or null. */
    public synchronized <T extends LifecycleCallback> T a(String name, Class<T> type) {
        return type.cast(callbacks.get(name));
    }

    public synchronized void put(String name, LifecycleCallback callback) {
        callbacks.put(name, callback);
    }

    private void stopped() {
        ArrayList<LifecycleCallback> current;
        synchronized (this) {
            current = new ArrayList<>(callbacks.values());
        }
        for (LifecycleCallback callback : current) {
            callback.onStop();
        }
    }
}
