// Stand-in for Google Play services maps v2 (not served by a registry): screen <-> lat/lng for one camera, in Web
// Mercator with 256 px tiles and the camera target in the middle of the view (bearing and tilt are not applied).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final double worldSize;
    private final double centerX, centerY;
    private final int width, height;

    Projection(CameraPosition camera, int width, int height) {
        this.worldSize = 256 * Math.pow(2, camera.zoom);
        this.centerX = x(camera.target.longitude, worldSize);
        this.centerY = y(camera.target.latitude, worldSize);
        this.width = width;
        this.height = height;
    }

    static double x(double longitude, double worldSize) {
        return (longitude + 180) / 360 * worldSize;
    }

    static double y(double latitude, double worldSize) {
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(x(location.longitude, worldSize) - centerX + width / 2.0),
                (int) Math.round(y(location.latitude, worldSize) - centerY + height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        double px = point.x - width / 2.0 + centerX;
        double py = point.y - height / 2.0 + centerY;
        double longitude = px / worldSize * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * py / worldSize))));
        return new LatLng(latitude, longitude);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)), fromScreenLocation(new Point(width, 0))));
    }
}
