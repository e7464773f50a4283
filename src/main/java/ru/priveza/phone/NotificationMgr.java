/*
 * Builds and posts the app's status-bar notifications: incoming contact messages, watcher connect
 * alerts, support replies and a persistent auto-reply notice. It also plays the connect and
 * disconnect sounds and forwards message text as a broadcast to an external watch app. Contact
 * notifications use the contact id as the notification id, so a new message replaces that
 * contact's earlier one. Support and auto-reply use the fixed ids SUPPORT_NOTIFY_NUMBER and
 * AUTOREPLY_NOTIFY_NUMBER. Contact data comes from the AppCache, and the two MediaPlayers are
 * created once in the constructor and reused for every sound.
 */
package ru.priveza.phone;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.R;
import ru.priveza.TimeConstants;
import ru.priveza.dao.AppCache;
import ru.priveza.dao.AutoReplyMgr;
import ru.priveza.dao.Settings;
import ru.priveza.model.ContactInfo;
import ru.priveza.ui.activity.MainActivity;
import ru.priveza.ui.activity.StartActivity;
import ru.priveza.ui.activity.WebViewActivity;
import ru.priveza.utils.AndroidUtils;
import ru.priveza.utils.TranslitUtil;
import ru.priveza.utils.Utils;

public class NotificationMgr {

    protected final static Logger logger = LoggerFactory.getLogger("GS.NotificationMgr");
    public static final String EVENT_READ = "read";
    public static final String EVENT_OK = "ok";
    public static final String EVENT_INSTALLATION = "installation";
    public static final String EVENT_CHECKIN = "checkin";
    public static final int AUTOREPLY_NOTIFY_NUMBER = 2;
    private Context context;
    public static final String EVENT_REQUEST = "request";
    public static final String EVENT_DELIVERED = "delivered";
    public static final String EVENT_SUPPORT = "support";
    private NotificationManager notificationManager;
    private AppCache appCache;
    public static final int SUPPORT_NOTIFY_NUMBER = 1;
    private AutoReplyMgr autoReplyMgr;
    MediaPlayer watcherConnected;
    MediaPlayer watcherDisconnected;

    public NotificationMgr(Context context) {

        // Keeps the application context so that this long-lived object does not hold on to an
        // Activity.
        this.context = context.getApplicationContext();
        appCache = App.getAppCache(context);
        notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        autoReplyMgr = new AutoReplyMgr(context);
        watcherConnected = MediaPlayer.create(this.context, R.raw.connect);
        watcherDisconnected = MediaPlayer.create(this.context, R.raw.disconnect);
    }

    public void notifyAboutWatcher(int contactId, boolean important) {
        ContactInfo contact = appCache.getContact(contactId);
        if (contact != null) {
            // Only important events play the connect sound and wake the screen; others just update
            // the notification.
            if (important) {
                playWatcherConnectSound();
                AndroidUtils.wakeUpScreen(context, TimeConstants.WAKE_UP_SCREEN_DURATION);
            }
            NotificationCompat.Builder nBuilder = createWatcherNotification(contact);
            if (nBuilder != null) {
                notificationManager.notify(contactId, nBuilder.build());
            }
        }
    }
    public void notifyWatchingFinish() {
        // Also removes the no-clear auto-reply notice, because cancelAll clears every notification
        // this app posted.
        cancelAllNotifications();
        playWatcherDisconnectSound();
    }

    public void notify(Intent intent, int contactId) {
        ContactInfo contact = appCache.getContact(contactId);
        if (contact != null) {
            Settings.getInstance().updateNotificationTime();

            // Expects a "messageExtras" bundle on the intent; if it is absent, the next line
            // throws.
            Bundle messageExtras = intent.getBundleExtra("messageExtras");
            String address = messageExtras.getString("address");
            String msg = messageExtras.getString("comment");
            String event = messageExtras.getString("event");
            // A message with no event and no address is treated as a location request.
            if (event == null && Utils.isEmpty(address)) {
                event = EVENT_REQUEST;
            }

            // Checks run in this order, and the first match picks the text. For example, a plain
            // comment "hi" with an address and no photo or liveTo is shown as «hi», and an empty
            // comment shows the address instead.
            if (EVENT_REQUEST.equalsIgnoreCase(event)) {
                msg = context.getString(R.string.notification_where);
            } else if (EVENT_INSTALLATION.equalsIgnoreCase(event)) {
                msg = context.getString(R.string.notification_installed);
            } else if (EVENT_OK.equalsIgnoreCase(event)) {
                msg = context.getString(R.string.ok);
            } else if (messageExtras.getString("photo") != null) {
                msg = context.getString(R.string.notification_photo);
            } else if (messageExtras.getString("liveTo") != null) {
                msg = context.getString(R.string.notification_live);
            } else if (Utils.isEmpty(msg)) {
                msg = address;
            } else {
                msg = "«" + msg + "»";
            }

            // Uses the sender's "time" value when it can be read as a long, otherwise the current
            // time.
            long when = Utils.toLong(messageExtras.getString("time"), System.currentTimeMillis());
            NotificationCompat.Builder nBuilder = createMessageNotification(contact, when, msg, event, appCache.getNewMessages(contactId));

            if (nBuilder != null) {
                notificationManager.notify(contactId, nBuilder.build());
                AndroidUtils.wakeUpScreen(context, TimeConstants.WAKE_UP_SCREEN_DURATION);
                // The external copy gets the same text as the notification, prefixed with the
                // contact's short name.
                sendToPebble(contact.getShortName() + ": " + msg);
            }
        }
    }

