/*
 * Handles the device boot broadcast by asking the App to check its GCM registration again, and
 * logs any other delivered action as an error.
 */
package ru.priveza.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;

public class AppBootReceiver extends BroadcastReceiver {

	protected static final Logger logger = LoggerFactory.getLogger("GS.LocationReceiver");
	
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
        	logger.debug("on Reboot");
        	((App) context.getApplicationContext()).checkGCMRegistration();
        } else {
        	logger.error("Received unexpected intent " + intent.toString());
        }
    }
}
