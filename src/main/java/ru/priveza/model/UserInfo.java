/*
 * Holds a user profile plus the end times of the paid periods, parsed from server JSON. parse
 * requires data.id and reads the profile fields, then parseFlags reads the optional flags and
 * dates. Absent dates are stored as 0, so never paid always counts as expired. AutoReplyMgr takes
 * autoReplyActiveTo from the current user kept in Settings, so a refreshed UserInfo is what moves
 * that period on.
 */
package ru.priveza.model;

import java.util.Date;

import org.json.JSONObject;

import ru.priveza.dao.api.exception.ApiJsonException;

/**
 * A user of the service: the current user (/users/me) and, through ContactInfo, each contact.
 * Beside the profile it carries the paid call-notify state.
 */
public class UserInfo extends JSONModel<UserInfo> {

    /**
     * Server user id; 0 until it is set or parsed.
     */
    protected int id;

    protected String name;

    protected String picture;

    /**
     * null when absent from the JSON.
     */
    protected String msisdn;

    protected boolean msisdnVerified;

    protected boolean callNotify;

    /**
     * Epoch ms; 0 means never paid, which isCallNotifyLocked treats as locked.
     */
    protected long callNotifyActiveTo;

    /**
     * Filled from the JSON key "autoreplyActiveTo"; AutoReplyMgr compares it with the clock.
     */
    protected long autoReplyActiveTo;

    public UserInfo() {
        super();
    }

    /**
     * Sets the profile only; the flags stay false and the paid periods 0.
     */
    public UserInfo(int id, String name, String picture, String msisdn) {
        super();
        this.id = id;
        this.name = name;
        this.picture = picture;
        this.msisdn = msisdn;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    /**
     * True when the name is missing or blank.
     */
    public boolean isEmptyName() {
        // For example, "  " gives true and "A" gives false.
        return name == null || name.trim().length() == 0;
    }

    public boolean isMsisdnVerified() {
        return msisdnVerified;
    }

    public void setMsisdnVerified(boolean msisdnVerified) {
        this.msisdnVerified = msisdnVerified;
    }

    /**
     * For the current user: call notify is switched on. For a contact: the contact can get it.
     */
    public boolean isCallNotify() {
        return callNotify;
    }

    public void setCallNotify(boolean callNotify) {
        this.callNotify = callNotify;
    }

    /**
     * End of the paid call-notify period, epoch ms; 0 when never paid.
     */
    public long getCallNotifyActiveTo() {
        return callNotifyActiveTo;
    }

    public void setCallNotifyActiveTo(long callNotifyActiveTo) {
        this.callNotifyActiveTo = callNotifyActiveTo;
    }

    /**
     * End of the paid auto-reply period, epoch ms; 0 when never paid.
     */
    public long getAutoReplyActiveTo() {
        return autoReplyActiveTo;
    }

    public void setAutoReplyActiveTo(long autoReplyActiveTo) {
        this.autoReplyActiveTo = autoReplyActiveTo;
    }

    /**
     * Locked while the paid period has not begun or has ended.
     */
    public boolean isCallNotifyLocked() {
        // At exactly the end millisecond the feature is still unlocked; an end of 0 is always
        // locked.
        return callNotifyActiveTo < System.currentTimeMillis();
    }

    /**
     * Reads a whole /users/me response: {"data":{"id","msisdn","name","picture",
     * "msisdnVerified","callNotify","callNotifyActiveTo"}}.
     */
    @Override
    public UserInfo parse(JSONObject json) throws ApiJsonException {
        try {
            // data and id are required, and a missing one throws and is wrapped below. The other
            // profile fields become null when their key is absent.
            JSONObject data = json.getJSONObject("data");
            id = data.getInt("id");
            msisdn = data.has("msisdn") ? data.getString("msisdn") : null;
            name = data.has("name") ? data.getString("name") : null;
            picture = data.has("picture") ? data.getString("picture") : null;
            // The flags are read last, after the required id has been parsed.
            parseFlags(data);
            return this;
        } catch (Exception e) {
            throw new ApiJsonException("Error extracting UserInfo from JSON " + json, e);
        }
    }

    /**
     * The fields a user and a contact share beyond the profile.
     */
    protected void parseFlags(JSONObject data) throws ApiJsonException {
        // optBoolean gives false when the key is absent.
        msisdnVerified = data.optBoolean("msisdnVerified");
        callNotify = data.optBoolean("callNotify");
        // A null result from parseDate is stored as 0.
        Date activeTo = parseDate(data, "callNotifyActiveTo");
        callNotifyActiveTo = activeTo != null ? activeTo.getTime() : 0;
        // The JSON key writes "autoreply" in lower case, unlike the field name.
        activeTo = parseDate(data, "autoreplyActiveTo");
        autoReplyActiveTo = activeTo != null ? activeTo.getTime() : 0;
    }

    @Override
    public String toString() {
        // The flags and paid periods are left out of the text.
        return "UserInfo{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", msisdn='" + msisdn + '\'' +
                ", picture='" + picture + '\'' +
                '}';
    }
}
