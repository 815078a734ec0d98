// Stand-in for the Maps camera-update value: where a camera update moves the camera (a null target keeps the current one).
package com.google.android.gms.maps.internal;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraMove implements IObjectWrapper {
    public final LatLng target;
    public final float zoom;

    public CameraMove(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public CameraPosition apply(CameraPosition from) {
        return new CameraPosition(target != null ? target : from.target, zoom);
    }
}
