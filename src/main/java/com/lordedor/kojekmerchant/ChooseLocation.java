/*
 * Lets the user pick a point on a map and hands the camera's target back to the calling activity
 * as a result. onCreate asks for the map asynchronously and calls requestLocation, which registers
 * a network and a GPS listener once the fine location permission is held. The latest fix lives in
 * currentLatitude and currentLongitude, which the listeners, onMapReady and the button handlers
 * all share, and 0.0 in either one means no fix has arrived. The map and the first fix may arrive
 * in either order, and whichever comes second moves the camera onto the fix. Each listener
 * unregisters itself after its first fix, and onDestroy removes any that are still registered.
 */
package com.lordedor.kojekmerchant;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.StrictMode;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.ui.CrashHandler;
import c.c.a.b.c.m.r;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.RuntimeRemoteException;

public class ChooseLocation extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Null until onMapReady runs; every other method that uses it checks for null first.
     */
    public GoogleMap map = null;
    /**
     * Each listener is kept in a field so it can unregister itself after its first fix and so
     * onDestroy can unregister one that is still waiting.
     */
    public LocationListener gpsListener = null;
    public LocationListener networkListener = null;
    /**
     * Fetched on the first requestLocation call that finds the permission granted.
     */
    public LocationManager locationManager = null;
    /**
     * Last fix from either provider; the provider that reports later overwrites the earlier
     * values.
     */
    public double currentLatitude = 0.0d;
    public double currentLongitude = 0.0d;
    /**
     * Written only in the marker tap handler, just before the result is returned.
     */
    public double selectedLatitude = 0.0d;
    public double selectedLongitude = 0.0d;
    public ImageButton currentLocationButton = null;
    public RelativeLayout loadingOverlay;

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Each remote call below turns a RemoteException into RuntimeRemoteException, which this
        // outer try then swallows, so a failure at any step silently skips every later step,
        // including the move to a fix that is already known.
        try {
            this.map = googleMap;
            try {
                googleMap.a.a(4);
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }
            UiSettings uiSettings = this.map.getUiSettings();
            try {
                uiSettings.a.a(true);
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }
            try {
                uiSettings.a.c(false);
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }
            try {
                this.map.a.b(true);
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }
            // A fix that arrived before the map is applied here; if none has arrived yet, the
            // listener moves the camera when it fires.
            if (this.currentLatitude != 0.0d && this.currentLongitude != 0.0d) {
                LatLng latLng = new LatLng(this.currentLatitude, this.currentLongitude);
                CameraUpdate cameraUpdate = r.a(latLng, 16.0F);
                try {
                    this.map.a.b(cameraUpdate.a);
                } catch (RemoteException e) {
                    throw new RuntimeRemoteException(e);
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default handler is process-wide, so uncaught exceptions on any thread go to
        // CrashHandler from here on, not only those from this activity.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        setContentView(R.layout.choose_location_layout);
        // The thread policy is set on the main thread and stays in force after this activity
        // finishes.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        if (this.map == null) {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            // onMapReady is called later on the main thread; until then map stays null.
            mapFragment.getMapAsync(this);
        }

        this.currentLatitude = 0.0d;
        this.currentLongitude = 0.0d;
        this.selectedLatitude = 0.0d;
        this.selectedLongitude = 0.0d;
        // Without the permission this only shows the system prompt; onRequestPermissionsResult
        // calls it again once access is granted.
        requestLocation();
        RelativeLayout headerLayout = findViewById(R.id.inc_header);
        TextView titleTextView = headerLayout.findViewById(R.id.TVJudul);
        titleTextView.setSelected(true);
        titleTextView.setText(getResources().getString(R.string.ChooseLocationHeaderJudul));
        // The header's back button returns RESULT_CANCELED with an empty intent, the same as
        // onBackPressed.
        headerLayout.findViewById(R.id.BTBack).setOnClickListener(view -> {
            setResult(Activity.RESULT_CANCELED, new Intent());
            finish();
        });
        this.loadingOverlay = findViewById(R.id.DialogLoading);
        this.loadingOverlay.setOnClickListener(view -> loadingOverlay.setVisibility(View.GONE));
        this.currentLocationButton = findViewById(R.id.IBGotoCurloc);
        this.currentLocationButton.setOnClickListener(view -> {
            // Does nothing until both the map and a fix exist; then animates the camera to the fix
            // over 1000 ms.
            if (this.map != null && this.currentLatitude != 0.0d && this.currentLongitude != 0.0d) {
                LatLng latLng = new LatLng(this.currentLatitude, this.currentLongitude);
                this.map.animateCamera(r.a(latLng, 16.0F), 1000, null);
            }
        });
        ImageView markerImageView = findViewById(R.id.IVMarker);
        // The result is the camera target, which is the centre of the map, not the position
        // tapped. It is returned as the double extras "latitude" and "longitude" with RESULT_OK.
        // Before the map has arrived a tap does nothing.
        markerImageView.setOnClickListener(view -> {
            if (this.map == null) return;
            CameraPosition cameraPosition;
            try {
                cameraPosition = this.map.a.i();
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }

            this.selectedLatitude = cameraPosition.target.latitude;
            this.selectedLongitude = cameraPosition.target.longitude;
            Intent intent = new Intent();
            intent.putExtra("latitude", this.selectedLatitude);
            intent.putExtra("longitude", this.selectedLongitude);
            setResult(Activity.RESULT_OK, intent);
            finish();
        });
        if (this.map != null && this.currentLatitude != 0.0d && this.currentLongitude != 0.0d) {
            LatLng latLng = new LatLng(this.currentLatitude, this.currentLongitude);
            CameraUpdate cameraUpdate = r.a(latLng, 13.0F);
            try {
                this.map.a.b(cameraUpdate.a);
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }
            CameraUpdate zoomUpdate;
            try {
                ICameraUpdateFactoryDelegate factoryDelegate = r.e;
                r.a(factoryDelegate, "CameraUpdateFactory is not initialized");
                IObjectWrapper zoomWrapper = factoryDelegate.a(16.0F);
                zoomUpdate = new CameraUpdate(zoomWrapper);
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }
            this.map.animateCamera(zoomUpdate, 1000, null);
        }
    }

    /**
     * Registers at most one network listener, guarded by networkListener being null, and a GPS
     * listener whenever the GPS provider is enabled. Providers that are switched off are skipped,
     * so with both off no fix arrives and the coordinate fields stay at 0.0.
     */
    public final void requestLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 is the value onRequestPermissionsResult checks before retrying.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            return;
        }
        try {
            if (this.locationManager == null) {
                this.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            }
            try {
                // Skipped when a network listener already exists, so repeat calls do not register
                // a second one.
                if (this.locationManager != null && this.networkListener == null) {
                    boolean networkEnabled = this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    if (networkEnabled) {
                        this.networkListener = new LocationListener() {
                            @Override
                            public void onStatusChanged(String str, int i, Bundle bundle) {
                            }

                            @Override
                            public void onProviderEnabled(String str) {
                            }

                            @Override
                            public void onProviderDisabled(String str) {
                            }

                            // Callbacks arrive on the main thread's looper; the listener stores
                            // the fix, moves the camera if the map is ready, shows the
                            // current-location button and unregisters, so only the first network
                            // fix is acted on.
                            @Override
                            public void onLocationChanged(Location location) {
                                try {
                                    ChooseLocation.this.currentLatitude = location.getLatitude();
                                    ChooseLocation.this.currentLongitude = location.getLongitude();
                                    // If either field is null the fix is still stored, but the
                                    // listener stays registered and keeps overwriting the fields
                                    // on every update.
                                    if (ChooseLocation.this.networkListener != null && ChooseLocation.this.currentLocationButton != null) {
                                        if (ChooseLocation.this.map != null) {
                                            LatLng latLng = new LatLng(ChooseLocation.this.currentLatitude, ChooseLocation.this.currentLongitude);
                                            ChooseLocation.this.map.animateCamera(r.a(latLng, 16.0F), 1000, null);
                                        }
                                        ChooseLocation.this.currentLocationButton.setVisibility(View.VISIBLE);
                                        ChooseLocation.this.locationManager.removeUpdates(ChooseLocation.this.networkListener);
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                        };
                        // A minimum time of 0 ms and distance of 0 m ask for fixes as often as the
                        // provider gives them; the listener stops itself after the first.
                        this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0f, this.networkListener);
                    }
                }
            } catch (Exception ignored) {
            }

            // The GPS listener mirrors the network one; whichever fires last leaves its
            // coordinates in the fields.
            if (this.locationManager != null && this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                this.gpsListener = new LocationListener() {
                    @Override
                    public void onStatusChanged(String str, int i, Bundle bundle) {
                    }

                    @Override
                    public void onProviderEnabled(String str) {
                    }

                    @Override
                    public void onProviderDisabled(String str) {
                    }

                    @Override
                    public void onLocationChanged(Location location) {
                        try {
                            ChooseLocation.this.currentLatitude = location.getLatitude();
                            ChooseLocation.this.currentLongitude = location.getLongitude();
                            if (ChooseLocation.this.gpsListener != null && ChooseLocation.this.currentLocationButton != null) {
                                if (ChooseLocation.this.map != null) {
                                    LatLng latLng = new LatLng(ChooseLocation.this.currentLatitude, ChooseLocation.this.currentLongitude);
                                    ChooseLocation.this.map.animateCamera(r.a(latLng, 16.0F), 1000, null);
                                }
                                ChooseLocation.this.currentLocationButton.setVisibility(View.VISIBLE);
                                ChooseLocation.this.locationManager.removeUpdates(ChooseLocation.this.gpsListener);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                };
                this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f, this.gpsListener);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The result intent carries no extras, so a caller must check the result code before looking
     * for coordinates.
     */
    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    public void onDestroy() {
        // Stops any listener that has not yet received its first fix, so no location callback
        // reaches the finished activity.
        try {
            if (this.locationManager != null) {
                if (this.gpsListener != null) {
                    this.locationManager.removeUpdates(this.gpsListener);
                }
                if (this.networkListener != null) {
                    this.locationManager.removeUpdates(this.networkListener);
                }
            }
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first entry is checked, matching the single permission requested with code 1; a
        // denial leaves the screen without a fix.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestLocation();
        }
    }
}
