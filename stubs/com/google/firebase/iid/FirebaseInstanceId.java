// Stand-in for Firebase instance-id: the push token, made randomly once per install and kept in the app's SharedPreferences "push_token" (key "token").
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import c.c.a.b.j.c0;
import c.c.a.b.j.g;
import c.c.a.b.j.i;
import c.c.b.q.a_2;

import java.util.UUID;

public final class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId h() {
        return INSTANCE;
    }

    /** A task completing on the main thread with the push token. */
    public g<a_2> a() {
        c0<a_2> task = new c0<>();
        i.a.execute(() -> {
            try {
                task.setResult(new a_2(token(application())));
            } catch (Exception e) {
                task.setException(e);
            }
        });
        return task;
    }

    private static synchronized String token(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("push_token", Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        if (token == null) {
            // A random local value, never registered with Firebase Cloud Messaging, so no push
            // reaches it.
            token = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("token", token).commit();
        }
        return token;
    }

    /** The running application, from the platform's current activity thread. */
    private static Context application() throws ReflectiveOperationException {
        Object application = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        if (application == null) {
            throw new IllegalStateException("No application is running");
        }
        return (Context) application;
    }
}
