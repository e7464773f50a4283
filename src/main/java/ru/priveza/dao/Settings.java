/*
 * Keeps the app's persisted state in the application context's default SharedPreferences behind
 * one process-wide instance: auth token, device token, current user fields, registration-flow
 * values, wizard and welcome flags, per-slot live-share settings, call-notify state and assorted
 * timestamps. createInstance must run before getInstance returns anything but null, and
 * constructing the instance migrates legacy keys once through mapOldSettings. Every write goes
 * through an editor and commit, so it is written out before the setter returns. Many flags are
 * time windows: a stored epoch-millisecond value is compared with System.currentTimeMillis, and a
 * missing key reads as 0, which puts it far in the past. login and logout keep the stored token
 * and APIManager's token in step.
 */
package ru.priveza.dao;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ru.priveza.utils.Utils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.R;
import ru.priveza.api.APIManager;
import ru.priveza.model.AuthResponse;
import ru.priveza.model.Position;
import ru.priveza.model.UserInfo;
import ru.priveza.ui.map.MapFragment;

public class Settings {
    /**
     * Preference key names; renaming one leaves values already stored under the old name unread.
     */
    public static final String SIM_IMSI = "sim_imsi";
    public static final String SERVER_VERSION_CODE = "server_version_code";
    public static final String SERVER_TIME_OFFSET = "server_time";


    public static final String USER_ID = "user_id";
    public static final String DEVICE_TOKEN = "device_token";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String SERVER_APP_LINK = "server_app_link";
    public static final String MSISDN = "msisdn";
    public static final String USER_NAME = "user_name";
    public static final String USER_PICTURE = "user_picture";
    public static final String WELCOME_COMPLETED = "welcome_completed";
    public static final String WIZARD_COMPLETED = "wizard_completed";
    public static final String CONTACTS_SYNC_TIME = "contacts_sync_time";

    public static final String LAST_ACTION_TIME = "last_action_time";
    public static final String LAST_NOTIFICATION_TIME = "last_notification_time";
    public static final String LAST_UPDATE_SERVER_SETTINGS = "last_update_server_settings";

    public static final String LAST_CONTACT_ID = "last_contact_id";

    public static final String LOGIN_TIME = "login_time";
    public static final String GOAL_VIEWED = "goal_viewed";
    public static final String CHECKIN_TIMES = "checkin_times";
    public static final String LAST_REQUEST_TIME = "last_request_time";
    public static final String APP_OPEN_TIME = "app_open_time";
    /**
     * These prefixes end with a dot and get a job key or slot index appended, e.g. LIVE_DURATION +
     * 2 gives the key "live_duration.2".
     */
    public static final String LAST_START_TIME = "last_start_time.";
    public static final String LIVE_DURATION = "live_duration.";
    public static final String LIVE_ENABLED = "live_enabled.";
    public static final String PATTERN_COMMENT = "pattern_comment.";
    public static final String MAP_TYPE = "map_type";
    public static final String CALL_NOTIFY_ENABLED = "call_notify_enabled";
    public static final String CALL_NOTIFY_ACTIVE_TO = "call_notify_active_to";
    public static final String AUTO_REPLY_ACTIVE_TO = "auto_reply_active_to";
    public static final String CONTACTS_ACCESS = "contacts_access";
    public static final String QUICK_CAPTURE = "quick_capture";
    public static final String MSISDN_VERIFIED = "msisdn_verified";

    /**
     * Minutes a live share lasts until the user picks another duration.
     */
    public static final int DEFAULT_LIVE_DURATION = 30;
    /**
     * A user counts as new for this long after the first login.
     */
    public static final long NEW_USER_TIME = 7 * 24 * 60 * 60 * 1000L;

    /**
     * Replaced with the application context whenever createInstance is called again.
     */
    Context context;
    /**
     * Stays null until createInstance runs, so getInstance returns null before that.
     */
    private static Settings instance;
    private SharedPreferences settings;
    /**
     * Window in milliseconds (60 s) after the code was sent during which isWaitingRegistrationCode
     * is true.
     */
    public static final long REG_CODE_LIVE_TIME = 60 * 1000;
    /**
     * Matches a fixed prefix, optional whitespace and a run of 3 or 4 digits in group 1; find lets
     * the match start anywhere in the SMS body.
     */
    private static final Pattern SMS_CODE_PATTERN = Pattern.compile("\u0412\u0430\u0448 \u043a\u043e\u0434:\\s*(\\d{3,4})\\D*");
    protected final static Logger logger = LoggerFactory.getLogger("GS.Settings");
    /**
     * settings must be assigned before mapOldSettings, because the migration reads and writes
     * through it.
     */
    private Settings(Context context) {
        this.context = context;
        settings = PreferenceManager.getDefaultSharedPreferences(this.context);
        mapOldSettings();
    }

