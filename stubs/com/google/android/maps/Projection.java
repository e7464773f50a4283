/*
 * Stand-in for Google Maps v1 (com.google.android.maps), which no package registry serves:
 * screen pixels to points and back for the map's current centre and zoom.
 */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

    Point toPixels(GeoPoint in, Point out);

    GeoPoint fromPixels(int x, int y);

    float metersToEquatorPixels(float meters);
}
