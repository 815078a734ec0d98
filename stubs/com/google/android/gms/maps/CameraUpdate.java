// Stand-in for the Maps camera update.
package com.google.android.gms.maps;

import com.google.android.gms.dynamic.IObjectWrapper;

public final class CameraUpdate {
    public final IObjectWrapper a;

    public CameraUpdate(IObjectWrapper a) {
        this.a = a;
    }
}
