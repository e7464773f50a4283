/*
 * Great-circle helper on a sphere, working in radians.
 */
package ru.priveza.utils.geo;

import ru.priveza.model.Coordinates;

/**
 * Geometry on the Earth's surface.
 */
public class GeoUtil {

    /**
     * Initial bearing from one point to another in degrees, 0 to 360, clockwise from north.
     */
    public static float getBearing(Coordinates from, Coordinates to) {
        double lat1 = Math.toRadians(from.getLat());
        double lat2 = Math.toRadians(to.getLat());
        double dLng = Math.toRadians(to.getLng() - from.getLng());
        double y = Math.sin(dLng) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng);
        // atan2 yields -180 to 180; adding 360 and taking the remainder maps -90 to 270. Due east
        // along the equator gives 90, and due north gives 0.
        return (float) ((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
    }
}
