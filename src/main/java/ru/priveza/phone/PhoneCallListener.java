/*
 * Logs each call state change (idle, ringing or off-hook) with the reported number; other state
 * codes are ignored and nothing else changes.
 */
package ru.priveza.phone;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhoneCallListener extends PhoneStateListener {

    /**
     * Static, so every instance, including the new one SMSReceiver creates on each phone-state
     * broadcast, logs to the same logger.
     */
    protected static Logger logger = LoggerFactory.getLogger("GS");

    @Override
    public void onCallStateChanged(int state, String phoneNumber) {
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE :
                logger.debug("IDLE" + " from " + phoneNumber);
                break;
            case TelephonyManager.CALL_STATE_RINGING :
                logger.debug("RINGING" + " from " + phoneNumber);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK :
                logger.debug("OFFHOOK" + " from " + phoneNumber);
                break;
            default:
                break;
        }
    }
}
