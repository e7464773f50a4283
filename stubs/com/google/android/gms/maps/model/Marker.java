// Stand-in for Google Play services maps v2 (not served by a registry): a marker the map keeps (not drawn).
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final String id;
    private final Collection<Object> owner;
    private final MarkerOptions options;
    private boolean visible = true;

    /** Made by GoogleMap.addMarker; owner is the map's list of what it shows. */
    public Marker(String id, MarkerOptions options, Collection<Object> owner) {
        this.id = id;
        this.options = options;
        this.owner = owner;
        owner.add(this);
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public void setPosition(LatLng position) {
        options.position = position;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Does nothing here; the real marker opens its info window.
     */
    public void showInfoWindow() {
    }

    public void hideInfoWindow() {
    }

    public void remove() {
        owner.remove(this);
    }
}
