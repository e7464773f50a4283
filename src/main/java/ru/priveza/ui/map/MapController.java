/*
 * Abstract base for a map wrapper. Subclasses supply the camera, marker, shape, screen-projection
 * and location primitives. On top of them this class builds stepwise zoom, fitting the camera
 * around the device fix, and saving and restoring the last camera in Settings. Location listeners
 * live in a synchronized list shared with subclasses, which reach them through
 * notifyMyLocationListeners. initLastMapState reads back the three string keys that saveMapState
 * writes.
 */
package ru.priveza.ui.map;

import android.graphics.Point;
import android.location.Location;

import com.google.android.gms.maps.model.BitmapDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.priveza.dao.Settings;
import ru.priveza.model.Coordinates;
import ru.priveza.utils.Utils;
import ru.priveza.utils.geo.BorderCoords;

public abstract class MapController implements MyLocationProvider {

    public static final int     CIRCLE_COLOR = 0x24D372C6;
    public static final int     CIRCLE_STROKE_COLOR = 0x60D372C6;
    public static final int     MY_LOCATION_CIRCLE_COLOR = 0x2036A6E6;
    public static final int     MY_LOCATION_STROKE_COLOR = 0x9036A6E6;
    /**
     * Zoom level that fitMyLocation caps the camera at; it also decides whether a precise fix only
     * pans instead of re-zooming.
     */
    public static final float   MAX_ZOOM = 17;
    public static final String  DEFAULT_MARKER_CIRCLE_ID = "DEFAULT_MARKER_CIRCLE_ID";
    public static final String  DEFAULT_MARKER_ID = "DEFAULT_MARKER";

    /**
     * Synchronized so that registering and notifying may run on different threads;
     * addMyLocationListener keeps null entries out, so notification needs no null check.
     */
    protected List<MapListener> mapListeners = Collections.synchronizedList(new ArrayList<MapListener>());

    /**
     * True only for an accuracy strictly below Coordinates.ACCURACY_RADIUS; a value equal to it
     * counts as imprecise.
     */
    protected boolean isAccuracy(double accuracy) {
        return accuracy < Coordinates.ACCURACY_RADIUS;
    }

    public abstract float getZoom();

    public abstract void setZoom(float zoom);

    public abstract void zoomToSpan(double latSpan, double longSpan);

    public abstract void zoomToSpan(Coordinates coordinates, double latSpan, double longSpan);

    public abstract void animateToCoordinates(Coordinates coordinates);

    public abstract void animateToCoordinatesOnly(Coordinates coordinates);

    public abstract void animateToCoordinates(Coordinates coordinates, float zoom);

    public abstract void animateToCoordinates(Coordinates coordinates, int duration, float zoom, Runnable callback);

    public abstract void animateZoom(float zoom, final Runnable callback);

    public abstract void animateZoomToSpan(double latSpan, double longSpan);

    public abstract void animateZoomToSpan(Coordinates coordinates, double latSpan, double longSpan);

    public abstract int getDistanceToScreenBoardInPixels(Coordinates coordinates);

    public abstract Coordinates getCoordinates();

    public abstract void setCoordinates(Coordinates coordinates);

    public abstract void setCoordinates(Coordinates coordinates, float zoom);

    /**
     * Steps one level up from the current zoom; no clamping is done here.
     */
    public void zoomIn() {
        setZoom(getZoom() + 1);
    }

    public void animateZoomIn(Runnable callback) {
        animateZoom(getZoom() + 1, callback);
    }

    public void zoomOut() {
        setZoom(getZoom() - 1);
    }

    public void animateZoomOut(Runnable callback) {
        animateZoom(getZoom() - 1, callback);
    }

    public abstract void changeBearing(float bearing, Coordinates coordinates);

    public abstract float getBearingToDirection();

    /**
     * Поворачивает карту в состояние стандартного режима навигации
     */
    public abstract void toNavigationCameraPosition(float bearing, Runnable callback);

    /**
     * Перемещает камера так, чтобы вместить position + my location
     * @param position куда нужно попасть
     */
    public abstract void fitWithMyLocation(Coordinates position);

    public abstract void createMarker(String id, Coordinates coordinates, String title, String snippet, BitmapDescriptor markerIcon);

    public abstract void removeMarker(String id);

    public abstract void addMarker(Marker marker);

    public abstract boolean updateMarkerPosition(String id, Coordinates coordinates, long duration);

    public abstract void pushPolyline(String lineID, List<Coordinates> points, int color, boolean dashEffect);

