// Stand-in for the Maps UI settings.
package com.google.android.gms.maps;

import com.google.android.gms.maps.internal.UiSettingsDelegate;

public final class UiSettings {
    public final UiSettingsDelegate a = new UiSettingsDelegate();
}
