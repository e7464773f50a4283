/*
 * Extends the coordinate type with an id, a trimmed name, an address and a time, and can fill
 * these from a JSON object after the parent class reads its own fields. Equality and hashing add
 * the name to what the parent compares. isHome and isWork classify a place by matching its name,
 * ignoring case, against alias lists in the app's string array resources.
 */
package ru.priveza.model;

import android.content.Context;

import java.util.Date;

import org.json.JSONObject;

import ru.priveza.R;
import ru.priveza.dao.api.exception.ApiJsonException;

public class Place extends Coordinates {
    public final static int PLACE_RADIUS = 80;

    protected int id;

    protected String name;

    protected String address;

    protected Date time;

    /**
     * Copies only the latitude, longitude and radius; id stays 0 and name, address and time stay
     * null.
     */
    public Place(Coordinates copy) {
        super(copy.getLat(), copy.getLongitude(), copy.getRadius());
    }

    /**
     * Copies every field; the time Date object is shared, not cloned.
     */
    public Place(Place copy) {
        super(copy.getLat(), copy.getLongitude(), copy.getRadius());
        setName(copy.getName());
        setAddress(copy.getAddress());
        setId(copy.getId());
        setTime(copy.getTime());
    }

    public Place(double latitude, double longitude, int radius) {
        super(latitude, longitude, radius);
    }

    public Place() {
        super();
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
        // Trims surrounding spaces, so " Home " is stored as "Home"; null stays null.
        this.name = name != null ? name.trim() : null;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public Place parse(JSONObject o) throws ApiJsonException {
        // The parent's fields are read before the local ones.
        super.parse(o);
        try {
            // A missing key leaves a default: id 0, address and name null. A key whose value has
            // the wrong type lands in the catch.
            setId(o.has("id") ? o.getInt("id") : 0);
            setAddress(o.has("address") ? o.getString("address") : null);
            setName(o.has("name") ? o.getString("name") : null);
            // Returns this, so a new Place can be built and parsed in one expression.
            return this;
        }
        catch (Exception e) {
            // Any failure is wrapped together with the full JSON text, so the log shows which
            // input was rejected.
            throw new ApiJsonException("Error extracting Position from JSON " + o, e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        // Names are compared only when the other object is a Place too
        if (o instanceof Place) {
            Place place = (Place) o;

            if (name != null ? !name.equals(place.name) : place.name != null) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Uses the same name that equals compares, with null hashed as 0, so two equal Places get
        // equal hashes.
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    @Override
    public String toString() {
        return "Place{" +
                ", latitude='" + latitude + "'" +
                ", longitude='" + longitude + "'" +
                ", radius='" + radius + "'" +
                ", name='" + name + "'" +
                ", address='" + address + "'" +
                '}';
    }

    public boolean isHome(Context context) {
        boolean result = false;
        // Reads the alias array on every call. A null name never matches, because
        // equalsIgnoreCase(null) returns false.
        for (String word : context.getResources().getStringArray(R.array.places_home_alias)) {
            if (word.equalsIgnoreCase(getName())) {
                result = true;
                break;
            }
        }
        return result;

    }

    public boolean isWork(Context context) {
        boolean result = false;
        // Same matching as isHome, against the work alias array.
        for (String word : context.getResources().getStringArray(R.array.places_work_alias)) {
            if (word.equalsIgnoreCase(getName())) {
                result = true;
                break;
            }
        }
        return result;
    }
}
