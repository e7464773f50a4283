/*
 * Variant of the quick request whose timeout can be set, 30000 ms by default, and which starts the
 * observer with true instead of false. A cached accurate fix still completes at once, and the
 * inherited listener still completes on the first accurate fix.
 */
package ru.priveza.asynctask.place;

import android.content.Context;
import android.location.Location;

import ru.priveza.tracking.LocationMgr;

public class FullAccuracyLocationRequestTask extends QuickAccuracyLocationRequestTask
{
    public int TIMEOUT = 30 * 1000;

    private int timeout = TIMEOUT;

    /**
     * Must be called before execute, since doInBackground reads getTimeout when it starts
     * sleeping.
     */
    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }

    public FullAccuracyLocationRequestTask(Context context, CompleteListener completeListener)
    {
        super(context, completeListener);
    }

    @Override
    protected void onPreExecute()
    {
        start = System.currentTimeMillis();

        Location location = LocationMgr.getInstance(context).getActualAccuracyLocation();
        if (location != null) {
            cancel(true);
            complete(location, false);
        } else {
            LocationMgr.getInstance(context).startObserver(listener, true);
        }
    }

    @Override
    protected long getTimeout()
    {
        return timeout;
    }
}
