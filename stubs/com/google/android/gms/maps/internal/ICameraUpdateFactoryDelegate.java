// Stand-in for the Maps camera-update factory.
package com.google.android.gms.maps.internal;

import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface ICameraUpdateFactoryDelegate {
    /** An update to the zoom, keeping the target. */
    IObjectWrapper a(float zoom) throws RemoteException;
}
