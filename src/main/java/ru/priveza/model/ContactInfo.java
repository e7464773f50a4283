/*
 * Holds one contact as read from the server, adding to the user fields a last position, a pending
 * request, message history and the kind of device on the other side. parse fills the fields from
 * one JSON item and stamps cacheTime with the moment of reading. getPosition and isHasRequest
 * judge age against the current clock on every call, so the same object can read differently later
 * without any setter being called. The deviceType string drives the isActive, isApp, isRobot and
 * isNavitel checks.
 */
package ru.priveza.model;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import ru.priveza.dao.api.exception.ApiJsonException;

public class ContactInfo extends UserInfo {

    public static final String VK_SERVICE = "external.vk";
    public static final String PM_SERVICE = "external";
    public static final String APP_PREFIX = "app.";
    public static final String ROBOT = "robot";
    public static final String NAVITEL = "navitel";
    /**
     * 30 minutes in milliseconds: 1000 * 60 * 30 = 1,800,000, compared with the age of
     * requestTime.
     */
    public static final long REQUEST_LIVE_TIME = 1000 * 60 * 30;
    /**
     * 15 minutes, 900,000 ms; getPosition hides a position older than this.
     */
    public static final long POSITION_LIVE_TIME = 1000 * 60 * 15;

    /**
     * Package-private, unlike the other fields, so code in this package reads the stored value
     * without the age check in getPosition.
     */
    Position position;
    private boolean hasRequest;
    private Date requestTime;
    private List<HistoryItem> history;
    private Date updateTime;
    private Date requestedTime;
    private boolean viewed;
    private String deviceType;
    private String settingsPage;
    private long cacheTime;
    private boolean watcher;

    public void setPosition(Position position) {
        this.position = position;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setHasRequest(boolean hasRequest) {
        this.hasRequest = hasRequest;
    }

    public void setRequestTime(Date requestTime) {
        this.requestTime = requestTime;
    }


    public List<HistoryItem> getHistory() {
        return history;
    }

    public void setViewed(boolean viewed) {
        this.viewed = viewed;
    }

    public void setHistory(List<HistoryItem> history) {
        this.history = history;
    }

    public Position getPosition() {
        // A position older than 15 minutes, or without a time, reads as null. The stored value is
        // kept, so setPosition with a fresh one restores it.
        if (position != null && (position.getTime() == null || (System.currentTimeMillis() - position.getTime().getTime()) > POSITION_LIVE_TIME)) {
            return null;
        }
        return position;
    }

    public boolean isHasRequest() {
        // True only while the request is under 30 minutes old; without a requestTime its age is
        // unknown and it counts as expired.
        if (hasRequest && requestTime != null && (System.currentTimeMillis() - requestTime.getTime()) < REQUEST_LIVE_TIME) {
            return  true;
        }
        return  false;
    }

    public Date getRequestedTime() {
        return requestedTime;
    }

    public void setRequestedTime(Date requestedTime) {
        this.requestedTime = requestedTime;
    }

    public Date getRequestTime() {
        return requestTime;
    }

    public boolean isViewed() {
        return viewed;
    }

    public String getDeviceType() {
        return deviceType;
    }

    /**
     * Returns the text before the first space, so a name "A B" gives "A". A name with no space, or
     * null, comes back unchanged, and a leading space gives an empty string.
     */
    public String getShortName() {
        if (name != null && name.contains(" ")) {
            return name.split(" ")[0];
        }
        return name;
    }

    /**
     * A contact with the app (or a service) on the other side; without one only SMS reach it.
     */
    public boolean isActive() {
        return deviceType != null;
    }

    /**
     * A partner application, deviceType "app.<name>".
     */
    public boolean isApp() {
        return deviceType != null && deviceType.startsWith(APP_PREFIX);
    }

    public String getAppName() {
        // Strips the four-character "app." prefix, so "app.x" gives "x"; any other device type
        // gives null.
        return isApp() ? deviceType.substring(APP_PREFIX.length()) : null;
    }

    public boolean isRobot() {
        return ROBOT.equals(deviceType);
    }

    public boolean isNavitel() {
        return NAVITEL.equals(deviceType);
    }

    public boolean isCallNotifySupported() {
        // Reads callNotify, a field inherited from the parent class rather than declared here.
        return callNotify;
    }

    public String getSettingsPage() {
        return settingsPage;
    }

    /**
     * When this copy was read from the server, epoch ms.
     */
    public long getCacheTime() {
        return cacheTime;
    }

    public boolean isWatcher() {
        return watcher;
    }

    public void setWatcher(boolean watcher) {
        this.watcher = watcher;
    }

    @Override
    public ContactInfo parse(JSONObject item) throws ApiJsonException {
        try {
            // id is the only key read unconditionally. If it is missing or not an integer, the
            // catch below rethrows it as ApiJsonException with the item text, as it does for any
            // failure in this block.
            id = item.getInt("id");
            name = item.has("name") ? item.getString("name") : null;
            picture = item.has("picture") ? item.getString("picture") : null;
            msisdn = item.has("msisdn") ? item.getString("msisdn") : null;
            // A missing request flag reads false, but a missing viewed flag reads true, so a
            // contact without that key counts as viewed.
            hasRequest = item.optBoolean("request");
            viewed = item.has("viewed") ? item.getBoolean("viewed") : true;
            // parseDate returns null for an absent key, so requestTime becomes null and
            // isHasRequest then reports false.
            requestTime =  parseDate(item, "requestTime");
            updateTime =  item.has("time") ? parseDate(item, "time") : null;
            requestedTime =  item.has("requestedTime") ? parseDate(item, "requestedTime") : null;
            deviceType = item.has("deviceType") ? item.getString("deviceType") : null;
            settingsPage = item.has("settingsPage") ? item.getString("settingsPage") : null;
            parseFlags(item);
            // Set before the position is read, so a failure in the position block still leaves the
            // new cacheTime on this object while the caller gets the exception.
            cacheTime = System.currentTimeMillis();

            // Without a position key, whatever position this object already held stays in place.
            // Missing coordinates and radius become 0, and the JSON key "photo" fills the
            // position's picture.
            if (item.has("position")) {
                JSONObject p = item.getJSONObject("position");
                Position position = new Position();
                position.setLatitude(p.optDouble("latitude", 0));
                position.setLongitude(p.optDouble("longitude", 0));
                position.setRadius(p.optInt("radius"));
                position.setTime(parseDate(p, "time"));
                position.setAddress(p.has("address") ? p.getString("address") : null);
                position.setName(p.has("name") ? p.getString("name") : null);
                position.setPicture(p.has("photo") ? p.getString("photo") : null);
                position.setComment(p.has("comment") ? p.getString("comment") : null);
                this.position = position;
            }
            return  this;
        } catch (Exception e) {
            throw new ApiJsonException("Error extracting ContactInfo from JSON " + item, e);
        }
    }

    @Override
    public String toString() {
        return "ContactInfo{" +
                "id=" + id +
                ", name=" + name +
                ", msisdn=" + msisdn +
                ", hasRequest=" + hasRequest +
                ", position=" + position +
                ", requestTime=" + requestTime +
                ", viewed=" + viewed +
                ", deviceType='" + deviceType + '\'' +
                '}';
    }
}
