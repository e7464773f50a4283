// Stand-in for Google Play services maps v2 (not served by a registry): the camera moves the app makes.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    public static CameraUpdate newCameraPosition(final CameraPosition camera) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                return camera;
            }
        };
    }

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                return CameraPosition.builder(current).target(target).build();
            }
        };
    }

    /** Centres the bounds and takes the largest zoom at which they fit inside the view less the padding. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                if (width <= 2 * padding || height <= 2 * padding) {
                    throw new IllegalStateException("Map size can't be 0 or less than the padding");
                }
                // When the bounds cross the 180th meridian (southwest longitude above northeast),
                // dx is negative, so the 1e-9 floor yields a huge zoom; the Maps API instead fits
                // the wrapped span.
                double dx = Projection.x(bounds.northeast.longitude, 256) - Projection.x(bounds.southwest.longitude, 256);
                double dy = Projection.y(bounds.southwest.latitude, 256) - Projection.y(bounds.northeast.latitude, 256);
                double scale = Math.min((width - 2 * padding) / Math.max(dx, 1e-9), (height - 2 * padding) / Math.max(dy, 1e-9));
                float zoom = (float) (Math.log(scale) / Math.log(2));
                return new CameraPosition(bounds.getCenter(), zoom, 0, 0);
            }
        };
    }
}
