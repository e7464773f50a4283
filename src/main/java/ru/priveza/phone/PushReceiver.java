/*
 * Handles push broadcasts about a contact. It drops pushes older than the last notification time
 * and read or delivery receipts, wakes the screen, and passes request events to AutoReplyMgr. It
 * then shows a notification through the application's NotificationMgr. For the PUSH action it
 * first refreshes the contact, its history and the contact list from the API on a background
 * thread and notifies afterwards, so the notification reads from a refreshed cache. The last
 * notification time kept in Settings is shared across calls and updated before either path runs.
 */
package ru.priveza.phone;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.RemoteViews;

import ru.priveza.utils.Utils;
import ru.priveza.utils.AndroidUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.R;
import ru.priveza.dao.AutoReplyMgr;
import ru.priveza.dao.Settings;
import ru.priveza.dao.api.exception.ApiException;
import ru.priveza.model.ContactInfo;
import ru.priveza.ui.activity.MainActivity;

public class PushReceiver extends BroadcastReceiver {

    protected final static Logger logger = LoggerFactory.getLogger("GS");
    /**
     * Three seconds in milliseconds, passed to wakeUpScreen.
     */
    public static final int WAKE_UP_SCREEN_DURATION = 3 * 1000;
    /**
     * Hours and minutes in 24-hour form, for example 14:05.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle extras = intent.getBundleExtra("messageExtras");
        // The event time arrives as a string of epoch milliseconds. Without extras, 0 is passed,
        // and 0 is also the default given to Utils.toLong.
        long eventTime = Utils.toLong(extras != null ? extras.getString("time") : 0, 0);
        logger.debug("on Action " + intent.getAction() + ", event time = " + new Date(eventTime));

        // Only a strictly older push is dropped. With a stored time of 1000, an event time of 900
        // returns here, while 1000 goes on.
        if (Settings.getInstance().getLastNotificationTime() > eventTime) {
            logger.debug("Push notificaton expired, return");
            return;
        }

        int contactId = intent.getIntExtra("contactId", 0);
        String event = extras != null ? extras.getString("event") : null;
        // Delivery and read receipts are shown by an open contact page only.
        if (NotificationMgr.EVENT_READ.equalsIgnoreCase(event) || NotificationMgr.EVENT_DELIVERED.equalsIgnoreCase(event)) {
            return;
        }
        // A push without a positive contactId is only logged.
        if (contactId > 0) {
            AndroidUtils.wakeUpScreen(context, WAKE_UP_SCREEN_DURATION);
            // Updates the stored time that the expiry check above compares later pushes with.
            Settings.getInstance().updateNotificationTime();
            logger.debug("received Push notification, send notification");
            if (NotificationMgr.EVENT_REQUEST.equalsIgnoreCase(event)) {
                new AutoReplyMgr(context).reply(contactId);
            }

            // Only the PUSH action refreshes the cache, then notifies. Other actions just show the
            // notification.
            if (intent.getAction().equals("ru.priveza.intent.action.PUSH")) {
                updateContactCache(context, contactId, intent);
            } else {
                showNotification(context, intent, contactId);
            }
        } else {
            logger.error("empty paramater contactId");
        }
    }

    private void showNotification(Context context, Intent intent, int contactId) {
        NotificationMgr notificationMgr = ((App) context.getApplicationContext()).getNotificationMgr();
        // Reads the event again from the extras. A support event goes to the support notification;
        // any other event goes to the contact's notification.
        if (NotificationMgr.EVENT_SUPPORT.equalsIgnoreCase(intent.getBundleExtra("messageExtras").getString("event"))) {
            notificationMgr.notifyAboutSupport(intent);
        } else {
            notificationMgr.notify(intent, contactId);
        }
    }

    /**
     * Runs on its own thread, so onReceive returns before the API calls and the notification
     * finish.
     */
    private void updateContactCache(final Context context, final int contactId, final Intent intent) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ContactInfo contact = App.getApiMgr(context).getContact(contactId, false, true);
                    // History is cached separately and then cleared on the contact, so the cached
                    // contact does not carry the history list.
                    App.getAppCache(context).putHistory(contactId, contact.getHistory());
                    contact.setHistory(null);
                    App.getAppCache(context).putContact(contact);
                    // After the single contact, the whole contact list is fetched and cached as
                    // well.
                    App.getAppCache(context).putContacts(App.getApiMgr(context).getContacts());
                } catch (ApiException e) {
                    logger.error("", e);
                }
                // Runs whether or not an ApiException occurred, so an API error still leads to a
                // notification built from the existing cache.
                showNotification(context, intent, contactId);
            }
        }).start();
    }

    /**
     * Builds a custom-layout notification. The title is the push name; the text is the comment,
     * else the address, else a default string; the time shows the event time as HH:mm, or the
     * current time when none was sent.
     */
    private Notification createNotification(Context context, Intent intent, int contactId) {
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification);
        AndroidUtils.adjustNotificationColors(context, contentView, R.id.title, R.id.text, R.id.time);
        ContactInfo contact = App.getAppCache(context).getContact(contactId);
        setUserPicture(contact, contentView);
        Bundle extras = intent.getBundleExtra("messageExtras");
        contentView.setTextViewText(R.id.title, extras.getString("name"));
        String where = null;
        String address = extras.getString("address");
        String comment = extras.getString("comment");
        if (Utils.isEmpty(comment)) {
            if (Utils.isEmpty(address)) {
                where = context.getString(R.string.notification_where);
            } else {
                where = address;
            }
        } else {
            where = comment;
        }
        contentView.setTextViewText(R.id.text, where);
        Date time = new Date(Utils.toLong(extras.getString("time"), System.currentTimeMillis()));
        String dateStr = TIME_FORMAT.format(time);
        contentView.setTextViewText(R.id.time, dateStr);

        Notification notification = new Notification(R.drawable.notification_icon, extras.getString("message"),
                System.currentTimeMillis());

        notification.contentView = contentView;
        // FLAG_CANCEL_CURRENT replaces a pending intent that matches this one. createOpenIntent
        // puts the contact id into the action, so each contact gets its own.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, createOpenIntent(context, contactId),
                PendingIntent.FLAG_CANCEL_CURRENT);
        notification.contentIntent = contentIntent;
        // Tapping the notification removes it, and it uses the default sound, vibration and
        // lights.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults = Notification.DEFAULT_ALL;
        return notification;
    }

    private void setUserPicture(ContactInfo contact, RemoteViews contentView) {
        try {
            // Without a picture URL the image view is left unset. A loading error is logged and
            // does not stop the notification.
            if (contact != null && !Utils.isEmpty(contact.getPicture())) {
                Bitmap image = App.getImageDownloader().getBitmap(contact.getPicture());
                contentView.setImageViewBitmap(R.id.image, image);
            }
        } catch (Exception e) {
            logger.error("Error loading image photo for contact with ID " + contact.getId(), e);
        }
    }

    private Intent createOpenIntent(Context context, int contactId) {
        Intent openIntent = new Intent(context, MainActivity.class);
        // The id goes into the action because extras are ignored when pending intents are matched,
        // so otherwise every contact's intent would compare equal.
        openIntent.setAction(Intent.ACTION_VIEW + "." + contactId );
        openIntent.putExtra("contactId", contactId);
        return openIntent;
    }

}
