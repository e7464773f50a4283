/*
 * Stand-in for Google Maps v1 (com.google.android.maps), which no package registry serves:
 * moves the centre and changes the zoom of its MapView, at once (no animation).
 */
package com.google.android.maps;

public class MapController {

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        mapView.moveTo(point, mapView.getZoomLevel());
    }

    public void animateTo(GeoPoint point) {
        setCenter(point);
    }

    public int setZoom(int zoomLevel) {
        mapView.moveTo(mapView.getMapCenter(), zoomLevel);
        return mapView.getZoomLevel();
    }

    public boolean zoomIn() {
        int zoom = mapView.getZoomLevel();
        return setZoom(zoom + 1) != zoom;
    }

    public boolean zoomOut() {
        int zoom = mapView.getZoomLevel();
        return setZoom(zoom - 1) != zoom;
    }

    /**
     * Picks the closest zoom at which the spans fit the view around the current centre.
     */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        int width = mapView.getWidth() > 0 ? mapView.getWidth() : MapView.TILE_SIZE;
        int height = mapView.getHeight() > 0 ? mapView.getHeight() : MapView.TILE_SIZE;
        double cosLat = Math.cos(Math.toRadians(mapView.getMapCenter().getLatitudeE6() / 1E6));
        int zoom = MapView.MAX_ZOOM;
        for (; zoom > MapView.MIN_ZOOM; zoom--) {
            double degreePixels = MapView.worldSize(zoom) / 360.0;
            if (lonSpanE6 / 1E6 * degreePixels <= width
                    && latSpanE6 / 1E6 * degreePixels / cosLat <= height) {
                break;
            }
        }
        setZoom(zoom);
    }
}
