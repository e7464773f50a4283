// Stand-in for Google Play services maps v2 (not served by a registry). A plain map with no tiles drawn: it keeps
// the markers, circles, lines and tile layers the app adds, moves the camera at once (listeners and animation
// callbacks are posted to the main thread), and its my-location layer follows Android's LocationManager.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    /** Everything the app added and has not removed: markers, circles, polylines, tile overlays. */
    private final List<Object> shown = new CopyOnWriteArrayList<Object>();
    private int markerCount;
    private int mapType = MAP_TYPE_NORMAL;
    private CameraPosition camera;

    private OnCameraChangeListener cameraChangeListener;
    private OnMyLocationChangeListener myLocationChangeListener;
    private OnInfoWindowClickListener infoWindowClickListener;

    private boolean myLocationEnabled;
    private boolean paused;
    private Location myLocation;
    private final android.location.LocationListener myLocationListener = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            setMyLocation(location);
        }
    };

    GoogleMap(MapView view, GoogleMapOptions options) {
        this.view = view;
        this.camera = options.camera != null ? options.camera : new CameraPosition(new LatLng(0, 0), 2, 0, 0);
        uiSettings.setZoomControlsEnabled(options.zoomControlsEnabled);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker("m" + markerCount++, options, shown);
    }

    public Circle addCircle(CircleOptions options) {
        return new Circle(options, shown);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline(options, shown);
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        return new TileOverlay(options, shown);
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        // The listener is only stored, since nothing here shows or clicks an info window.
        infoWindowClickListener = listener;
    }

    // camera

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.apply(camera, view.getWidth(), view.getHeight());
        camera = new CameraPosition(next.target, Math.max(2, Math.min(21, next.zoom)), Math.max(0, Math.min(90, next.tilt)), next.bearing);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera);
            }
        });
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        // durationMs is ignored: the move happens at once, and onCancel is never called.
        animateCamera(update, callback);
    }

    public void animateCamera(CameraUpdate update, final CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish();
                }
            });
        }
    }

    // my-location layer

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        updateMyLocationLayer();
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public Location getMyLocation() {
        return myLocationEnabled ? myLocation : null;
    }

    void setPaused(boolean paused) {
        this.paused = paused;
        updateMyLocationLayer();
    }

    private void updateMyLocationLayer() {
        LocationManager locationManager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(myLocationListener);
        if (!myLocationEnabled || paused) return;
        Location last = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) last = location;
            // Every enabled provider, GPS included, is asked for a fix each second, rather than
            // Play services' fused location.
            locationManager.requestLocationUpdates(provider, 1000, 0, myLocationListener, Looper.getMainLooper());
        }
        if (last != null && myLocation == null) setMyLocation(last);
    }

    private void setMyLocation(Location location) {
        myLocation = location;
        if (myLocationChangeListener != null) myLocationChangeListener.onMyLocationChange(location);
    }
}