    synchronized public static Settings getInstance() {
        return Settings.instance;
    }

    /**
     * A second call keeps the loaded preferences and only swaps the context; both branches keep
     * the application context rather than the caller's.
     */
    synchronized public static void createInstance(Context context) {
        if (Settings.instance == null)
            Settings.instance = new Settings(context.getApplicationContext());
        else
            Settings.instance.context = context.getApplicationContext();
    }



    /**
     * Purely local: true whenever a non-empty access token is stored, without asking the server
     * whether it is still valid.
     */
    public boolean isAuthenticated() {
        return !Utils.isEmpty(getAccessToken());
    }

    public String getAccessToken() {
        return getString(ACCESS_TOKEN, null);
    }

    /**
     * Clears the tokens, registration send time and user fields, then APIManager's token;
     * LOGIN_TIME, wizard flags and other keys stay, so isNewUser still counts from the first
     * login.
     */
    public void logout() {
        remove(ACCESS_TOKEN);
        remove(DEVICE_TOKEN);
        resetRegistrationCode();
        setCurrentUser(null);
        APIManager.setAccessToken(null);
    }

    /**
     * Does nothing when the response or its token is null. LOGIN_TIME is written only while it is
     * still 0, so relogging does not restart the NEW_USER_TIME window.
     */
    public void login(AuthResponse response) {
        if (response != null && response.getAccessToken() != null) {
            logger.debug("LOGIN: " + response);
            putString(ACCESS_TOKEN, response.getAccessToken());
            if (getLong(LOGIN_TIME, 0) == 0) {
                putLong(LOGIN_TIME, System.currentTimeMillis());
            }
            setCurrentUser(response.getUser());
            APIManager.setAccessToken(response.getAccessToken());
        }
    }

    /**
     * Read from string resources, not from the preferences.
     */
    public String getGCMId() {
        return context.getString(R.string.gcm_id);
    }

    public String getDeviceToken() {
        return getString(DEVICE_TOKEN, null);
    }

    public void setDeviceToken(String deviceToken) {
        putString(DEVICE_TOKEN, deviceToken);
    }


    public boolean isWelcomeCompleted() {
        // True only within 10 minutes of setWelcomeCompleted: set at T, it is true at T+9 min and
        // false at T+11 min. It calls settings.getLong directly, so unlike getLong a wrongly typed
        // value would throw here.
        return System.currentTimeMillis() - settings.getLong(WELCOME_COMPLETED, 0) < 10 * 60 * 1000;
    }

    public void setWelcomeCompleted() {
        putLong(WELCOME_COMPLETED, System.currentTimeMillis());
    }


    public boolean isWizardCompleted() {
        return getBoolean(WIZARD_COMPLETED, false);
    }

    public void setWizardCompleted() {
        putBoolean(WIZARD_COMPLETED, true);
    }

    public String getSimIMSI() {
        return settings.getString(SIM_IMSI, null);
    }

    public void setSimIMSI(String value) {
        putString(SIM_IMSI, value);
    }

    /**
     * A null value removes the key, so later reads return the caller's default rather than a
     * stored null.
     */
    public void putString(String name, String value) {
        if (value == null) {
            remove(name);
        } else {
            SharedPreferences.Editor preferencesEditor = settings.edit();
            preferencesEditor.putString(name, value);
            preferencesEditor.commit();
        }
    }

    public boolean getBoolean(String name, boolean def) {
        return settings.getBoolean(name, def);
    }

    public void putBoolean(String name, boolean value) {
        // commit writes synchronously on the calling thread; the same pattern is used by every
        // setter here.
        SharedPreferences.Editor preferencesEditor = settings.edit();
        preferencesEditor.putBoolean(name, value);
        preferencesEditor.commit();
    }


