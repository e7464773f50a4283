// Stand-in for Google Play services maps v2 (not served by a registry): what GoogleMap.addTileOverlay adds.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    UrlTileProvider tileProvider;

    /**
     * Takes only a UrlTileProvider here; the real method accepts any TileProvider.
     */
    public TileOverlayOptions tileProvider(UrlTileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }
}
