// Stand-in for the Maps map: keeps its camera, type and UI settings; an animation ends at once at its target.
package com.google.android.gms.maps;

import android.os.RemoteException;

import com.google.android.gms.maps.internal.MapDelegate;
import com.google.android.gms.maps.model.RuntimeRemoteException;

public final class GoogleMap {
    public final MapDelegate a = new MapDelegate();
    private final UiSettings uiSettings = new UiSettings();

    public interface CancelableCallback {
        void onFinish();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        try {
            a.b(update.a);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
        // Finishes at once, before returning; Maps calls onFinish only after the animation ends.
        if (callback != null) {
            callback.onFinish();
        }
    }
}
