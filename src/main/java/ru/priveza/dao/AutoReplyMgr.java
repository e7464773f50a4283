/*
 * Stores all auto-reply state in Settings under the autoreply.* keys, so every instance reads and
 * writes the same values. Each mode change sets the CHANGED flag, which a caller can poll with
 * isChanged and clear with resetChanges. reply handles an incoming request: the static place
 * first, otherwise a fresh location search for trusted contacts, with the answer posted through
 * the API manager on a background task. Payment is checked against autoReplyActiveTo of the
 * current user cached in Settings, and startSubsActivation refreshes that user from the server.
 */
package ru.priveza.dao;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.asynctask.place.AutoReplyLocationSearchTask;
import ru.priveza.dao.api.exception.ApiException;
import ru.priveza.model.Position;
import ru.priveza.utils.Utils;

/**
 * The paid auto-reply: it answers with my position (to the trusted contacts) or with a fixed
 * place (the static reply). The state lives in the settings, so every instance sees the same.
 * Both replies work only while the paid period that the server reports with the current user
 * lasts.
 */
public class AutoReplyMgr {

    protected static final Logger logger = LoggerFactory.getLogger("GS.AutoReply");

    /**
     * Settings keys. POSITION holds a Gson JSON Position, TRUSTED_CONTACTS a comma-separated id
     * list, and CHANGED and LOCATION_ENABLED booleans.
     */
    static final String LOCATION_ENABLED = "autoreply.location";
    static final String POSITION = "autoreply.position";
    static final String TRUSTED_CONTACTS = "autoreply.trusted";
    static final String CHANGED = "autoreply.changed";

    /**
     * enable calls this on the caller's thread before it returns.
     */
    public interface EnablingCompleteListener {
        void onComplete(boolean success);
    }

    /**
     * Used for the API manager, the location search and the App lookup.
     */
    Context context;

    public AutoReplyMgr(Context context) {
        this.context = context;
    }

    public boolean isLocationEnabled() {
        // The stored flag is not cleared when payment lapses; only the reported value turns false,
        // so the mode comes back after a renewal.
        return Settings.getInstance().getBoolean(LOCATION_ENABLED) && !needSubsActivationConfirm();
    }

    public void setLocationEnabled(boolean enabled) {
        // Writes the value and flags a change only when it actually differs, so repeated calls do
        // not mark the mode changed.
        if (Settings.getInstance().getBoolean(LOCATION_ENABLED) != enabled) {
            Settings.getInstance().putBoolean(LOCATION_ENABLED, enabled);
            setChanged();
        }
    }

    public boolean isStaticEnabled() {
        // There is no separate flag: the static reply is on exactly while a position is stored and
        // the period is paid.
        return getPosition() != null && !needSubsActivationConfirm();
    }

    /**
     * The place of the static reply, or null.
     */
    public Position getPosition() {
        String json = Settings.getInstance().getString(POSITION);
        // A missing setting means the static reply is off.
        return json != null ? new Gson().fromJson(json, Position.class) : null;
    }

    /**
     * A position turns the static reply on (only while paid), null turns it off.
     */
    public void enable(Position position, EnablingCompleteListener listener) {
        // Turning the reply off always succeeds; turning it on needs an active paid period.
        boolean success = position == null || !needSubsActivationConfirm();
        if (success) {
            if (position != null) {
                // A position without a time is stamped with the current time before it is stored.
                if (position.getTime() == null) {
                    position.setTime(new Date());
                }
                Settings.getInstance().putString(POSITION, new Gson().toJson(position));
                getApp().getNotificationMgr().notifyAutoReplyEnabled();
            } else {
                Settings.getInstance().remove(POSITION);
                getApp().getNotificationMgr().notifyAutoReplyDisabled();
            }
            setChanged();
        }
        logger.debug("static reply " + position + ": " + success);
        // The listener must not be null. It gets false only when turning on was refused for lack
        // of payment.
        listener.onComplete(success);
    }

    /**
     * A contact asked "where are you?": the static reply posts its place, else the location reply
     * posts my location as found now to a trusted contact (nothing when none is found).
     */
    public void reply(final int contactId) {
        // The static reply wins over the location reply and goes to any contact, not only to
        // trusted ones.
        if (isStaticEnabled()) {
            post(contactId, getPosition());
        } else if (isLocationEnabled() && getTrustedContacts().contains(contactId)) {
            new AutoReplyLocationSearchTask(context, new AutoReplyLocationSearchTask.CompleteListener() {
                @Override
                public void onComplete(Location location) {
                    // Without a fix, nothing is sent.
                    if (location != null) {
                        post(contactId, new Position(location));
                    }
                }
            }).execute();
        }
    }

    /**
     * Sends on a background thread. An ApiException is only logged, so in that case the asker gets
     * no answer.
     */
    private void post(final int contactId, final Position position) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    App.getApiMgr(context).postMessage(contactId, position);
                } catch (ApiException e) {
                    logger.error("", e);
                }
                return null;
            }
        }.execute();
    }

    public List<Integer> getTrustedContacts() {
        List<Integer> ids = new ArrayList<Integer>();
        String list = Settings.getInstance().getString(TRUSTED_CONTACTS);
        if (!Utils.isEmpty(list)) {
            // Splits the stored list on commas and converts each piece with Utils.toInt, passing 0
            // as the second argument; for example "5,7" gives [5, 7].
            for (String id : list.split(",")) {
                ids.add(Utils.toInt(id, 0));
            }
        }
        return ids;
    }

    public void setTrustedContacts(List<Integer> ids) {
        StringBuilder list = new StringBuilder();
        for (Integer id : ids) {
            // Puts a comma only between items, so [5, 7] becomes "5,7". This method always flags a
            // change, even when the list is unchanged.
            list.append(list.length() > 0 ? "," : "").append(id);
        }
        Settings.getInstance().putString(TRUSTED_CONTACTS, list.toString());
        setChanged();
    }

    /**
     * The mode changed since the last resetChanges().
     */
    public boolean isChanged() {
        return Settings.getInstance().getBoolean(CHANGED);
    }

    public void resetChanges() {
        Settings.getInstance().putBoolean(CHANGED, false);
    }

    private void setChanged() {
        Settings.getInstance().putBoolean(CHANGED, true);
    }

    /**
     * The reply is not paid for (or no longer): turning it on needs a purchase first.
     */
    public boolean needSubsActivationConfirm() {
        // Compares the stored end time with the clock. An end of 0, meaning never paid, always
        // counts as not paid.
        return getSubsActiveTo() < System.currentTimeMillis();
    }

    /**
     * End of the paid period, epoch ms, as the server last reported it.
     */
    public long getSubsActiveTo() {
        // Reads the user cached in Settings without a network call, so the value is only as recent
        // as the last setCurrentUser.
        return Settings.getInstance().getCurrentUser().getAutoReplyActiveTo();
    }

    /**
     * After a purchase: reads the paid period back from the server, then runs onComplete on the
     * UI thread.
     */
    public void startSubsActivation(final Runnable onComplete) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Replaces the stored user with the server's copy, which carries the new
                    // auto-reply end. On an ApiException the old user stays.
                    Settings.getInstance().setCurrentUser(App.getApiMgr(context).getCurrentUser());
                } catch (ApiException e) {
                    logger.error("", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the UI thread whether or not the refresh worked. onComplete learns the
                // outcome only by calling needSubsActivationConfirm again.
                setChanged();
                onComplete.run();
            }
        }.execute();
    }

    private App getApp() {
        // The application object must be an App; any other class throws ClassCastException here.
        return (App) context.getApplicationContext();
    }
}