    public void remove(String name) {
        SharedPreferences.Editor preferencesEditor = settings.edit();
        preferencesEditor.remove(name);
        preferencesEditor.commit();
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String def) {
        return settings.getString(name, def);
    }

    public void putInt(String name, int value) {
        SharedPreferences.Editor preferencesEditor = settings.edit();
        preferencesEditor.putInt(name, value);
        preferencesEditor.commit();
    }

    public void putLong(String name, long value) {
        SharedPreferences.Editor preferencesEditor = settings.edit();
        preferencesEditor.putLong(name, value);
        preferencesEditor.commit();
    }

    /**
     * Any exception, such as the key holding a value of another type, is swallowed and def is
     * returned; getInt below does the same.
     */
    public long getLong(String name, long def) {
        try {
            def = settings.getLong(name, def);
        } catch (Exception ignore) { }
        return def;
    }

    public int getInt(String name, int def) {
        try {
            def = settings.getInt(name, def);
        } catch (Exception ignore) { }
        return def;
    }

    /**
     * Same effect as putInt; setLong below likewise matches putLong.
     */
    public void setInt(String name, int value) {
        SharedPreferences.Editor preferencesEditor = settings.edit();
        preferencesEditor.putInt(name, value);
        preferencesEditor.commit();
    }

    public void setLong(String name, long value) {
        SharedPreferences.Editor preferencesEditor = settings.edit();
        preferencesEditor.putLong(name, value);
        preferencesEditor.commit();
    }



    public String getMsisdn() {
        // getCurrentUser always builds a new object, so this returns the stored MSISDN value, null
        // when none is stored.
        return getCurrentUser() != null ? getCurrentUser().getMsisdn() : null;
    }

    /**
     * Wipes every key, including the access token and the migration-relevant values, in one
     * commit.
     */
    public void removeAllSettings() {
        SharedPreferences.Editor preferencesEditor = settings.edit();
        preferencesEditor.clear().commit();
    }

    private String email;

    /**
     * Returns the first Google account name on the device and caches it in the field. An empty
     * string is cached when there are no accounts or the lookup throws, so later calls return ""
     * without asking AccountManager again; the context argument is used only on the first lookup.
     */
    public String getEmail(Context context) {
        String email;
        if (this.email != null)
            email = this.email;
        else {
            try {
                Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
                List<String> possibleEmails = new LinkedList<>();

                for (Account account : accounts)
                    possibleEmails.add(account.name);

                if (!possibleEmails.isEmpty() && possibleEmails.get(0) != null) {
                    email = possibleEmails.get(0);
                    String[] parts = email.split("@");
                    if (parts.length > 0 && parts[0] != null) {
                        this.email = email;
                    }
                } else {
                    email = "";
                    this.email = "";
                }
            } catch (Exception e) {
                logger.error("", e);
                email = "";
                this.email = "";
            }
        }
        return email;
    }


    public void setServerVersionCode(int value) {
        putInt(SERVER_VERSION_CODE, value);
    }

    public int getServerVersionCode() {
        return getInt(SERVER_VERSION_CODE, 0);
    }

    public String getServerAppLink() {
        return getString(SERVER_APP_LINK);
    }

    public void setServerAppLink(String val) {
        putString(SERVER_APP_LINK, val);
    }

    public void setServerTimeOffset(long time) {
        // Stores local now minus server time: local 1 000 000 and server 999 400 give 600,
        // positive when the local clock is ahead; subtract it from a local time to get server
        // time.
        putLong(SERVER_TIME_OFFSET, System.currentTimeMillis() - time);
    }

    public long getServerTimeOffset() {
        return getLong(SERVER_TIME_OFFSET, 0);
    }

    public boolean isNeedServerSettingsUpdate() {
        // True when the last update is over 72 hours old, and always when none was recorded, since
        // the default 0 makes the difference huge.
        return System.currentTimeMillis() - getLong(LAST_UPDATE_SERVER_SETTINGS, 0) > 72 * 60 * 60 * 1000;
    }

    public void setServerSettingsUpdated() {
        putLong(LAST_UPDATE_SERVER_SETTINGS, System.currentTimeMillis());
    }

    //-------------------register------------------------
    public void setCandidateMsisdn(String value) {
        // Registration-flow values use the tmp_ prefix; logout clears only the send time, not the
        // candidate number.
        putString("tmp_candidate_msisdn", value);
    }
    public String getCandidateMsisdn() {
        return getString("tmp_candidate_msisdn", null);
    }

