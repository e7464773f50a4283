// Stand-in for Google Play services maps v2 (not served by a registry): how a MapView starts.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class GoogleMapOptions {
    CameraPosition camera;
    boolean zoomControlsEnabled = true;

    public GoogleMapOptions camera(CameraPosition camera) {
        this.camera = camera;
        return this;
    }

    public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
        this.zoomControlsEnabled = enabled;
        return this;
    }

    /**
     * The flag is ignored and stored nowhere.
     */
    public GoogleMapOptions useViewLifecycleInFragment(boolean useViewLifecycle) {
        return this;
    }
}
