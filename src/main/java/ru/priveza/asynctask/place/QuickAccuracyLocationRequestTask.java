/*
 * Waits up to a short timeout, 10000 ms by default, for a location whose accuracy is below
 * Coordinates.ACCURACY_RADIUS. A cached accurate fix completes at once; otherwise an observer is
 * registered and doInBackground only sleeps. Whichever comes first ends the task: an accurate fix
 * from the observer cancels the sleep and completes, or the timeout elapses and onPostExecute
 * completes with whatever accurate fix LocationMgr holds, possibly null. complete turns Wi-Fi back
 * off if this task enabled it.
 */
package ru.priveza.asynctask.place;

import android.content.Context;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.model.Coordinates;
import ru.priveza.tracking.LocationMgr;

public class QuickAccuracyLocationRequestTask extends AsyncTask<Void, Void, Void>
{
    protected static final Logger logger = LoggerFactory.getLogger("GS.LocationRequestTask"); //$NON-NLS-1$

    public interface CompleteListener
    {
        public void onComplete(Location location);
    }

    public int TIMEOUT = 10 * 1000;

    Context context;
    CompleteListener completeListener;
    WifiManager wifiManager;
    boolean offWifiOnFinish;
    LocationMgr.LocationListener listener;
    long start;

    public QuickAccuracyLocationRequestTask(Context context, CompleteListener completeListener)
    {
        this(context, completeListener, false);
    }

    /**
     * With enableWifi set, Wi-Fi is switched on here in the constructor, not at execute time, and
     * only if it was off.
     */
    public QuickAccuracyLocationRequestTask(Context context, CompleteListener completeListener, boolean enableWifi)
    {
        this.context = context.getApplicationContext();
        this.completeListener = completeListener;
        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if (enableWifi) {
            if (!wifiManager.isWifiEnabled()) {
                offWifiOnFinish = true;
                wifiManager.setWifiEnabled(true);
            }
        }

        listener = new LocationMgr.LocationListener() {
            @Override
            public void onChange(Location location)
            {
                float accuracy = location.getAccuracy();
                if (accuracy < Coordinates.ACCURACY_RADIUS) {
                    // cancel(true) interrupts the sleeping doInBackground, and a cancelled
                    // AsyncTask skips onPostExecute, so the timeout path does not complete again.
                    QuickAccuracyLocationRequestTask.this.cancel(true);
                    QuickAccuracyLocationRequestTask.this.complete(location, true);
                }
            }

            @Override
            public String getSource()
            {
                // Key that complete uses to unregister this listener.
                return "SINGLE_LOCATION_REQUEST"; //$NON-NLS-1$
            }
        };
    }

    protected long getTimeout()
    {
        return TIMEOUT;
    }

    @Override
    protected void onPreExecute()
    {
        start = System.currentTimeMillis();

        Location location = LocationMgr.getInstance(context).getActualAccuracyLocation();
        if (location != null) {
            // Cancelling before doInBackground runs means the background sleep and onPostExecute
            // are skipped.
            cancel(true);
            // The observer was never started on this branch, so complete is told not to stop it.
            complete(location, false);
        } else {
            LocationMgr.getInstance(context).startObserver(listener, false);
        }
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        try {
            logger.debug("doInBackground "); //$NON-NLS-1$
            // The sleep covers the whole timeout; an interrupt from cancel(true) ends it early and
            // is ignored.
            Thread.sleep(getTimeout());
        } catch (InterruptedException e) {
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
        // Reached only when no accurate fix cancelled the task within the timeout.
        complete(LocationMgr.getInstance(context).getActualAccuracyLocation(), true);
    }

    protected void complete(Location location, boolean stopObserver)
    {
        // Wi-Fi is turned off only if this task turned it on.
        if (offWifiOnFinish) {
            wifiManager.setWifiEnabled(false);
        }
        if (stopObserver) {
            LocationMgr.getInstance(context).stopObserver(listener.getSource());
        }
        if (location == null) {
            logger.debug("accuracy location not found"); //$NON-NLS-1$
        } else {
            // Elapsed time is measured from onPreExecute; for example, a fix arriving 3400 ms
            // after start logs 3400ms.
            logger.debug("found location (" + location.getAccuracy() + "m) at " + (System.currentTimeMillis() - start) + "ms"); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
        }
        if (completeListener != null) {
            completeListener.onComplete(location);
        }
    }
}
