/*
 * Supplies a capture location only while the record-location setting is on and fine location
 * permission is granted, checking both on every call. The first call that passes both checks
 * registers one listener with each enabled provider and seeds lastLocation from the providers'
 * last known fixes. Later calls just return lastLocation, which the listener overwrites with each
 * update. All access to lastLocation and listening is synchronized on the instance, because
 * updates arrive on the main looper while getLocation may run on another thread.
 */
package app.camera3;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import logging.Log2;

/**
 * Gives the location recorded with captures. The first request starts listening to the GPS and
 * network providers; stop() ends that until the next request.
 */
public class LocationProvider {
    private static final Log2.LogTag TAG = new Log2.LogTag("LocationProvider");

    private final Context context;
    private final LocationManager locationManager;
    private Location lastLocation;
    private boolean listening;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            synchronized (LocationProvider.this) {
                // Each update replaces the stored fix whichever provider sent it, without
                // comparing times as the seeding step does.
                lastLocation = location;
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationProvider(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The newest known location, or null when there is none, the location setting is off or the
     * app may not read it.
     */
    public synchronized Location getLocation() {
        if (!AppHolder.getInstance().getSettingsStore().getBoolean("default_scope", "pref_camera_recordlocation_key", false)) {
            return null;
        }
        if (locationManager == null || context.checkSelfPermission(
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        if (!listening) {
            // GPS is tried before network; a disabled provider is skipped and gets no listener.
            for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (!locationManager.isProviderEnabled(provider)) {
                    continue;
                }
                // Asks for updates at most every 1000 ms with no minimum distance, delivered on
                // the main looper.
                locationManager.requestLocationUpdates(provider, 1000, 0, listener, Looper.getMainLooper());
                Location known = locationManager.getLastKnownLocation(provider);
                // Keeps the newer fix by time: with a GPS fix at time 5000 and a network fix at
                // 7000, the network fix stays.
                if (known != null && (lastLocation == null || known.getTime() > lastLocation.getTime())) {
                    lastLocation = known;
                }
            }
            // Set even when neither provider was enabled, so no later call registers again until
            // stop() clears it.
            listening = true;
            Log2.d(TAG, "started listening, last location " + (lastLocation != null));
        }
        return lastLocation;
    }

    public synchronized void stop() {
        if (listening) {
            locationManager.removeUpdates(listener);
            listening = false;
        }
    }
}
