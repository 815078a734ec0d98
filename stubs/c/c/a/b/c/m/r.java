// Stand-in for Google Play services' preconditions and the Maps camera-update factory the app reaches through them.
package c.c.a.b.c.m;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.internal.CameraMove;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.model.LatLng;

public final class r {
    /** Makes camera updates; zoomTo (a(float)) keeps the target and sets the zoom. */
    public static ICameraUpdateFactoryDelegate e = zoom -> new CameraMove(null, zoom);

    public static <T> T a(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }

    public static <T> T a(T reference, Object message) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return reference;
    }

    public static void b(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    /** A camera update that moves to the point at the zoom. */
    public static CameraUpdate a(LatLng latLng, float zoom) {
        return new CameraUpdate(new CameraMove(a(latLng, "latLng must not be null"), zoom));
    }
}
