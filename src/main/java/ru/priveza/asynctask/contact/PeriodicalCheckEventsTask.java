/*
 * Polls for a new contact event every 30 seconds, for at most five minutes after onPreExecute. The
 * loop stops on cancellation, on timeout, once the last notification is newer than the last user
 * action, or when updateContacts reports a notification. Errors are logged and the next round
 * continues. The result is always null.
 */
package ru.priveza.asynctask.contact;

import android.content.Context;

import ru.priveza.dao.Settings;

public class PeriodicalCheckEventsTask extends CheckEventsTask {

    private final static long CHECK_TIME = 300000L;//5 * 60 * 1000 ms
    private final static long CHECK_INTERVAL = 30000L;//1/2 * 60 * 1000 ms

    public PeriodicalCheckEventsTask(Context context) {
        super(context);
        logger.debug("start " + PeriodicalCheckEventsTask.class.getSimpleName() + " ...");
    }

    @Override
    protected Object doInBackground(Void... params) {
        Exception res = null;
        while (!isCancelled() && context != null) {
            try {
                // Sleeping comes first, so the first server check happens about 30 seconds after
                // start; interruptions are ignored.
                try {Thread.sleep(CHECK_INTERVAL);} catch (Exception ignored) { }
                // Elapsed time is checked right after waking, so a round that wakes past five
                // minutes exits without querying the server.
                if (System.currentTimeMillis() - startTime > CHECK_TIME) {
                    logger.debug("stop checking by time...");
                    break;
                }
                if (Settings.getInstance().getLastNotificationTime() > Settings.getInstance().getLastActionTime()) {
                    logger.debug("cancel checking (already notified)...");
                    break;
                }
                if (updateContacts()) break;
            } catch (Exception e) {
                logger.error("", e);
            }
        }
        return res;
    }

}
