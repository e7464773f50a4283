/*
 * Callbacks for device location fixes and camera moves, with a user-move flag.
 */
package ru.priveza.ui.map;

import android.location.Location;

public interface MapListener {

    void onLocationChanged(Location location);

    void onCameraChange(boolean userCameraPositionChange);

}
