// Stand-in for the Maps UI-settings delegate: keeps the two switches the app sets, under the names it calls them by.
package com.google.android.gms.maps.internal;

import android.os.RemoteException;

public final class UiSettingsDelegate {
    public boolean a;
    public boolean c;

    public void a(boolean enabled) throws RemoteException {
        a = enabled;
    }

    public void c(boolean enabled) throws RemoteException {
        c = enabled;
    }
}
