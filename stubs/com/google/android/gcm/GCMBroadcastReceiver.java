// Stand-in for gcm.jar's receiver (see GCMRegistrar): hands each GCM broadcast to the app's
// <package>.GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The service runs inside onReceive, on the receiver's own thread.
        GCMBaseIntentService.runIntentInService(context, intent, getGCMIntentServiceClassName(context));
    }

    protected String getGCMIntentServiceClassName(Context context) {
        return getDefaultClassName(context);
    }

    static String getDefaultClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
