/*
 * A mutable point parsed from server JSON through JSONModel. distance uses the haversine formula
 * on a sphere of 6371 km. equals and hashCode cover latitude and longitude only, so changing
 * either through a setter after the point is put in a hash set or map breaks lookups there. getLat
 * and getLatitude return the same field.
 */
package ru.priveza.model;

import android.location.Location;

import java.util.Locale;

import org.json.JSONObject;

import ru.priveza.dao.api.exception.ApiJsonException;

/**
 * A point on the map: latitude and longitude in degrees and an accuracy radius in metres.
 * Two points are equal when their latitude and longitude are; the radius takes no part.
 */
public class Coordinates extends JSONModel<Coordinates> {

    /**
     * A fix whose radius is below this many metres counts as accurate.
     */
    public static final int ACCURACY_RADIUS = 55;

    /**
     * Mean Earth radius in metres, used by distance.
     */
    private static final double EARTH_RADIUS = 6371000;

    protected double latitude;

    protected double longitude;

    /**
     * Accuracy radius in metres; 0 when none was given.
     */
    protected int radius;

    /**
     * An empty point for parse to fill. Until then it is 0,0, which isCorrect rejects.
     */
    public Coordinates() {
        super();
    }

    public Coordinates(double latitude, double longitude) {
        this(latitude, longitude, 0);
    }

    public Coordinates(double latitude, double longitude, int radius) {
        super();
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public Coordinates(Location location) {
        // The float accuracy is truncated, so 12.9 becomes 12.
        this(location.getLatitude(), location.getLongitude(), (int) location.getAccuracy());
    }

    public double getLat() {
        return latitude;
    }

    public double getLng() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    /**
     * Great-circle distance to the other point in whole metres.
     */
    public int distance(Coordinates other) {
        // Haversine: a is the squared half-chord between the points. For example, 0,0 to 0,1 comes
        // out at about 111195 m.
        double lat1 = Math.toRadians(latitude);
        double lat2 = Math.toRadians(other.getLat());
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(other.getLng() - longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // Rounded to the nearest metre; the largest result is half the circumference, about 20015
        // km, well within int.
        return (int) Math.round(EARTH_RADIUS * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
    }

    /**
     * A real point: inside the coordinate ranges and not the 0,0 of an unset value.
     */
    public boolean isCorrect() {
        // For example, 0,0 is false, 91,10 is false and 0,10 is true; NaN fails the range tests.
        return Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180 && (latitude != 0 || longitude != 0);
    }

    public boolean isAccuracy() {
        // The test is strict: 54 counts as accurate and 55 does not. The default radius of 0
        // counts as accurate.
        return radius < ACCURACY_RADIUS;
    }

    /**
     * Latitude with six decimals and a dot, e.g. "55.755800".
     */
    public String getShortLatitude() {
        return String.format(Locale.US, "%.6f", latitude);
    }

    public String getShortLongitude() {
        return String.format(Locale.US, "%.6f", longitude);
    }

    @Override
    public Coordinates parse(JSONObject o) throws ApiJsonException {
        try {
            // Latitude and longitude are required, since getDouble throws without them; radius
            // becomes 0 when missing.
            latitude = o.getDouble("latitude");
            longitude = o.getDouble("longitude");
            radius = o.optInt("radius");
            return this;
        } catch (Exception e) {
            throw new ApiJsonException("Error extracting Coordinates from JSON " + o, e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Coordinates)) {
            return false;
        }
        Coordinates that = (Coordinates) o;
        // With Double.compare, 0.0 and -0.0 differ and NaN equals itself, which matches the
        // doubleToLongBits used in hashCode.
        return Double.compare(that.latitude, latitude) == 0 && Double.compare(that.longitude, longitude) == 0;
    }

    @Override
    public int hashCode() {
        // Each coordinate is hashed as Double.hashCode does and the two are combined with 31. The
        // radius is left out to match equals.
        long temp = Double.doubleToLongBits(latitude);
        int result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitude);
        return 31 * result + (int) (temp ^ (temp >>> 32));
    }

    @Override
    public String toString() {
        return "Coordinates{" + latitude + "," + longitude + ", radius=" + radius + '}';
    }
}
