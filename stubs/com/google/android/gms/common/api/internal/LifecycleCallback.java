// Stand-in for Google Play services' activity lifecycle callback: gives each activity one holder of named callbacks.
package com.google.android.gms.common.api.internal;

import android.app.Activity;

import c.c.a.b.c.l.l.h;

import java.util.Map;
import java.util.WeakHashMap;

public class LifecycleCallback {
    private static final Map<Activity, h> HOLDERS = new WeakHashMap<>();

    /** The activity's holder, made on first use. */
    public static synchronized h a(Activity activity) {
        return HOLDERS.computeIfAbsent(activity, h::new);
    }

    /** Called when the activity stops. */
    public void onStop() {
    }
}
