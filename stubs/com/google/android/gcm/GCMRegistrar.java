// Stand-in for Google Cloud Messaging's client helper (gcm.jar, not served by a registry). There is
// no push service here: register() makes a registration id itself, keeps it, and hands it to the
// app's <package>.GCMIntentService as the REGISTRATION intent the service would send
// (onRegistered). A push is a RECEIVE broadcast with the payload as string extras, which
// GCMBroadcastReceiver hands to the same service (onMessage). The service class is run in-process
// (see GCMBaseIntentService.runIntentInService), so no host has to start it.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

    static final String PREFERENCES = "com.google.android.gcm";
    static final String PROPERTY_REG_ID = "regId";

    public static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_ERROR = "error";

    private GCMRegistrar() {
    }

    /**
     * The stand-in runs on any device.
     */
    public static void checkDevice(Context context) {
    }

    public static boolean isRegistered(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    public static String getRegistrationId(Context context) {
        // The stored id is always returned here, whereas gcm.jar returns an empty string once the
        // app version has changed since registration.
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    /**
     * Registers the application for the given senders: a new id is kept and announced to the app.
     */
    public static void register(Context context, String... senderIds) {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        // The id is made locally, not issued by Google, and reaches onRegistered before register
        // returns, whereas gcm.jar's arrives later.
        String regId = "APA91" + UUID.randomUUID().toString().replace("-", "");
        getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
        Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
        intent.putExtra(EXTRA_REGISTRATION_ID, regId);
        GCMBaseIntentService.runIntentInService(context, intent, GCMBroadcastReceiver.getDefaultClassName(context));
    }

    public static void unregister(Context context) {
        getPreferences(context).edit().remove(PROPERTY_REG_ID).commit();
        Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
        intent.putExtra(EXTRA_UNREGISTERED, context.getPackageName());
        GCMBaseIntentService.runIntentInService(context, intent, GCMBroadcastReceiver.getDefaultClassName(context));
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