    public void setRegistrationCodeSendTime() {
        putLong("tmp_reg_code_send_time", System.currentTimeMillis());
    }

    public boolean isWaitingRegistrationCode() {
        // With no send time stored the default 0 makes this false; after
        // setRegistrationCodeSendTime it is true for REG_CODE_LIVE_TIME milliseconds.
        long sendTime = getRegistrationCodeSendTime();
        return System.currentTimeMillis() - sendTime < REG_CODE_LIVE_TIME;
    }

    public long getRegistrationCodeSendTime() {
        return getLong("tmp_reg_code_send_time", 0);
    }

    public void resetRegistrationCode() {
        remove("tmp_reg_code_send_time");
    }


    public List<String> getAllowedSenderIds() {
        // The resource is a comma-separated list; each entry is trimmed, so "A, B" yields ["A",
        // "B"].
        String[] ids = (""+context.getString(R.string.allowed_sender_ids)).split(",");
        List<String> res = new ArrayList<>();
        for(String id : ids) {
            res.add(id.trim());
        }
        return res;
    }

    /**
     * Compares trimmed values case-insensitively; a null or empty address is never allowed.
     */
    public boolean isAllowedSenderId(String address) {
        boolean allowed = false;
        if (!Utils.isEmpty(address)) {
            for(String sender : getAllowedSenderIds()) {
                if (address.trim().equalsIgnoreCase(sender.trim())) {
                    allowed = true;
                    break;
                }
            }
        }
        return allowed;
    }

    /**
     * Returns the 3 or 4 captured digits, or null for an empty message or text without the
     * expected prefix.
     */
    public String getAuthCodeFromSMS(String message) {
        String res = null;
        if (!Utils.isEmpty(message)) {
            Matcher matcher = SMS_CODE_PATTERN.matcher(message);
            if (matcher.find()) {
                try {
                    res = matcher.group(1).trim();
                } catch (Exception ignore) {
                }
            }
        }
        return res;
    }

    public String getUserPicture() {
        return getCurrentUser() != null ? getCurrentUser().getPicture() : null;
    }

    public String getUserName() {
        return getCurrentUser() != null ? getCurrentUser().getName() : null;
    }

    public void setCurrentUser(UserInfo user) {
        // Only a user with a positive id is written. Name and picture go through putString, so
        // null values remove those keys, while MSISDN is overwritten only when non-null and a
        // previously stored number survives. Any other input, null included, clears all eight user
        // keys.
        if (user != null && user.getId() > 0) {
            putInt(USER_ID, user.getId());
            putString(USER_NAME, user.getName());
            putString(USER_PICTURE, user.getPicture());
            if (user.getMsisdn() != null)
                putString(MSISDN, user.getMsisdn());
            putBoolean(MSISDN_VERIFIED, user.isMsisdnVerified());
            putBoolean(CALL_NOTIFY_ENABLED, user.isCallNotify());
            putLong(CALL_NOTIFY_ACTIVE_TO, user.getCallNotifyActiveTo());
            putLong(AUTO_REPLY_ACTIVE_TO, user.getAutoReplyActiveTo());
        } else {
            remove(USER_ID);
            remove(USER_NAME);
            remove(USER_PICTURE);
            remove(MSISDN);
            remove(MSISDN_VERIFIED);
            remove(CALL_NOTIFY_ENABLED);
            remove(CALL_NOTIFY_ACTIVE_TO);
            remove(AUTO_REPLY_ACTIVE_TO);
        }
    }

    public UserInfo getCurrentUser() {
        // Never returns null; with nothing stored the id is 0 and name, picture and MSISDN are
        // null, which callers must treat as no user.
        UserInfo user = new UserInfo(getInt(USER_ID, 0), getString(USER_NAME), getString(USER_PICTURE), getString(MSISDN));
        user.setMsisdnVerified(getBoolean(MSISDN_VERIFIED, false));
        user.setCallNotify(isCallNotifyEnabled());
        user.setCallNotifyActiveTo(getCallNotifyActiveTo());
        user.setAutoReplyActiveTo(getLong(AUTO_REPLY_ACTIVE_TO, 0));
        return user;
    }

