// Stand-in for Google Play services maps v2 (not served by a registry): a line the map keeps (not drawn).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polyline {
    private final PolylineOptions options;
    private final Collection<Object> owner;

    /** Made by GoogleMap.addPolyline; owner is the map's list of what it shows. */
    public Polyline(PolylineOptions options, Collection<Object> owner) {
        this.options = options;
        this.owner = owner;
        owner.add(this);
    }

    public void setPoints(List<LatLng> points) {
        options.points = new ArrayList<LatLng>(points);
    }

    public int getColor() {
        return options.color;
    }

    public void setColor(int color) {
        options.color = color;
    }

    public void remove() {
        owner.remove(this);
    }
}
