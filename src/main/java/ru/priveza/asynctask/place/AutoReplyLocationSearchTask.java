/*
 * Gathers the best location available within a time window. onPreExecute starts a location
 * observer and switches Wi-Fi on when it is off and no accurate fix exists. doInBackground polls
 * LocationMgr until an accurate fix appears or the timeout passes. onPostExecute takes the
 * accurate fix, or else the last known one, and hands it to complete, which stops the observer,
 * restores Wi-Fi and notifies the listener.
 */
package ru.priveza.asynctask.place;

import android.content.Context;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.model.Coordinates;
import ru.priveza.tracking.LocationMgr;

public class AutoReplyLocationSearchTask extends AsyncTask<Void, Void, Void>
{
    protected static final Logger logger = LoggerFactory.getLogger("GS.AutoReplyearchTask"); //$NON-NLS-1$

    public interface CompleteListener
    {
        public void onComplete(Location location);
    }

    /**
     * Default window of 30000 ms; it is read through getTimeout, so subclasses can change it.
     */
    public int TIMEOUT = 30 * 1000;

    Context context;
    CompleteListener completeListener;
    WifiManager wifiManager;
    /**
     * Set only when this task turned Wi-Fi on, so complete switches it back off only in that case.
     */
    boolean offWifiOnFinish;
    LocationMgr.LocationListener listener;
    boolean accuracyFound;
    long start;

    public AutoReplyLocationSearchTask(Context context, CompleteListener completeListener)
    {
        // Only the application context is stored; the Wi-Fi service is fetched from the caller's
        // context.
        this.context = context.getApplicationContext();
        this.completeListener = completeListener;
        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        listener = new LocationMgr.LocationListener() {

            @Override
            public void onChange(Location location)
            {
                float accuracy = location.getAccuracy();
                // A fix counts as accurate when its reported radius is below
                // Coordinates.ACCURACY_RADIUS. This only sets accuracyFound; the polling loop
                // checks LocationMgr directly.
                if (accuracy < Coordinates.ACCURACY_RADIUS) {
                    accuracyFound = true;
                }
            }

            @Override
            public String getSource()
            {
                // Observer key; complete passes it to stopObserver to remove this listener.
                return "AUTOREPLY_LOCATION_REQUEST"; //$NON-NLS-1$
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

        LocationMgr.getInstance(context).startObserver(listener, true);
        // Wi-Fi is forced on only when it is off and no accurate location is already known.
        if (!wifiManager.isWifiEnabled()) {
            if (LocationMgr.getInstance(context).getActualAccuracyLocation() == null) {
                logger.debug("force enable wifi"); //$NON-NLS-1$
                offWifiOnFinish = true;
                wifiManager.setWifiEnabled(true);
            }
        }
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        // Checks every 2 s, so the loop can overrun the timeout by up to one sleep: with 30000 ms
        // it may end near 32000 ms.
        while (System.currentTimeMillis() - start < getTimeout()) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }
            if (LocationMgr.getInstance(context).getActualAccuracyLocation() != null) {
                // determined accuracy location
                try {
                    logger.debug("found accuracy location"); //$NON-NLS-1$
                    // After the first accurate fix it waits a further 5 s, so a successful run
                    // lasts at least 7 s counting the first 2 s sleep.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                }
                break;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
        // An accurate fix is preferred; otherwise the last known location is used, which may be
        // less accurate.
        Location location = LocationMgr.getInstance(context).getActualAccuracyLocation();
        if (location == null) {
            location = LocationMgr.getInstance(context).getLastLocation();
        }
        if (location != null) {
            // drop locations older than three minutes
            if ((System.currentTimeMillis() - location.getTime()) >= 180000L) {
                // For example, a fix timestamped 200000 ms ago is discarded here, and the listener
                // receives null.
                location = null;
            }
        }
        complete(location);
    }

    protected void complete(final Location location)
    {
        if (location != null) {
            logger.debug("target location: " + location); //$NON-NLS-1$
        } else {
            logger.debug("WARN: no location found"); //$NON-NLS-1$
        }

        // The observer is stopped before the callback on both branches.
        LocationMgr.getInstance(context).stopObserver(listener.getSource());
        if (offWifiOnFinish) {
            logger.debug("disable WiFi"); //$NON-NLS-1$
            wifiManager.setWifiEnabled(false);
            // After Wi-Fi is turned back off, the callback is delayed 5 s. The Handler binds to
            // the current thread's looper, which is the main thread when this is called from
            // onPostExecute.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run()
                {
                    completeListener.onComplete(location);
                }
            }, 5000);
        } else {
            completeListener.onComplete(location);
        }
    }
}
