// Stand-in for Google Play services maps v2 (not served by a registry): a camera move, worked out against the
// map's current camera and view size when GoogleMap applies it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    abstract CameraPosition apply(CameraPosition current, int width, int height);
}
