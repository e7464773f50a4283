/*
 * Keeps one process-wide latest device location that callers read through getLocation. On creation
 * it seeds the value from the last known fix of the passive, then network, then GPS provider. It
 * then starts a timer that posts reloadLocation to a Handler every minute. Each round registers
 * live listeners on the enabled GPS and network providers and schedules a 20-second fallback task.
 * Whichever comes first, a live fix or the fallback reading the providers' last known fixes,
 * stores the result. The listeners and the fallback use lm, the enabled flags and the timer field,
 * which only reloadLocation sets up, so it must run before them.
 */
package com.obtevex.android;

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

public class LocationObserver {

    /**
     * Created by the first getInstance call and kept for the life of the process.
     */
    private static LocationObserver instance = null;

    private Context context = null;

    /**
     * Fetched lazily by reloadLocation; the constructor uses its own local LocationManager
     * instead.
     */
    private LocationManager lm;

    /**
     * Created in the field initializer, so it is bound to the Looper of the thread that first
     * calls getInstance. That thread needs a Looper, and reloadLocation and the live listener
     * callbacks run on it.
     */
    private Handler handler = new Handler();

    /**
     * Holds the single-run fallback timer of the latest round; a live fix cancels it so the
     * pending fallback is skipped.
     */
    private Timer timer;

    /**
     * Volatile because it is written on the handler thread and the timer thread but read by
     * getLocation from any thread; null until some provider has produced a fix.
     */
    private volatile Location location = null;

    /**
     * Refreshed at the start of each round and read by the fallback task to decide which providers
     * to query; if a check throws, the flag keeps its value from the previous round.
     */
    private boolean gpsEnabled = false;
    private boolean networkEnabled = false;

    /**
     * Seeds location synchronously so getLocation can return a value before the first live fix;
     * each later provider is tried only while location is still null.
     */
    private LocationObserver(Context context) {
        this.context = context;

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Получаем последнюю известную локацию для пассивного провайдера, если он доступен
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            // The passive provider constant exists only from API level 8, above ECLAIR_MR1, hence
            // the version check.
            location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        }
        // получаем все возможные провайдеры геолокации
        List<String> providers = locationManager.getProviders(false);
        // если на пассивном провайдере не получили, побуем на сетевом
        if (location == null && providers.contains(LocationManager.NETWORK_PROVIDER)) {
            // An exception from a provider lookup is reported through ACRA with false, which keeps
            // the app running, and the next provider is still tried.
            try {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } catch (Exception e) {
                ACRA.getErrorReporter().handleException(e, false);
            }
        }
        // на GPS пробуем в последнюю очередь
        if (location == null && providers.contains(LocationManager.GPS_PROVIDER)) {
            try {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } catch (Exception e) {
                ACRA.getErrorReporter().handleException(e, false);
            }
        }

        // Старт собственного таймера получения локации (раз в 60 секунд)
        Timer t = new Timer();
        // Delay 0 and period 60 * 1000 = 60000 ms: the first reload is posted at once, then one
        // each minute.
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer's own thread; posting moves reloadLocation onto
                // the handler's thread, so the listeners it registers get their callbacks there.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        reloadLocation();
                    }
                });
            }
        }, 0, 60 * 1000);
    }

    /**
     * Wraps the application context, so the singleton holds no Activity; only the first caller's
     * context is used.
     */
    public static synchronized LocationObserver getInstance(Context context) {
        if (instance == null) {
            instance = new LocationObserver(context.getApplicationContext());
        }

        return instance;
    }

    public Location getLocation() {
        return this.location;
    }

    /**
     * Ignores null, so a round that yields no fix leaves the previous location in place.
     */
    private void setLocation(Location location) {
        if (location != null) {
            this.location = location;
        }
    }

    /**
     * Returns false, registering nothing and scheduling no fallback, when neither GPS nor network
     * is enabled; otherwise it asks the enabled providers for updates and arms the fallback.
     */
    private boolean reloadLocation() {
        if (lm == null) {
            lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        try { gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER); } catch (Exception ignored) {}
        try { networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER); } catch (Exception ignored) {}

        // Если не получили ни одного возможного провайдера геолокации
        if (!gpsEnabled && !networkEnabled) {
            return false;
        } else {
            if (gpsEnabled) {
                // minTime and minDistance of 0 ask for a fix as soon as one is available; the
                // first fix then removes both listeners.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
            }
            if (networkEnabled) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
            }
            // A fresh Timer each round with a single run after 20000 ms; that run is the fallback
            // when no live fix arrives in time.
            timer = new Timer();
            timer.schedule(new LocationProvider(), 20000);
        }
        return true;
    }

    // Получение локации через все активные провайдеры
    private class LocationProvider extends TimerTask {
        /**
         * Runs on the Timer's thread after 20 s: it stops both listeners first, then picks between
         * the providers' last known fixes.
         */
        @Override
        public void run() {
            lm.removeUpdates(locationListenerGps);
            lm.removeUpdates(locationListenerNetwork);

            Location selectedLocation = null;
            Location gpsLocation = null;
            Location networkLocation = null;
            if (gpsEnabled) {
                gpsLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (networkEnabled) {
                networkLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            // если есть данные и с GPS и с сетевой локации, то
            if (gpsLocation != null && networkLocation != null) {
                // выбираем более свежую
                if (gpsLocation.getTime() > networkLocation.getTime()) {
                    // Only a strictly newer GPS fix wins; equal times choose network. Example: GPS
                    // time 5000 and network time 5000 gives network, GPS time 6000 gives GPS.
                    selectedLocation = gpsLocation;
                } else {
                    selectedLocation = networkLocation;
                }
            } else {
                // либо выбираем какую имеем
                if (gpsLocation != null) {
                    selectedLocation = gpsLocation;
                } else {
                    if (networkLocation  != null) {
                        selectedLocation = networkLocation;
                    }
                }
            }

            // и устанавливаем с приоритетом: текущая -> GPS -> сетевая -> старая
            if (selectedLocation != null) {
                setLocation(selectedLocation);
                return;
            }
            // Leaves the stored location unchanged, since setLocation ignores null.
            setLocation(null);
        }
    }

    /**
     * Whichever listener fires first cancels the pending fallback, stores the fix and unregisters
     * both listeners.
     */
    private LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(android.location.Location location) {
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

    /**
     * Mirror of the GPS listener with the roles of the two listeners swapped.
     */
    private LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(android.location.Location location) {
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
