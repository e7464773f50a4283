/*
 * Extends Place with the message extras and can be built from an Android fix, copied from any
 * Coordinates, or parsed from server JSON. AutoReplyMgr stores it with Gson, so all instance
 * fields are written and read back by name. time comes from the superclass and drives isJust.
 * generateDisplayMessage builds the human-readable text from the name or address, the comment, or
 * the bare coordinates.
 */
package ru.priveza.model;

import android.location.Location;

import java.util.Date;

import org.json.JSONObject;

import ru.priveza.dao.api.exception.ApiJsonException;

/**
 * A place as sent or received in a message: the place fields plus the sender's comment, an
 * attached photo, the live share it starts, and the speed and movement of a tracked point.
 */
public class Position extends Place {

    /**
     * A position this many milliseconds old or newer counts as just taken.
     */
    public static final long JUST_TIME = 60 * 1000L;

    /**
     * The sender's text; null when absent from the server JSON.
     */
    protected String comment;

    /**
     * Filled from the JSON field "photo".
     */
    protected String picture;

    /**
     * isLive checks the end and expiry of this Live.
     */
    protected Live live;

    /**
     * Whole km/h; stays 0 when the fix carried no speed.
     */
    protected int speedKm;

    protected boolean moving;

    protected boolean startLive;

    /**
     * An empty position for parse or Gson to fill.
     */
    public Position() {
        super();
    }

    public Position(double latitude, double longitude, int radius) {
        super(latitude, longitude, radius);
    }

    /**
     * Speed is converted from m/s to whole km/h; the time is the fix time.
     */
    public Position(Location location) {
        // The float accuracy is truncated, so 9.8 m becomes 9.
        super(location.getLatitude(), location.getLongitude(), (int) location.getAccuracy());
        setTime(new Date(location.getTime()));
        if (location.hasSpeed()) {
            // m/s times 3.6, rounded; for example, 3 m/s is 10.8 km/h, stored as 11.
            speedKm = Math.round(location.getSpeed() * 3.6f);
        }
    }

    /**
     * Copies what the source holds: only the point from Coordinates, the place fields from a
     * Place, and everything from a Position.
     */
    public Position(Coordinates copy) {
        super(copy);
        // The id, name, address and time are copied through setters, and only when the source is a
        // Place or a subclass of it.
        if (copy instanceof Place) {
            Place place = (Place) copy;
            setId(place.getId());
            setName(place.getName());
            setAddress(place.getAddress());
            setTime(place.getTime());
        }
        if (copy instanceof Position) {
            Position position = (Position) copy;
            comment = position.comment;
            picture = position.picture;
            // Only the reference is assigned, so both positions share one Live object.
            live = position.live;
            speedKm = position.speedKm;
            moving = position.moving;
            startLive = position.startLive;
        }
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public Live getLive() {
        return live;
    }

    public void setLive(Live live) {
        this.live = live;
    }

    /**
     * True while a live share is attached and has not ended.
     */
    public boolean isLive() {
        // A share with no end counts as not live; otherwise live.isExpired decides.
        return live != null && live.getEnd() != null && !live.isExpired();
    }

    public int getSpeedKm() {
        return speedKm;
    }

    public void setSpeedKm(int speedKm) {
        this.speedKm = speedKm;
    }

    public boolean isMoving() {
        return moving;
    }

    public void setMoving(boolean moving) {
        this.moving = moving;
    }

    public boolean isStartLive() {
        return startLive;
    }

    public void setStartLive(boolean startLive) {
        this.startLive = startLive;
    }

    /**
     * True when the position was taken within the last minute.
     */
    public boolean isJust() {
        // Strictly under 60000 ms, and a null time is never just. A time in the future also counts
        // as just, since the difference is negative.
        return time != null && System.currentTimeMillis() - time.getTime() < JUST_TIME;
    }

    /**
     * Text for a notification or an SMS: the place name (or the address), then the comment in
     * quotes, e.g. "Дом «буду в 8»". With neither, the coordinates.
     */
    public String generateDisplayMessage() {
        StringBuilder result = new StringBuilder();
        // An empty name falls back to the address, even when the address is empty as well.
        String place = name != null && name.length() > 0 ? name : address;
        if (place != null && place.length() > 0) {
            result.append(place);
        }
        if (comment != null && comment.length() > 0) {
            if (result.length() > 0) {
                result.append(' ');
            }
            // For example, an empty name, address "Arbat 1" and comment "here" give Arbat 1
            // «here».
            result.append('«').append(comment).append('»');
        }
        if (result.length() == 0) {
            // For example, with no name, address or comment the text is "55.755800, 37.617300".
            result.append(getShortLatitude()).append(", ").append(getShortLongitude());
        }
        return result.toString();
    }

    /**
     * Reads the server's position object: the place fields plus time, "photo" and comment.
     */
    @Override
    public Position parse(JSONObject p) throws ApiJsonException {
        // super.parse fills the point and place fields first. time is then set from "time" with
        // parseDate, replacing whatever the superclass set.
        super.parse(p);
        setTime(parseDate(p, "time"));
        // With a null fallback, a missing field gives null rather than an empty string.
        picture = p.optString("photo", null);
        comment = p.optString("comment", null);
        return this;
    }

    @Override
    public String toString() {
        // The picture, speed, moving and startLive fields are left out of the text.
        return "Position{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                ", radius=" + radius +
                ", name='" + name + '\'' +
                ", address='" + address + '\'' +
                ", comment='" + comment + '\'' +
                ", time=" + time +
                ", live=" + live +
                '}';
    }
}
