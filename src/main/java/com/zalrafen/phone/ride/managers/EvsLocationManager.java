/*
 * Serves the phone's position. getLastKnownLocation prefers the cached lastLocation and otherwise
 * picks the newest last-known fix across the enabled providers. onResume and onContextChanged
 * register for GPS and network updates, while onPause and onDestroy drop them. Every fix that
 * onLocationChanged accepts is cached and then handed to each listener. The updatesRequested flag
 * is shared by requestUpdates and removeUpdates, so a second registration is skipped and the
 * system is asked to unregister only after a registration went through. Both paths need
 * applicationContext and either fine or coarse permission; without them they do nothing or return
 * null.
 */
package com.zalrafen.phone.ride.managers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

/**
 * The phone's own location: while someone listens it follows the GPS and network providers and
 * tells the listeners of each new fix on the main thread.
 */
public class EvsLocationManager extends BaseManager<EvsLocationManager.LocationChangedListener> implements ILocationManager, LocationListener {

    public static final String TAG = "EvsLocationManager";
    /**
     * A map marker moves only when the new position is at least this far from the old one.
     */
    public static final float MIN_MAP_MOVE_METERS = 10;
    /**
     * The interval and movement passed to requestLocationUpdates for both providers: the system
     * waits about 2 s and 5 m between updates.
     */
    public static final long MIN_UPDATE_TIME_MS = 2000;
    public static final float MIN_UPDATE_DISTANCE_METERS = 5;

    /**
     * Receives the same Location object the provider delivered, once for each fix that
     * onLocationChanged accepts.
     */
    public interface LocationChangedListener {
        void locationChanged(Location location);
    }

    /**
     * The newest accepted fix. Once it is set, getLastKnownLocation returns it without asking the
     * system.
     */
    public Location lastLocation;
    /**
     * Set after at least one provider registration succeeds. It keeps requestUpdates from
     * registering twice and tells removeUpdates whether there is anything to unregister.
     */
    public boolean updatesRequested;

    /**
     * True when the fix comes from a mock provider or mock locations are allowed in the settings.
     */
    public static boolean isMockSettingsON(Context context, Location location) {
        // A non-null fix flagged as mock is enough; otherwise the system-wide setting decides,
        // compared as the string "1".
        if (location != null && location.isFromMockProvider()) {
            return true;
        }
        return context != null && "1".equals(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION));
    }

    public static boolean isLocationFarForMap(double fromLatitude, double fromLongitude, double toLatitude, double toLongitude) {
        // distanceBetween writes the metres into the first array element; for example, points 12 m
        // apart give true and points 8 m apart give false.
        float[] distance = new float[1];
        Location.distanceBetween(fromLatitude, fromLongitude, toLatitude, toLongitude, distance);
        return distance[0] >= MIN_MAP_MOVE_METERS;
    }

    private boolean hasPermission() {
        Context context = applicationContext;
        // Either permission is enough, and a null context counts as having none.
        return context != null
                && (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    private LocationManager getSystemLocationManager() {
        return applicationContext == null ? null : (LocationManager) applicationContext.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public Location getLastKnownLocation() {
        if (lastLocation != null) {
            return lastLocation;
        }
        LocationManager locationManager = getSystemLocationManager();
        if (locationManager == null || !hasPermission()) {
            return null;
        }
        Location best = null;
        try {
            // Only enabled providers are asked, and the fix with the largest time wins: GPS at
            // t=100 beats network at t=90. Providers with no fix are skipped, so the result is
            // null when none has one.
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            // Permission can be withdrawn between the check and the call; the refusal is logged
            // and the best fix found so far is returned.
            PhoneLog.e(applicationContext, TAG, "last known location refused", e);
        }
        return best;
    }

    private void requestUpdates() {
        LocationManager locationManager = getSystemLocationManager();
        if (updatesRequested || locationManager == null || !hasPermission()) {
            return;
        }
        try {
            // Each provider is registered only if the device has it, with the same limits and
            // listener. The flag becomes true if either registration succeeds, and callbacks
            // arrive on the main looper.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.getAllProviders().contains(provider)) {
                    locationManager.requestLocationUpdates(provider, MIN_UPDATE_TIME_MS, MIN_UPDATE_DISTANCE_METERS, this, Looper.getMainLooper());
                    updatesRequested = true;
                }
            }
        } catch (SecurityException e) {
            PhoneLog.e(applicationContext, TAG, "location updates refused", e);
        }
    }

    private void removeUpdates() {
        LocationManager locationManager = getSystemLocationManager();
        if (updatesRequested && locationManager != null) {
            // One call unregisters this listener from every provider it was registered with.
            locationManager.removeUpdates(this);
        }
        // Cleared even when no system manager is available, so a later resume can try again.
        updatesRequested = false;
    }

    /**
     * Permission may have been granted since the first listener came, so each context change
     * tries again while someone listens.
     */
    @Override
    public void onContextChanged() {
        if (!isPaused()) {
            requestUpdates();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after the base class has resumed; when updates are already registered it does
        // nothing.
        requestUpdates();
    }

    @Override
    public void onPause() {
        super.onPause();
        removeUpdates();
    }

    @Override
    public void onDestroy() {
        removeUpdates();
    }

    @Override
    public void onLocationChanged(final Location location) {
        // A fix from the network provider does not replace a newer one from the GPS.
        if (lastLocation != null && location.getTime() < lastLocation.getTime()) {
            return;
        }
        // Cached before listeners are told, so a listener that calls getLastKnownLocation sees
        // this same fix. A fix with an equal time still gets here.
        lastLocation = location;
        // The parameter is final so the anonymous callback can hand it to each listener.
        forEachOnMainThread(new Callback<LocationChangedListener>() {
            @Override
            public void on(LocationChangedListener listener) {
                listener.locationChanged(location);
            }
        });
    }

    /**
     * Provider status and enable changes are ignored; only fixes are used.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
