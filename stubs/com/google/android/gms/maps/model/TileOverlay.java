// Stand-in for Google Play services maps v2 (not served by a registry): a tile layer the map keeps (no tiles drawn).
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class TileOverlay {
    private final TileOverlayOptions options;
    private final Collection<Object> owner;

    /** Made by GoogleMap.addTileOverlay; owner is the map's list of what it shows. */
    public TileOverlay(TileOverlayOptions options, Collection<Object> owner) {
        this.options = options;
        this.owner = owner;
        owner.add(this);
    }

    public void remove() {
        owner.remove(this);
    }
}
