// Stand-in for gcm.jar's base service (see GCMRegistrar): turns GCM intents into the callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    private final String[] senderIds;

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
        this.senderIds = senderIds;
    }

    /**
     * Runs one GCM intent through the app's service class, in-process and at once: the service
     * is created with the caller's application context as its base.
     */
    static void runIntentInService(Context context, Intent intent, String className) {
        // Unlike gcm.jar, which starts the service with startService under a wake lock, this runs
        // it synchronously on the caller's thread and never calls its onCreate.
        try {
            GCMBaseIntentService service = (GCMBaseIntentService) Class.forName(className).newInstance();
            service.attachBaseContext(context.getApplicationContext());
            service.onHandleIntent(intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no GCM service " + className, e);
        } catch (InstantiationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (GCMRegistrar.INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
            String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
            String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
            if (regId != null) {
                onRegistered(context, regId);
            } else if (intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED) != null) {
                onUnregistered(context, GCMRegistrar.getRegistrationId(context));
            } else if (error != null) {
                // Every error goes straight to onError, while gcm.jar first retries
                // SERVICE_NOT_AVAILABLE with backoff.
                onError(context, error);
            }
        } else if (GCMRegistrar.INTENT_FROM_GCM_MESSAGE.equals(action)) {
            onMessage(context, intent);
        }
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);
}
