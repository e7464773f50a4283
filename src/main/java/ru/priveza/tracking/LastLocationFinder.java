/*
 * Returns the most accurate recent cached fix across all location providers. When there is none,
 * it asks for one new fix asynchronously. That fallback happens only after
 * setChangedLocationListener has been called, and the new fix reaches the listener on the main
 * thread, never the return value.
 */
package ru.priveza.tracking;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * Picks the best last known fix of all platform providers. When none is good and fresh enough, it
 * asks the best enabled provider for one more fix, which goes to the changed-location listener.
 */
public class LastLocationFinder {

    private final Context context;
    private final LocationManager locationManager;
    private LocationListener changedLocationListener;

    public LastLocationFinder(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setChangedLocationListener(LocationListener listener) {
        changedLocationListener = listener;
    }

    /**
     * The most accurate fix newer than minTime (ms epoch) with accuracy under maxAccuracy metres,
     * or null.
     */
    public Location getLastBestLocation(int maxAccuracy, long minTime) {
        Location best = null;
        // Both bounds are strict: with maxAccuracy 100, a fix of exactly 100 m, or one timed
        // exactly at minTime, is rejected. Of a 30 m fix and a 60 m fix, the 30 m one wins.
        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && location.getTime() > minTime && location.getAccuracy() < maxAccuracy
                    && (best == null || location.getAccuracy() < best.getAccuracy())) {
                best = location;
            }
        }
        if (best == null && changedLocationListener != null) {
            // A Criteria with no requirements and enabledOnly true, so only a provider that is
            // currently on is asked; with none enabled, nothing is requested.
            String provider = locationManager.getBestProvider(new Criteria(), true);
            if (provider != null) {
                // The main looper delivers the callback even when this runs on a thread without a
                // looper.
                locationManager.requestSingleUpdate(provider, changedLocationListener, context.getMainLooper());
            }
        }
        return best;
    }
}
