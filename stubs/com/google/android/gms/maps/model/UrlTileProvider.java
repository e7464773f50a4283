// Stand-in for Google Play services maps v2 (not served by a registry): tiles by URL (the stand-in fetches none).
package com.google.android.gms.maps.model;

import java.net.URL;

public abstract class UrlTileProvider {
    /**
     * Width and height are dropped here; the real provider keeps them as its tile size.
     */
    public UrlTileProvider(int width, int height) {
    }

    public abstract URL getTileUrl(int x, int y, int zoom);
}