    public void notifyAboutSupport(Intent intent) {
        // Records the notification time, as notify does, before building the support notice.
        Settings.getInstance().updateNotificationTime();

        Bundle messageExtras = intent.getBundleExtra("messageExtras");

        String msg = context.getString(R.string.notification_support);

        long when = Utils.toLong(messageExtras.getString("time"), System.currentTimeMillis());
        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context);

        nBuilder.setSmallIcon(R.drawable.notification_icon);
        nBuilder.setTicker(msg);
        nBuilder.setContentTitle(context.getString(R.string.app_name));
        nBuilder.setContentText(msg);
        // The count badge is the constant 1, and the notification id is the same constant, so a
        // new support reply replaces the one before it.
        nBuilder.setNumber(SUPPORT_NOTIFY_NUMBER);
        nBuilder.setWhen(when);
        nBuilder.setSound(createSound());
        nBuilder.setAutoCancel(true);
        nBuilder.setVibrate(new long[]{0, 100, 200, 200});
        Intent notificationIntent = new Intent(context, WebViewActivity.class);
        // The feedback URL carries the current access token and source=notification as query
        // parameters.
        notificationIntent.putExtra("url", context.getString(R.string.feedback_uri) + "?accessToken=" + Settings.getInstance().getAccessToken() + "&source=notification");
        notificationIntent.putExtra("title", context.getString(R.string.settings_feedback));
        // FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0, so the newest
        // URL and token are used.
        nBuilder.setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        nBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
        notificationManager.notify(SUPPORT_NOTIFY_NUMBER, nBuilder.build());
        AndroidUtils.wakeUpScreen(context, TimeConstants.WAKE_UP_SCREEN_DURATION);
    }

    public void notifyAutoReplyDisabled() {
        notificationManager.cancel(AUTOREPLY_NOTIFY_NUMBER);
    }

    public void notifyAutoReplyEnabled() {
        NotificationCompat.Builder nBuilder = createAutoReplyNotification();
        Notification notify =  nBuilder.build();
        // FLAG_NO_CLEAR keeps the notice through the user's clear-all. Only
        // notifyAutoReplyDisabled or cancelAllNotifications removes it.
        notify.flags |= Notification.FLAG_NO_CLEAR;
        notificationManager.notify(AUTOREPLY_NOTIFY_NUMBER, notify);
    }

    private NotificationCompat.Builder createAutoReplyNotification() {
        logger.debug("Create auto reply notification");
        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context);
        try {
            nBuilder.setSmallIcon(R.drawable.notification_icon_blue);
            nBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.autoreplay_white));
            nBuilder.setTicker("Включен автоответчик");
            nBuilder.setContentTitle("Включен автоответчик");
            // Both the time and the text come from the auto-reply manager's stored position. If it
            // is missing, the exception is logged and the builder is returned with only the fields
            // set before the failure.
            nBuilder.setWhen(autoReplyMgr.getPosition().getTime().getTime());
            nBuilder.setContentText(autoReplyMgr.getPosition().generateDisplayMessage());
            nBuilder.setAutoCancel(false);
            nBuilder.setContentIntent(PendingIntent.getActivity(context, 0,new Intent(context, StartActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
        }
        catch (Exception e) {
            logger.error("", e);
        }
        return nBuilder;
    }

    private Uri createSound() {
        // Tries the default notification sound first, then the default ringtone. When neither
        // exists, null is passed to setSound.
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) != null
            ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            :(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE) != null)
                ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                : null;

    }

    public void cancelAllNotifications() {
        notificationManager.cancelAll();
    }

    public void cancelNotification(int contactId) {
        notificationManager.cancel(contactId);
    }

    private NotificationCompat.Builder createWatcherNotification(ContactInfo contact) {
        logger.debug("Create watcher msg notification for " + contact.getId());
        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context);
        try {
            nBuilder.setSmallIcon(R.drawable.notification_icon_online);
            // Sets the contact's photo, or the default user picture, as the large icon.
            nBuilder.setLargeIcon(getPhoto(contact));

            String msg = context.getString(R.string.notification_watcher);

            nBuilder.setTicker(contact.getShortName() + " " + msg.toLowerCase());
            nBuilder.setContentTitle(contact.getName());
            nBuilder.setContentText(msg);

            // As written, createOpenIntent always returns an intent, so this notification is never
            // auto-cancelled.
            Intent intent = createOpenIntent(contact.getId());
            if (intent != null) {
                nBuilder.setAutoCancel(false);
                nBuilder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            } else {
                nBuilder.setAutoCancel(true);
            }
        }
        catch (Exception e) {
            logger.error("", e);
        }
        return nBuilder;
    }
    private NotificationCompat.Builder createMessageNotification(ContactInfo contact, long when, String msg, String event, int numberOfMessages) {
        logger.debug("Create one msg notification for " + contact.getId());
        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context);
        try {
            nBuilder.setSmallIcon(R.drawable.notification_icon);
            nBuilder.setTicker(contact.getShortName() + ": " + msg);
            nBuilder.setContentTitle(contact.getName());
            nBuilder.setContentText(msg);
            nBuilder.setNumber(numberOfMessages);
            nBuilder.setWhen(when);
            nBuilder.setSound(createSound());

            long[] vibrate = null;
            // Location requests get a longer vibration pattern (three pulses) than other messages
            // (two).
            if (EVENT_REQUEST.equalsIgnoreCase(event)) {
                vibrate = new long[]{0, 100, 200, 300, 200, 700};
            } else {
                vibrate = new long[] {0, 100, 200, 200};
            }
            nBuilder.setVibrate(vibrate);
            // Auto-cancel is switched back off below whenever an open intent exists, which with
            // the current createOpenIntent is every time.
            nBuilder.setAutoCancel(true);
            Intent intent = createOpenIntent(contact.getId());
            if (intent != null) {
                nBuilder.setAutoCancel(false);
                nBuilder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
            }
            nBuilder.setLargeIcon(getPhoto(contact));
        }
        catch (Exception e) {
            logger.error("", e);
        }
        return nBuilder;
    }

    private Intent createOpenIntent(int contactId) {
        Intent intent;
        // While the setup wizard is running, tapping leads back to StartActivity instead of the
        // contact screen.
        if (Settings.getInstance().isWizardInProgress()) {
            intent = new Intent(context, StartActivity.class);
        } else {
            intent = new Intent(context, MainActivity.class);
            // Putting the contact id in the action makes each contact's intent distinct. Otherwise
            // pending intents that share request code 0 would be treated as the same one and
            // overwrite each other's extras.
            intent.setAction(Intent.ACTION_VIEW + "." + contactId);
            intent.putExtra("contactId", contactId);
        }
        return intent;
    }

    private Bitmap getPhoto(ContactInfo contact) {
        Bitmap bitmap = null;
        try {
            if (contact != null && !Utils.isEmpty(contact.getPicture())) {
                // The image is looked up in the image loader's disc cache, keyed by the picture
                // URL. Nothing is downloaded here, so a photo that is not cached falls back to the
                // default picture.
                File imageFile = ImageLoader.getInstance().getDiscCache().get(contact.getPicture());
                if (imageFile != null && imageFile.exists()) {
                    bitmap = BitmapFactory.decodeFile(imageFile.getPath());
                    int heightNotifyPhoto = (int) context.getResources().getDimension(R.dimen.notification_large_icon_height);
                    int widthNotifyPhoto = (int) context.getResources().getDimension(R.dimen.notification_large_icon_width);
                    // Scales to the notification large-icon size from the resources, ignoring the
                    // aspect ratio.
                    bitmap = Bitmap.createScaledBitmap(bitmap, widthNotifyPhoto, heightNotifyPhoto, false);
                } else {
                    bitmap = null;
                }
            }
        }
        catch (Exception e) {
            logger.error("Error loading image photo for contact with ID " + contact, e);
        }
        // Covers a contact with no picture, a photo missing from the cache and any error during
        // decoding.
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.nouserpic);
        }
        return bitmap;
    }

    public void playWatcherConnectSound() {
        // The sound is skipped in no-sound mode, but the 50 ms vibration below always runs.
        if (!AndroidUtils.isNoSoundMode(context)) {
            watcherConnected.start();
        }
        AndroidUtils.vibrate(context, 50);
    }

    public void playWatcherDisconnectSound() {
        if (!AndroidUtils.isNoSoundMode(context)) {
            watcherDisconnected.start();
        }
    }


    public void sendToPebble(String message) {
        try {
            final Intent i = new Intent("com.getpebble.action.SEND_NOTIFICATION");

            Map<String, String> data = new HashMap<String, String>();
            // The title depends only on the device language: one app name when the default locale
            // language is "ru", the other otherwise.
            data.put("title", Locale.getDefault().getLanguage().equalsIgnoreCase("ru") ? "PriveZa" : "GeoMe");
            // The body is transliterated before it is sent.
            data.put("body", TranslitUtil.translit(message));
            final JSONObject jsonData = new JSONObject(data);
            // The payload is a JSON array holding a single object with "title" and "body".
            final String notificationData = new JSONArray().put(jsonData).toString();

            i.putExtra("messageType", "PEBBLE_ALERT");
            i.putExtra("sender", "GeoMe");
            i.putExtra("notificationData", notificationData);

            logger.debug("send notification to pebble");
            // Sent as a broadcast. Any failure while building or sending is logged and not
            // rethrown.
            context.sendBroadcast(i);
        }
        catch (Exception e) {
            logger.error("", e);
        }
    }
}
