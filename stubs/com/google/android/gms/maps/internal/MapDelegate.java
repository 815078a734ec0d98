// Stand-in for the Maps map delegate: keeps the map type, the map switch set by b(boolean) and the camera.
package com.google.android.gms.maps.internal;

import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class MapDelegate {
    /** 1 normal, 4 hybrid. */
    public int mapType = 1;
    public boolean b;
    public CameraPosition camera = new CameraPosition(new LatLng(0.0d, 0.0d), 0.0f);

    public void a(int type) throws RemoteException {
        mapType = type;
    }

    public void b(boolean enabled) throws RemoteException {
        b = enabled;
    }

    /** Moves the camera. */
    public void b(IObjectWrapper update) throws RemoteException {
        camera = ((CameraMove) update).apply(camera);
    }

    /** The camera position. */
    public CameraPosition i() throws RemoteException {
        return camera;
    }
}
