/*
 * Answers a route request with a single synchronous HTTP GET to a directions JSON service. The
 * response is parsed into a Direction from the first route's first leg. Any non-OK status or
 * exception yields null instead of throwing. decodePoly turns the encoded overview polyline into a
 * list of Coordinates, and the encoded string is kept on the Direction as well.
 */
package ru.priveza.dao.api.impl;

import android.content.Context;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.priveza.dao.api.DirectionsApi;
import ru.priveza.model.Coordinates;
import ru.priveza.model.Direction;
import ru.priveza.utils.Utils;

/**
 * Route from a Google Directions style web service: distance in metres, duration in seconds and
 * the encoded overview polyline of the first route.
 */
public class GoogleDirectionsApi implements DirectionsApi {

    private static final Logger logger = LoggerFactory.getLogger("GS.Directions");

    /**
     * Read once when the class loads; the system property, when set, replaces the default
     * endpoint.
     */
    public static final String DIRECTIONS_URL = System.getProperty("priveza.directions.url", "https://maps.googleapis.com/maps/api/directions/json");

    Context context;

    public GoogleDirectionsApi(Context context) {
        this.context = context;
    }

    @Override
    public Direction getDirection(Coordinates from, Coordinates to) {
        // Locale.US keeps a dot as the decimal separator. For example, 55.7558, 37.6173 becomes
        // origin=55.755800,37.617300.
        String url = String.format(Locale.US, "%s?origin=%.6f,%.6f&destination=%.6f,%.6f&sensor=true",
                DIRECTIONS_URL, from.getLat(), from.getLng(), to.getLat(), to.getLng());
        // The request is synchronous, so callers must stay off the UI thread.
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // getInputStream throws for HTTP error statuses; that exception is caught below and
            // null is returned.
            JSONObject json = new JSONObject(Utils.readInputStream(connection.getInputStream()));
            // A status such as ZERO_RESULTS means no route.
            if (!"OK".equals(json.optString("status"))) {
                logger.debug("no direction: " + json.optString("status"));
                return null;
            }
            // Only the first route and its first leg are read; a missing array or field throws and
            // ends in null.
            JSONObject route = json.getJSONArray("routes").getJSONObject(0);
            JSONObject leg = route.getJSONArray("legs").getJSONObject(0);
            String points = route.getJSONObject("overview_polyline").getString("points");
            // The distance is read as an int in metres and the duration as a long in seconds.
            Direction direction = new Direction(leg.getJSONObject("distance").getInt("value"),
                    leg.getJSONObject("duration").getLong("value"), decodePoly(points));
            direction.setEncodedTrack(points);
            return direction;
        } catch (Exception e) {
            logger.error("direction request failed: " + url, e);
            return null;
        }
    }

    /**
     * Decodes an encoded polyline: per point, latitude then longitude deltas in 1e-5 degrees,
     * each as 5-bit chunks offset by 63, the sign kept in the lowest bit.
     */
    public static List<Coordinates> decodePoly(String encoded) {
        // A null string gives null; an empty string gives an empty list.
        if (encoded == null) return null;
        List<Coordinates> track = new ArrayList<Coordinates>();
        // lat and lng are running sums in 1e-5 degrees, because each point is stored as a delta
        // from the previous one.
        int index = 0, lat = 0, lng = 0;
        while (index < encoded.length()) {
            int[] delta = new int[2];
            // Pass k=0 reads the latitude delta and k=1 the longitude delta.
            for (int k = 0; k < 2; k++) {
                int shift = 0, result = 0, b;
                do {
                    // Each character minus 63 gives six bits: the low five are data, and 0x20
                    // means more chunks follow. A string ending in mid-value throws
                    // StringIndexOutOfBoundsException.
                    b = encoded.charAt(index++) - 63;
                    // The first chunk fills bits 0 to 4, the next bits 5 to 9, and so on.
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // Result 5 (binary 101) has the sign bit set and gives ~2 = -3; result 4 gives 2.
                delta[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += delta[0];
            lng += delta[1];
            // For example, sums of 3850000 and -12020000 give 38.5 and -120.2.
            track.add(new Coordinates(lat / 1E5, lng / 1E5));
        }
        return track;
    }
}
