/*
 * One entry of a contact's message history. It is either built locally around outgoing text or
 * filled by parse from a server JSON item with its time, direction, optional message and optional
 * position.
 */
package ru.priveza.model;

import java.util.Date;

import org.json.JSONObject;

import ru.priveza.dao.api.exception.ApiJsonException;

public class HistoryItem extends JSONModel {

    private Date time;
    private boolean isIncoming;
    private Position position;
    private long id;
    private String message;

    public HistoryItem() {
        super();
    }

    /**
     * An outgoing text message, such as the "Ok" answer to a request; its time is set once sent.
     */
    public HistoryItem(String message) {
        super();
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public Date getTime() {
        return time;
    }

    public boolean isIncoming() {
        return isIncoming;
    }

    public Position getPosition() {
        return position;
    }

    public long getId() {
        return id;
    }

    @Override
    public HistoryItem parse(JSONObject item) throws ApiJsonException {
        try {
            // A missing id reads 0 and a missing time reads null. incoming is the one required
            // key, so its absence, or a date that fails to parse, makes parse throw
            // ApiJsonException.
            id = item.optLong("id");
            time =  parseDate(item, "time");
            isIncoming = item.getBoolean("incoming");
            message = item.has("message") ? item.getString("message") : null;
            // Uses the same field mapping as ContactInfo.parse: absent coordinates and radius
            // become 0, and the JSON key "photo" fills picture.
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
            // Returns this, so a new instance can be created and parsed in one expression.
            return  this;
        } catch (Exception e) {
            throw new ApiJsonException("Error extracting HistoryItem from JSON " + item, e);
        }

    }


}
