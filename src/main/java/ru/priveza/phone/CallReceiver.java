/*
 * On each phone-state broadcast it reacts only to the ringing state and reads the caller's number.
 * A call from the configured number always starts a SingleCheckEventsTask; any other call starts
 * one only if at least 25 minutes have passed since the last recorded start under the
 * "update_by_calling" key. Starting the task resets that timer.
 */
package ru.priveza.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.R;
import ru.priveza.asynctask.contact.SingleCheckEventsTask;
import ru.priveza.dao.Settings;
import ru.priveza.utils.Utils;

public class CallReceiver extends BroadcastReceiver {

    protected static Logger logger = LoggerFactory.getLogger("GS");

    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String state = bundle.getString(TelephonyManager.EXTRA_STATE);
                logger.debug("state: " + state);
                // A bundle without a state makes this call throw; the catch below logs it at debug
                // level and the broadcast is ignored.
                if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    String incomingNumber = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);

                    logger.debug("RING from " + incomingNumber);
                    // Check events when the robot calls, otherwise at most once per 25 minutes
                    boolean callRobot = context.getString(R.string.call_number).equals(Utils.getValidMsisdn(incomingNumber));
                    if (callRobot || Settings.getInstance().isTimeToStart("update_by_calling", 1000 * 60 * 25)) {
                        SingleCheckEventsTask task = new SingleCheckEventsTask(context);
                        task.execute();
                        // Recorded after every start, including a call from the configured number,
                        // so such a call also delays the next check triggered by any other caller.
                        Settings.getInstance().updateLastStartTime("update_by_calling");

                    }

                }
            }
        }
        catch (Exception e) {
            logger.debug("", e);
        }

    }
}
