// Stand-in for Google Play services maps v2 (not served by a registry): the part of the world on screen.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    /**
     * Takes only the bounds; the real constructor also takes the four corners nearLeft, nearRight,
     * farLeft and farRight.
     */
    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
