// Stand-in for Google Play services (not served by a registry): the fused location client, here a thin layer
// over Android's LocationManager (high accuracy uses every enabled provider, otherwise all but GPS).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient implements GooglePlayServicesClient {

    private final LocationManager locationManager;
    private final ConnectionCallbacks connectionCallbacks;
    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<LocationListener, android.location.LocationListener>();
    private boolean connected;

    public LocationClient(Context context, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The failure listener is dropped, so onConnectionFailed never fires.
        this.connectionCallbacks = connectionCallbacks;
    }

    /** Connects at once and reports it on the main thread, as the real client does asynchronously. */
    public void connect() {
        connected = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (connected) connectionCallbacks.onConnected(null);
            }
        });
    }

    public void disconnect() {
        for (LocationListener listener : listeners.keySet().toArray(new LocationListener[0])) {
            removeLocationUpdates(listener);
        }
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public Location getLastLocation() {
        Location best = null;
        // Takes the newest last-known fix by time from the enabled providers, not a fused
        // estimate.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
        }
        return best;
    }

    public void requestLocationUpdates(LocationRequest request, final LocationListener listener, Looper looper) {
        // There is no connection check here, whereas the real client throws IllegalStateException
        // when it is not connected.
        removeLocationUpdates(listener);
        android.location.LocationListener platformListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        listeners.put(listener, platformListener);
        for (String provider : locationManager.getProviders(true)) {
            if (request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY || !LocationManager.GPS_PROVIDER.equals(provider)) {
                // Only fastestInterval is used, as minTime, with a minimum distance of 0.
                locationManager.requestLocationUpdates(provider, request.getFastestInterval(), 0, platformListener, looper);
            }
        }
    }

    public void removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener platformListener = listeners.remove(listener);
        if (platformListener != null) locationManager.removeUpdates(platformListener);
    }
}
