/*
 * Keeps one process-wide latest device location and refreshes it every minute. The constructor
 * seeds it from the last known passive, network or GPS fix, then starts a Timer whose ticks post
 * reloadLocation to a Handler. Each reload registers listeners on the enabled providers and a
 * 20-second fallback task. The first fix from either listener cancels the fallback and unregisters
 * both; otherwise the fallback takes the newer of the last known GPS and network fixes.
 * getLocation can be read from any thread and returns null until some fix has been found.
 */
package ru.priveza.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.acra.ACRA;

import ru.priveza.TimeConstants;

public class LocationObserver {

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static LocationObserver instance = null;

    private LocationObserver(Context context) {
        this.context = context;

        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // PASSIVE_PROVIDER exists from API level 8, so older systems go straight to the network
        // and GPS fallbacks.
        if (Build.VERSION.SDK_INT > 7) {
            location = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        }
        // getProviders(false) also lists disabled providers. Each fallback runs only while no
        // location has been found yet, and its exceptions go to ACRA without stopping
        // construction.
        List<String> providers = lm.getProviders(false);
        if (location == null && providers.contains(LocationManager.NETWORK_PROVIDER)) {
            try {
                location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } catch (Exception e) {
                ACRA.getErrorReporter().handleException(e, false);
            }
        }
        if (location == null && providers.contains(LocationManager.GPS_PROVIDER)) {
            try {
                location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } catch (Exception e) {
                ACRA.getErrorReporter().handleException(e, false);
            }
        }
        // The first refresh runs at once (delay 0) and then every minute. The Timer thread only
        // posts, so reloadLocation and the listener registration run on the handler's thread.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        reloadLocation();
                    }
                });

            }
        }, 0, TimeConstants.MILLIS_PER_MINUTE);
    }

    public static synchronized LocationObserver getInstance(Context context) {
        if (instance == null) {
            // The application context is stored, so the long-lived singleton does not hold on to
            // the caller's context.
            instance = new LocationObserver(context.getApplicationContext());
        }
        return instance;
    }

    private Context context = null;
    /**
     * The constructor works with a local manager, so this field is filled on the first
     * reloadLocation.
     */
    private LocationManager lm;
    /**
     * Bound to the looper of the thread that constructs the instance, which is the first caller of
     * getInstance.
     */
    private Handler handler = new Handler();
    /**
     * Written from the handler and Timer threads and read from any thread through getLocation.
     */
    private volatile Location location = null;

    public Location getLocation() {
        return location;
    }

    private void setLocation(Location location) {
        // Null is ignored, so an existing location can be replaced but not cleared. The
        // setLocation(null) that ends LocationProvider leaves it unchanged.
        if (location != null) {
            this.location = location;
        }
    }

    private boolean reloadLocation() {
        if (lm == null) {
            lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        // If a check throws, the flag keeps its value from the previous round.
        try {
            gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
        }
        try {
            networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
        }
        if (gpsEnabled || networkEnabled) {
            // don't start listeners if no provider is enabled
            if (gpsEnabled) {
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
            }
            if (networkEnabled) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
            }
            // Each round creates a fresh timer whose single task fires after 20 seconds, unless a
            // listener cancels it first by receiving a fix.
            timer = new Timer();
            timer.schedule(new LocationProvider(), 20000L);
            return true;
        } else {
            return false;
        }
    }

    private boolean gpsEnabled = false;
    private boolean networkEnabled = false;
    private Timer timer;

    private class LocationProvider extends TimerTask {
        @Override
        public void run() {
            Location gpsLoc = null;
            Location netLoc = null;
            // On the fallback path both listeners are removed first, so no live fix arrives after
            // the stored one is chosen.
            lm.removeUpdates(locationListenerGps);
            lm.removeUpdates(locationListenerNetwork);
            if (gpsEnabled) {
                gpsLoc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (networkEnabled) {
                netLoc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            // if there are both values use the latest one
            if (gpsLoc != null && netLoc != null) {
                // On equal timestamps the network fix wins.
                if (gpsLoc.getTime() > netLoc.getTime()) {
                    setLocation(gpsLoc);
                } else {
                    setLocation(netLoc);
                }
                return;
            }

            if (gpsLoc != null) {
                setLocation(gpsLoc);
                return;
            }
            if (netLoc != null) {
                setLocation(netLoc);
                return;
            }

            setLocation(null);
        }
    }

    private LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(Location location) {
            // The first fix from either provider ends the round: the fallback is cancelled, the
            // fix is stored, and both listeners are unregistered.
            timer.cancel();
            setLocation(location);
            lm.removeUpdates(this);
            lm.removeUpdates(locationListenerNetwork);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    private LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
            // Mirrors the GPS listener, so whichever provider answers first stops the other.
            timer.cancel();
            setLocation(location);
            lm.removeUpdates(this);
            lm.removeUpdates(locationListenerGps);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };
}
