// Stand-in for Google Play services maps v2 (not served by a registry): a plain view holding a GoogleMap; it draws
// no tiles, only a flat background. The lifecycle calls pause and resume the map's my-location layer.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map;

    public MapView(Context context) {
        this(context, new GoogleMapOptions());
    }

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        setBackgroundColor(0xFFE8E4DA);
        map = new GoogleMap(this, options);
    }

    public GoogleMap getMap() {
        return map;
    }

    /**
     * Saved state is neither read here nor written by onSaveInstanceState, so the camera is not
     * restored.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
        map.setPaused(false);
    }

    public void onPause() {
        map.setPaused(true);
    }

    public void onDestroy() {
        map.setMyLocationEnabled(false);
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onLowMemory() {
    }
}
