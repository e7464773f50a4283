// Stand-in for Google Play services maps v2 (not served by a registry): the map's gesture and control switches.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean zoomControlsEnabled = true, compassEnabled = true, myLocationButtonEnabled = true, tiltGesturesEnabled = true;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGesturesEnabled = enabled;
    }
}