    public abstract void pushCircle(String circleID, Coordinates coordinates, int radius, int color);

    public abstract void clear();

    public abstract void addMyLocationOnClickListener(Runnable listener);

    @Override
    public void addMyLocationListener(MapListener listener) {
        if (listener != null)
            mapListeners.add(listener);
    }

    @Override
    public void removeMyLocationListener(MapListener listener) {
        // Removing a listener that was never registered leaves the list unchanged.
        mapListeners.remove(listener);
    }

    protected void notifyMyLocationListeners(Location location) {
        // A copy, so a listener may remove itself, or another thread change the list, meanwhile.
        for (MapListener listener : new ArrayList<MapListener>(mapListeners))
            listener.onLocationChanged(location);
    }

    /**
     * The int cast truncates accuracy to whole meters, so 12.9 becomes 12; a null location yields
     * null.
     */
    public static Coordinates toCoordinates(final Location location) {
        if (location != null)
            return new Coordinates(location.getLatitude(), location.getLongitude(), (int) location.getAccuracy());
        else
            return null;
    }

    /**
     * MapModeControl reads the result to tell whether the point is on screen (Align.IN) or which
     * edge to pin its indicator to, using left and top as pixel margins.
     */
    public abstract BorderCoords borderCoords(Coordinates coordinates);

    /**
     * Перемещает карту так, чтобы вместить моё местоположение вместе с областью его точности
     */
    public void fitMyLocation() {
        Location location = getMyLocation();

        final Coordinates myPosition = new Coordinates(location.getLatitude(), location.getLongitude());
        final Point camPoint = coordinatesToScreen(myPosition);
        // The area to fit is 1.5 times the reported accuracy but at least 70 m: accuracy 20 gives
        // 30, raised to 70, while accuracy 100 gives 150.
        float radius = (float) (location.getAccuracy() * 1.5);
        if (radius < 70f) radius = 70f;
        // The radius is turned into pixels and added to both x and y, giving a screen point down
        // and to the right of the fix; converting that point back gives the latitude and longitude
        // offsets used as the spans.
        final int movedPoint = (int) metersToPixels(myPosition, (int) radius);

        final Point bPoint = new Point(camPoint.x + movedPoint, camPoint.y + movedPoint);

        final Coordinates bCoords = screenToCoordinates(bPoint);
        double latSpan = Math.abs(bCoords.getLatitude() - myPosition.getLatitude());
        double lngSpan = Math.abs(bCoords.getLongitude() - myPosition.getLongitude());

        // At or beyond MAX_ZOOM with a precise fix the camera only pans and keeps its zoom;
        // otherwise it zooms to the computed span around the fix.
        if (getZoom() >= MAX_ZOOM && location.getAccuracy() < Coordinates.ACCURACY_RADIUS) {
            animateToCoordinates(myPosition);
        } else {
            animateZoomToSpan(myPosition, latSpan, lngSpan);
        }

        // Pulls the camera back to MAX_ZOOM if the zoom read at this point is above it.
        if (getZoom() > MAX_ZOOM)
            animateZoom(MAX_ZOOM, null);
    }

    /**
     * Перемещается к последней запомненной точке из настроек
     */
    public void initLastMapState() {
        double lat = Utils.toDouble(Settings.getInstance().getString("map.last.lat"), 0);
        double lng = Utils.toDouble(Settings.getInstance().getString("map.last.lng"), 0);
        float zoom = (float) Utils.toDouble(Settings.getInstance().getString("map.last.zoom"), 0);
        // Restored only when both stored coordinates are positive, so a point with a zero or
        // negative latitude or longitude is never applied.
        if (lat > 0 && lng > 0) {
            setCoordinates(new Coordinates(lat, lng), zoom);
        }
    }

    public void saveMapState() {
        Coordinates coordinates = getCoordinates();
        // Nothing is written while the camera has no position, so an earlier saved state survives.
        if (coordinates != null) {
            Settings.getInstance().putString("map.last.lat", "" + coordinates.getLat());
            Settings.getInstance().putString("map.last.lng", "" + coordinates.getLng());
            Settings.getInstance().putString("map.last.zoom", "" + getZoom());
        }
    }

    public abstract Coordinates screenToCoordinates(Point point);

    public abstract Point coordinatesToScreen(Coordinates coordinates);

    public abstract void animateCircleBlink(String id);

    /**
     * fitMyLocation passes the accuracy-based radius in meters here and offsets a screen point by
     * the result.
     */
    public abstract float metersToPixels(Coordinates coordinates, int meters);

}
