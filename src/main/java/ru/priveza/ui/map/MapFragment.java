/*
 * Fragment that owns a single Google MapView and lazily wraps it in a GoogleMapController. The
 * view is built in onCreate from the Settings map type and the launching intent's position.
 * Because the instance is retained, each onCreateView returns the same view object, and
 * onDestroyView detaches it from its old parent. Each fragment lifecycle callback is forwarded to
 * the MapView by hand.
 */
package ru.priveza.ui.map;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.dao.Settings;
import ru.priveza.model.Position;
import ru.priveza.ui.activity.UserLocationActivity;
import ru.priveza.ui.map.impl.GoogleMapController;

public class MapFragment extends Fragment {
    protected static final Logger logger      = LoggerFactory.getLogger("GS");
    private        MapController mapController;

    public enum MapType {GOOGLE, GOOGLE_SATELLITE, MQ, OSM}

    private MapType mapType;
    private View mapView;

    /**
     * The map type is read from Settings at construction; setMapType must run before onCreate to
     * affect the view that is built.
     */
    public MapFragment() {
        setMapType(Settings.getInstance().getMapType());
    }

    public void setMapType(MapType mapType) {
        this.mapType = mapType;
    }

    /**
     * The controller wraps whatever mapView holds at the first call, so this is meant to be called
     * after onCreate has built the view; later calls return the same controller.
     */
    public MapController getMapController() {
        if (mapController == null) {
            this.mapController = createMapController(mapView);
        }
        return mapController;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return mapView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mapView and mapController across configuration changes,
        // which is why onDestroyView detaches the view instead of dropping it.
        setRetainInstance(true);
        mapView = createMapView(this.mapType, getActivity(), getLayoutInflater(savedInstanceState), null);

        if (mapView instanceof com.google.android.gms.maps.MapView) {
            ((com.google.android.gms.maps.MapView)mapView).onCreate(savedInstanceState);
            MapsInitializer.initialize(getActivity());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // A view that still has a parent cannot be added to the next container, so the retained
        // view is removed from its old one.
        ViewGroup parent = (ViewGroup) mapView.getParent();
        if (parent != null)
            parent.removeView(mapView);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mapView instanceof com.google.android.gms.maps.MapView)
            ((com.google.android.gms.maps.MapView) mapView).onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mapView instanceof com.google.android.gms.maps.MapView)
            ((com.google.android.gms.maps.MapView) mapView).onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mapView instanceof com.google.android.gms.maps.MapView)
            ((com.google.android.gms.maps.MapView) mapView).onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mapView instanceof com.google.android.gms.maps.MapView)
            ((com.google.android.gms.maps.MapView) mapView).onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (mapView instanceof com.google.android.gms.maps.MapView)
            ((com.google.android.gms.maps.MapView) mapView).onLowMemory();
    }

    private View createMapView(MapType mapType, Context context, LayoutInflater inflater, ViewGroup container) {
        // Every MapType, including GOOGLE_SATELLITE, MQ and OSM, takes the GOOGLE branch.
        switch (mapType) {
        case GOOGLE:
        default:

            GoogleMapOptions options = new GoogleMapOptions();

            options.zoomControlsEnabled(false);
            // With this off, the MapView relies on the lifecycle calls this fragment forwards to
            // it.
            options.useViewLifecycleInFragment(false);

            Position position = UserLocationActivity.extractPosition(getActivity().getIntent());

            // A zero latitude is taken as no position and replaced by a fixed fallback point; the
            // camera opens there at zoom 14.
            if (position.getLat() == 0) {
                position.setLatitude(59.9622);
                position.setLongitude(30.2927);
            }
            options.camera(new CameraPosition.Builder().target(new LatLng(position.getLat(), position.getLongitude())).zoom(14).build());

            return new MapView(context, options);
        }
    }

    private MapController createMapController(View mapView) {
        // Always casts to MapView, which is the only type createMapView builds.
        return new GoogleMapController((com.google.android.gms.maps.MapView) mapView);

    }

    public MapType getMapType() {
        return mapType;
    }

}