    /**
     * Copies only when the new key is empty; the old key is removed either way, so it is read on
     * one start only.
     */
    private void mapOldProperty(String oldName, String newName) {
        try {
            String value = getString(oldName);
            // Exceptions are swallowed so that a bad legacy value cannot make construction fail.
            if (value != null && (getString(newName) == null)) {
                putString(newName, value);
            }
            remove(oldName);
        } catch (Exception ignore) { }
    }

    public void setContactsSyncTime() {
        setLong(CONTACTS_SYNC_TIME, System.currentTimeMillis());
    }

    public boolean isNeedContactsSync() {
        // True once 24 hours have passed since setContactsSyncTime, or when no sync time was ever
        // stored.
        return System.currentTimeMillis() - getLong(CONTACTS_SYNC_TIME, 0) > 24 * 60 * 60 * 1000;
    }

    protected void mapOldSettings() {
        UserInfo legacy = null;
        // The legacy user must be built before the mapOldProperty calls, because they delete the
        // old keys it reads from; userId falls back to 0 when missing or not numeric.
        if (getString("phoneNumber") != null) {
            legacy = new UserInfo(Utils.toInt(getString("userId"), 0), getString("userName"), getString("userPictureURL"), getString("phoneNumber"));
        }
        mapOldProperty("accessToken", ACCESS_TOKEN);
        mapOldProperty("registrationID", DEVICE_TOKEN);
        mapOldProperty("phoneNumber", MSISDN);
        mapOldProperty("userName", USER_NAME);
        mapOldProperty("userPictureURL", USER_PICTURE);
        if (legacy != null) {
            // Runs after the copies so the user fields, including the verified and call-notify
            // flags, are written as one set.
            setCurrentUser(legacy);
            remove("userId");
        }

        // The old value is read with getLong; if it was stored as another type the read falls back
        // to 0 and nothing is migrated. Only positive ids are carried over, narrowed to int.
        long oldContact = getLong("lastContactID", 0);
        if (oldContact > 0) {
            setLastContactId((int)oldContact);
            remove("lastContactID");
        }

    }

    public int getLastContactId() {
        return getInt(LAST_CONTACT_ID, 0);
    }
    public void setLastContactId(int id) {
        setInt(LAST_CONTACT_ID, id);
    }

    public long getLastActionTime() {
        return getLong(LAST_ACTION_TIME, 0);
    }
    public void updateLastActionTime() {
        putLong(LAST_ACTION_TIME, System.currentTimeMillis());
    }
    public long getLastNotificationTime() {
        return getLong(LAST_NOTIFICATION_TIME, 0);
    }
    public void updateNotificationTime() {
        putLong(LAST_NOTIFICATION_TIME, System.currentTimeMillis());
    }

    public boolean getBoolean(String name) {
        return getBoolean(name, false);
    }

    //-------------------wizard and user------------------------
    /**
     * Marks the wizard as done, so StartActivity opens the contacts from now on.
     */
    public void completeWizard() {
        setWizardCompleted();
    }

    /**
     * The wizard runs for a signed-in user until it is completed, unless a contact was opened
     * before (StartActivity then skips it).
     */
    public boolean isWizardInProgress() {
        return isAuthenticated() && !isWizardCompleted() && getLastContactId() <= 0;
    }

    public void setGoalViewed() {
        putBoolean(GOAL_VIEWED, true);
    }

    /**
     * True for NEW_USER_TIME after the first login on this device.
     */
    public boolean isNewUser() {
        // With LOGIN_TIME unset (0) the difference is far larger than NEW_USER_TIME, so a
        // never-logged-in user is not new.
        return System.currentTimeMillis() - getLong(LOGIN_TIME, 0) < NEW_USER_TIME;
    }

    public int getCheckinTimes() {
        return getInt(CHECKIN_TIMES, 0);
    }

    /**
     * Counts the user's own check-in.
     */
    public void onCheckin(Position position) {
        // Increments the stored count by one per call; the read and write are two separate
        // preference operations.
        putInt(CHECKIN_TIMES, getCheckinTimes() + 1);
    }

    public void setLastRequestTime() {
        putLong(LAST_REQUEST_TIME, System.currentTimeMillis());
    }

    public long getAppOpenTime() {
        return getLong(APP_OPEN_TIME, 0);
    }

    public void updateAppOpenTime() {
        putLong(APP_OPEN_TIME, System.currentTimeMillis());
    }

