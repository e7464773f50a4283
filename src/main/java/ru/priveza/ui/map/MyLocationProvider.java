/*
 * Contract for switching device location tracking, reading the latest fix, and registering
 * MapListener callbacks; MapController implements it.
 */
package ru.priveza.ui.map;

import android.location.Location;

@Deprecated
public interface MyLocationProvider {

    void enableMyLocation();

    void disableMyLocation();

    Location getMyLocation();

    void addMyLocationListener(MapListener mapListener);

    void removeMyLocationListener(MapListener mapListener);

}
