/*
 * Tests the location-picking map screen. A shadowed LocationManager with network and GPS enabled
 * receives simulated fixes, and the main looper is drained after each fix so the screen's reaction
 * has run before any assertion. The tests cover the fine-location permission request, centring the
 * camera on a fix, the recentre button, returning the map centre through the marker with
 * RESULT_OK, and cancelling with back or the header button.
 */
package com.lordedor.kojekmerchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ChooseLocationTest {

    /**
     * Turns on both providers in the app's shadow LocationManager and returns it so tests can push
     * fixes. Both tests call this before opening the activity, so the providers are already on
     * when the screen starts.
     */
    private static ShadowLocationManager providers() {
        ShadowLocationManager lm = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Activity.LOCATION_SERVICE));
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return lm;
    }

    private static ChooseLocation open() {
        return Robolectric.buildActivity(ChooseLocation.class, new Intent()).setup().get();
    }

    private static void fix(ShadowLocationManager lm, String provider, double lat, double lng) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        lm.simulateLocation(location);
        // Idling the main looper runs whatever the fix posted to the UI thread, so the caller can
        // read the camera straight away.
        ShadowLooper.idleMainLooper();
    }

    private static void assertCentre(ChooseLocation activity, double lat, double lng) throws Exception {
        LatLng target = activity.map.a.i().target;
        // A delta of 0 demands the exact coordinates of the fix, not an approximation.
        assertEquals(lat, target.latitude, 0);
        assertEquals(lng, target.longitude, 0);
    }

    @Test
    public void permissionThenNetworkFixThenMarkerReturnsTheMapCentre() throws Exception {
        ShadowLocationManager lm = providers();
        ChooseLocation activity = open();
        // Opening without the permission granted must first request ACCESS_FINE_LOCATION.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Request code 1 with grant result 0 (PackageManager.PERMISSION_GRANTED) replays the
        // user's approval, and the grant on the line above makes later permission checks pass as
        // well.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});

        fix(lm, LocationManager.NETWORK_PROVIDER, -6.2, 106.8);
        assertCentre(activity, -6.2, 106.8);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.IBGotoCurloc).getVisibility());

        // Tapping the marker returns the camera centre, so the result carries the fix's
        // coordinates -6.2 and 106.8 and the screen finishes.
        activity.findViewById(R.id.IVMarker).performClick();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(-6.2, result.getDoubleExtra("latitude", 0), 0);
        assertEquals(106.8, result.getDoubleExtra("longitude", 0), 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gpsFixMovesTheCameraAndTheRecentreButtonReturnsThere() throws Exception {
        // Here the permission is granted before the activity starts, so no approval has to be
        // replayed afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager lm = providers();
        ChooseLocation activity = open();
        fix(lm, LocationManager.GPS_PROVIDER, 1.5, 2.5);
        assertCentre(activity, 1.5, 2.5);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.IBGotoCurloc).getVisibility());

        // Moves the camera away to (9, 9) with duration 0 and no callback, so the recentre click
        // has something to undo.
        activity.map.animateCamera(c.c.a.b.c.m.r.a(new LatLng(9, 9), 16f), 0, null);
        activity.findViewById(R.id.IBGotoCurloc).performClick();
        // The recentre button must bring the camera back to the last fix rather than leave it at
        // (9, 9).
        assertCentre(activity, 1.5, 2.5);
    }

    @Test
    public void markerTappedBeforeTheMapArrivesDoesNothing() {
        // Stops at create() instead of setup(), so start, resume and the later lifecycle steps
        // never run. A marker tap in that state must not finish the screen.
        ChooseLocation activity = Robolectric.buildActivity(ChooseLocation.class, new Intent()).create().get();
        activity.findViewById(R.id.IVMarker).performClick();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backAndHeaderBackCancel() {
        ChooseLocation activity = open();
        // Both exits must report RESULT_CANCELED. A fresh activity is opened for the second exit
        // because the first one is already finishing.
        activity.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        activity = open();
        activity.findViewById(R.id.inc_header).findViewById(R.id.BTBack).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