    /**
     * True when the job of this key has not been started within the last period milliseconds.
     */
    public boolean isTimeToStart(String key, long period) {
        // A job never started has start time 0, so it is due at once; e.g. key "sync" with period
        // 3 600 000 is due again an hour after updateLastStartTime("sync").
        return System.currentTimeMillis() - getLong(LAST_START_TIME + key, 0) >= period;
    }

    public void updateLastStartTime(String key) {
        putLong(LAST_START_TIME + key, System.currentTimeMillis());
    }

    /**
     * Something in the settings needs the user: call notify is on but not paid for.
     */
    public boolean isSettingsWarning() {
        return isCallNotifyEnabled() && isCallNotifyLocked();
    }

    //-------------------live sharing and patterns------------------------
    /**
     * Live share duration in minutes for the pattern (slot) index.
     */
    public int getLiveDuration(int pattern) {
        // Falls back to DEFAULT_LIVE_DURATION (30 minutes) for a slot that was never set.
        return getInt(LIVE_DURATION + pattern, DEFAULT_LIVE_DURATION);
    }

    public void setLiveDuration(int pattern, int minutes) {
        putInt(LIVE_DURATION + pattern, minutes);
    }

    public boolean getLiveEnabled(int pattern) {
        return getBoolean(LIVE_ENABLED + pattern, false);
    }

    public void setLiveEnabled(int pattern, boolean enabled) {
        putBoolean(LIVE_ENABLED + pattern, enabled);
    }

    /**
     * The stored comment of the slot, else its default from R.array.pattern_comments; slot 0
     * is the free one and starts empty.
     */
    public String getPatternComment(int index) {
        String[] defaults = context.getResources().getStringArray(R.array.pattern_comments);
        // An index past the end of the resource array falls back to "".
        return getString(PATTERN_COMMENT + index, index < defaults.length ? defaults[index] : "");
    }

    public void setPatternComment(int index, String comment) {
        putString(PATTERN_COMMENT + index, comment);
    }

    public int getPatternCommentsCount() {
        return context.getResources().getStringArray(R.array.pattern_comments).length;
    }

    /**
     * The slot whose comment this is, or 0 (the free slot) for any other text.
     */
    public int getPatternIndex(String comment) {
        if (!Utils.isEmpty(comment)) {
            // The search starts at 1, so a text that equals slot 0's comment still maps to 0.
            // Matching is exact and case-sensitive, and each pass reloads the resource array
            // through getPatternCommentsCount and getPatternComment.
            for (int i = 1; i < getPatternCommentsCount(); i++) {
                if (comment.equals(getPatternComment(i))) {
                    return i;
                }
            }
        }
        return 0;
    }

    //-------------------map, camera, contacts------------------------
    public MapFragment.MapType getMapType() {
        try {
            // The stored text is parsed as an enum constant name; a missing key gives GOOGLE, and
            // a name that matches no constant is caught and also gives GOOGLE.
            return MapFragment.MapType.valueOf(getString(MAP_TYPE, MapFragment.MapType.GOOGLE.name()));
        } catch (IllegalArgumentException e) {
            return MapFragment.MapType.GOOGLE;
        }
    }

    public boolean isQuickCaptureEnabled() {
        return getBoolean(QUICK_CAPTURE, false);
    }

    public void setQuickCaptureEnable(boolean enabled) {
        putBoolean(QUICK_CAPTURE, enabled);
    }

    public boolean isHasContactsAccess() {
        return getBoolean(CONTACTS_ACCESS, false);
    }

    public void setContactsAccess() {
        putBoolean(CONTACTS_ACCESS, true);
    }

    //-------------------call notify------------------------
    public boolean isCallNotifyEnabled() {
        return getBoolean(CALL_NOTIFY_ENABLED, false);
    }

    public void setCallNotifyEnabled(boolean enabled) {
        putBoolean(CALL_NOTIFY_ENABLED, enabled);
    }

    /**
     * End of the paid period, epoch ms, as the server last reported it with the user.
     */
    public long getCallNotifyActiveTo() {
        return getLong(CALL_NOTIFY_ACTIVE_TO, 0);
    }

    public boolean isCallNotifyLocked() {
        // With no end time reported the default 0 is in the past, so call notify counts as locked
        // until the server sends a later time.
        return getCallNotifyActiveTo() < System.currentTimeMillis();
    }
}
