// Stand-in for Firebase messaging's service: each intent it is started with is one push message whose extras are the data; it is handed to a(b_2).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import c.c.b.u.b_2;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Map<String, String> data = new HashMap<>();
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    if (value != null) data.put(key, String.valueOf(value));
                }
            }
            // Any start intent counts as a message, not only deliveries from Firebase Cloud
            // Messaging.
            a(new b_2(data));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** Called for each message received. */
    public void a(b_2 message) {
    }
}
