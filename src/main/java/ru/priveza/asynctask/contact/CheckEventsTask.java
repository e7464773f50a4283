/*
 * Base for background tasks that fetch the server's contact list and raise a broadcast when the
 * first contact carries an update newer than the last notification. Subclasses supply
 * doInBackground and can use startTime, which onPreExecute records, to measure elapsed time.
 * updateContacts refreshes the cached contacts. On a new event it fetches that contact again,
 * stores its history separately and passes it to sendEvent. sendEvent sends an ordered broadcast
 * with the INTENT action, restricted to the app's own package.
 */
package ru.priveza.asynctask.contact;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.asynctask.NotifyTask;
import ru.priveza.asynctask.listener.TaskResultListener;
import ru.priveza.dao.AppCache;
import ru.priveza.dao.Settings;
import ru.priveza.dao.api.ApiMgr;
import ru.priveza.dao.api.exception.ApiException;
import ru.priveza.model.ContactInfo;

public abstract class CheckEventsTask extends NotifyTask<Void, Void, Object> {

    protected static Logger logger = LoggerFactory.getLogger("GS.CheckEventsTask");
    public static final String INTENT = "ru.priveza.intent.action.CHECK_EVENTS_TASK";
    Context context = null;
    ApiMgr apiMgr = null;
    AppCache appCache = null;
    long startTime;

    public CheckEventsTask(Context context) {
        this(context, null);
    }

    public CheckEventsTask(Context context, TaskResultListener listener) {
        super(listener);
        // Only the application context is kept, so the task holds no reference to the passed
        // Activity.
        this.context = context.getApplicationContext();
        apiMgr = App.getApiMgr(context);
        appCache = App.getAppCache(context);
    }

    @Override
    protected void onPreExecute() {
        logger.debug("onPreExecute");
        startTime = System.currentTimeMillis();
    }

    protected boolean updateContacts() throws ApiException {
        // An ApiException from the server propagates to the subclass's loop.
        List<ContactInfo> contacts = apiMgr.getContacts();
        boolean hasNotification = false;
        if (!contacts.isEmpty()) {
            appCache.putContacts(contacts);
            // Only the first contact in the returned list is examined.
            ContactInfo contact = contacts.get(0);
            // All three conditions must hold, and the comparison is strict: an update at 1000 ms
            // against a last notification at 900 ms notifies, but 900 against 900 does not.
            if (!contact.isViewed() && contact.getUpdateTime() != null && contact.getUpdateTime().getTime() > Settings.getInstance().getLastNotificationTime()) {
                logger.debug("has new message from " + contact.getId());
                hasNotification = true;
                contact = apiMgr.getContact(contact.getId(), false, true);
                appCache.putHistory(contact.getId(), contact.getHistory());
                // History is cleared before the contact is cached, so it is held only through
                // putHistory.
                contact.setHistory(null);
                appCache.putContact(contact);
                sendEvent(context, contact);
            }
        }
        return hasNotification;
    }

    protected void sendEvent(Context c, ContactInfo contact) {
        Intent i = new Intent();
        Bundle extras = new Bundle();
        extras.putString("name", contact.getName());
        if (contact.getRequestTime() != null)
            extras.putString("time", "" + contact.getRequestTime().getTime());
        if (contact.getPosition() != null) {
            // The position's name is preferred, and its address is used only when the name is
            // null.
            extras.putString("address", contact.getPosition().getName() != null ? contact.getPosition().getName() : contact.getPosition().getAddress());
            extras.putString("time", "" + contact.getPosition().getTime().getTime());
            extras.putString("comment", contact.getPosition().getComment());
        }
        i.putExtra("contactId", contact.getId());
        i.putExtra("messageExtras", extras);
        i.setAction(INTENT);
        // Without a context the intent is built but never sent.
        if (c != null) {
            i.setPackage(c.getPackageName());
            c.sendOrderedBroadcast(i, null);
        }
    }

    @Override
    protected void onCancelled() {
        logger.debug("onCancelled");
    }
}
