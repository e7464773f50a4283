/*
 * Wraps a Google Maps view behind the app's map controller API. It moves and zooms the camera, and
 * draws a my-location marker with an accuracy circle and a trail of recent positions. It also
 * keeps named markers, circles and polylines in a static registry keyed by string id. Fixes from
 * LocationMgr reach a listener that updates the marker, notifies the location listeners and
 * rebuilds the trail; recent trail bearings feed getBearingToDirection. Camera changes go to map
 * listeners, flagged as user moves when the target leaves prevCenter by more than 100, and
 * programmatic moves refresh prevCenter through Callback. A layout flag gates zoom reads and
 * bounds fits, and a settings value can swap the base map for a URL tile overlay.
 */
package ru.priveza.ui.map.impl;

import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.R;
import ru.priveza.dao.Settings;
import ru.priveza.model.Coordinates;
import ru.priveza.model.Position;
import ru.priveza.tracking.LocationMgr;
import ru.priveza.ui.map.MapController;
import ru.priveza.ui.map.MapFragment;
import ru.priveza.ui.map.MapListener;
import ru.priveza.utils.geo.BorderCoords;
import ru.priveza.utils.geo.GeoUtil;

/**
 * Creating an instance loads the icons, configures the map, builds the hidden my-location marker
 * and prepares a location listener, but it does not subscribe to location updates until
 * enableMyLocation is called.
 */
public class GoogleMapController extends MapController {

    /**
     * Instance field, unlike the public static icons below, which every constructor call
     * reassigns; they stay null until the first controller is built.
     */
    private BitmapDescriptor ICON_MY_LOCATION_ACTIVE;
    public static BitmapDescriptor ICON_DARK_BLUE;
    public static BitmapDescriptor ICON_GRAY;
    public static BitmapDescriptor ICON_GREEN;
    public static BitmapDescriptor ICON_START;
    public static BitmapDescriptor ICON_FINISH;

    /**
     * Same colour with different alpha: 0x90 (144) for the recent short trail and 0x40 (64) for
     * the fainter long trail.
     */
    public static final int MY_LOCATION_TRACE_SHORT_COLOR = 0x900EBAEB;
    public static final int MY_LOCATION_TRACE_LONG_COLOR = 0x400EBAEB;

    /**
     * Tilt in degrees for the navigation camera. saveZoom and borderCoords treat any tilt above
     * zero as that mode.
     */
    public final static int NAVIGATION_TILT = 65;

    protected final static Logger logger = LoggerFactory.getLogger("GS.GoogleMap");


    private final GoogleMap map;
    private final View mapView;
    /**
     * Set by the global layout listener. Until then getZoom reports 14 and the bounds fits are
     * skipped, because their pixel padding comes from the view's width and height.
     */
    private boolean layoutFinished = false;

    /**
     * Static, so the registry is shared by all controller instances. Values are Marker, Circle or
     * Polyline objects. A concurrent map lets clear() remove entries while it iterates the key
     * set.
     */
    private final static Map<String, Object> MAP_MARKERS = new ConcurrentHashMap<String, Object>();
    private Marker myLocationPoint;
    private Circle myLocationRadius;
    /**
     * Last value from getLocationState. It starts empty, so the first accepted fix always rebuilds
     * the icon.
     */
    private String myLocationState = "";

    /**
     * Reference centre for telling user camera moves from programmatic ones; it is replaced when a
     * move exceeds 100 and by the animation callbacks and span/fit methods.
     */
    private Coordinates prevCenter;
    private LocationMgr locationMgr;
    private LocationMgr.LocationListener locationListener;

    /**
     * Newest position first, capped at 20 and limited to the last 45 seconds. Only Position
     * objects are added, which the cast in showTrace relies on. bearing is also newest first and
     * holds at most 3 values.
     */
    private LinkedList<Coordinates> myLocationTrack = new LinkedList<Coordinates>();
    private LinkedList<Float> bearing = new LinkedList<Float>();

    public GoogleMapController(MapView mapView) {
        this.map = mapView.getMap();
        this.mapView = mapView;

        ICON_MY_LOCATION_ACTIVE = BitmapDescriptorFactory.fromResource(R.drawable.active_my_location);
        ICON_DARK_BLUE = BitmapDescriptorFactory.fromResource(R.drawable.location_dark);
        ICON_GRAY = BitmapDescriptorFactory.fromResource(R.drawable.location_gray);
        ICON_GREEN = BitmapDescriptorFactory.fromResource(R.drawable.location_green2);
        ICON_START = BitmapDescriptorFactory.fromResource(R.drawable.start_marker);
        ICON_FINISH = BitmapDescriptorFactory.fromResource(R.drawable.finish_marker);

        init();

        // Must be set before initMyLocationMarker, which reads the last known location through it.
        locationMgr = LocationMgr.getInstance(mapView.getContext());

        initMyLocationMarker();

        // Order per fix: move the marker, then notify listeners, then extend the trail and bearing
        // history used by getBearingToDirection.
        locationListener = new LocationMgr.LocationListener() {
            @Override
            public void onChange(Location location) {
                updateMyLocationMarker(location);
                notifyMyLocationListeners(location);
                showTrace(location);
            }

            @Override
            public String getSource() {
                return "GMAP";
            }
        };
    }

    /**
     * A fix extends the trail only when it is faster than 1 km/h by getSpeedKm and passes
     * isAccuracy, and only when it lies more than 3 from the newest point. Then every point older
     * than 45 s is dropped and the trail is redrawn. Calls arrive with each fix, so a stopped
     * device sees its trail age out within 45 s.
     */
    private void showTrace(final Location location) {
        try {
            Position p = new Position(location);
            if (p.getSpeedKm() > 1 && p.isAccuracy()) {

                // The 3 threshold keeps jitter around one spot from filling the trail with
                // near-duplicate points.
                if (myLocationTrack.isEmpty() || myLocationTrack.getFirst().distance(p) > 3) {
                    // A heading is recorded only above 3 km/h and only between two accepted
                    // points, from the previous newest point to the new one. The list keeps the
                    // three most recent headings.
                    if (!myLocationTrack.isEmpty() && p.getSpeedKm() > 3) {
                        bearing.addFirst(GeoUtil.getBearing(myLocationTrack.getFirst(), p));
                        if (bearing.size() > 3) {
                            bearing.removeLast();
                        }
                    }
                    myLocationTrack.addFirst(p);
                }
                // At most one point is added per call, so removing one is enough to keep the cap
                // of 20.
                if (myLocationTrack.size() > 20) {
                    myLocationTrack.removeLast();
                }
            }

            // Ages are measured against the device clock. Example: a point timed 50 s ago is
            // dropped, one timed 30 s ago stays.
            List<Coordinates> result = new LinkedList<Coordinates>();
            for (Coordinates c : myLocationTrack) {
                Position p0 = (Position) c;
                if (System.currentTimeMillis() - p0.getTime().getTime() < 45000) {
                    result.add(c);
                }
            }
            // With no recent points the stored headings are discarded too, so
            // getBearingToDirection falls back to 0 instead of an old heading.
            if (result.isEmpty()) {
                bearing.clear();
            }
            myLocationTrack.clear();
            myLocationTrack.addAll(result);


            // Past 8 points two lines are drawn: the full trail in the faint colour and the newest
            // 8 (a subList view) in the stronger colour on top of it.
            if (myLocationTrack.size() > 8) {
                pushPolyline("MY_LOCATION_TRACK_L", myLocationTrack, MY_LOCATION_TRACE_LONG_COLOR, true);
                pushPolyline("MY_LOCATION_TRACK", myLocationTrack.subList(0, 8), MY_LOCATION_TRACE_SHORT_COLOR, true);
            } else {
                // An empty track passes an empty list, which removes the polyline and its registry
                // entry. The long line of a longer track is removed.
                removeMarker("MY_LOCATION_TRACK_L");
                pushPolyline("MY_LOCATION_TRACK", myLocationTrack, MY_LOCATION_TRACE_SHORT_COLOR, true);
            }
        } catch (Exception e) {
            // Any failure while building or drawing the trail is logged and swallowed, so the
            // listener keeps running for later fixes.
            logger.error("", e);
        }
    }

    @Override
    public float getBearingToDirection() {
        // The mean of the unit vectors of the bearings, so 350 and 10 give 0, not 180.
        double sin = 0, cos = 0;
        for (Float f : bearing) {
            sin += Math.sin(Math.toRadians(f));
            cos += Math.cos(Math.toRadians(f));
        }
        // Result lies in [0, 360). Example: headings 90 and 180 sum to sin 1 and cos -1, atan2
        // gives 135. A single 270 gives atan2 -90, shifted to 270. No headings gives 0.
        return bearing.isEmpty() ? 0 : (float) ((Math.toDegrees(Math.atan2(sin, cos)) + 360) % 360);
    }

    @Override
    public int getDistanceToScreenBoardInPixels(Coordinates coordinates) {
        // A rough scale, not a projection: 1000 times the square root of the distance to the
        // camera target, divided by zoom squared. Example: distance 400 at zoom 10 gives 1000 * 20
        // / 100 = 200.
        return (int) ((1000 * Math.sqrt(getCoordinates().distance(coordinates))) / (getZoom() * getZoom()));
    }

    private int distance(Point p1, Point p2) {
        int dx = p1.x - p2.x;
        int dy = p1.y - p2.y;
        // Euclidean pixel distance, truncated to int; (0,0) to (3,4) gives 5.
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    private void init() {
        // Tilt gestures, the compass and the built-in location layer are switched off; the
        // controller draws its own location marker and sets tilt itself in navigation mode.
        map.getUiSettings().setTiltGesturesEnabled(false);
        map.getUiSettings().setCompassEnabled(false);
        map.setMyLocationEnabled(false);

        // The listener is never removed and only ever sets true, so the flag stays set after the
        // first layout pass.
        mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                layoutFinished = true;
            }

        });


        // Location callbacks from the map itself go to the same listeners as LocationMgr fixes,
        // but they do not move the custom marker or extend the trail.
        map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            public void onMyLocationChange(Location location) {
                notifyMyLocationListeners(location);
            }
        });

        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // A change counts as a user move when there is no reference yet or the target is
                // more than 100 from it; only then does the reference move. Example: reference at
                // A, pan 50 away gives false, pan 150 away gives true and makes the new target the
                // reference.
                boolean user = prevCenter == null || prevCenter.distance(toCoordinates(cameraPosition.target)) > 100;
                if (user) {
                    prevCenter = toCoordinates(cameraPosition.target);
                }
                // Iterates a copy so listeners may add or remove themselves during the callback.
                for (MapListener mapListener : new ArrayList<MapListener>(mapListeners)) {
                    mapListener.onCameraChange(user);
                }
                saveZoom();
            }
        });

        // For the MQ and OSM settings the base map type is set to none, so only the overlay tiles
        // are visible. The choice is read once, at construction.
        if (Settings.getInstance().getMapType() == MapFragment.MapType.MQ) {
            MQUrlTileProvider mQUrlTileProvider = new MQUrlTileProvider();
            map.setMapType(GoogleMap.MAP_TYPE_NONE);
            map.addTileOverlay(new TileOverlayOptions().tileProvider(mQUrlTileProvider));
        }

        if (Settings.getInstance().getMapType() == MapFragment.MapType.OSM) {
            OSMUrlTileProvider osmUrlTileProvider = new OSMUrlTileProvider();
            map.setMapType(GoogleMap.MAP_TYPE_NONE);
            map.addTileOverlay(new TileOverlayOptions().tileProvider(osmUrlTileProvider));
        }
    }

    @Override
    public Coordinates getCoordinates() {
        LatLng latLng = map.getCameraPosition().target;
        return new Coordinates(latLng.latitude, latLng.longitude);
    }

    @Override
    public void setCoordinates(Coordinates coordinates) {
        // Keeps the current zoom, but see createCameraPosition about bearing and tilt.
        CameraUpdate cameraPosition = createCameraPosition(coordinates, getZoom());
        map.moveCamera(cameraPosition);
    }


    @Override
    public void setCoordinates(Coordinates coordinates, float zoom) {
        CameraUpdate cameraPosition = createCameraPosition(coordinates, zoom);
        map.moveCamera(cameraPosition);
    }

    @Override
    public void animateToCoordinates(Coordinates coordinates) {
        CameraUpdate cameraPosition = createCameraPosition(coordinates, getZoom());
        // Callback(null) refreshes prevCenter when the animation ends or is cancelled.
        map.animateCamera(cameraPosition, new Callback(null));
    }

    @Override
    public void animateToCoordinates(Coordinates coordinates, float zoom) {
        // Passes no callback, so prevCenter is not refreshed afterwards and the camera changes of
        // this animation may be reported to listeners as user moves.
        CameraUpdate cameraPosition = createCameraPosition(coordinates, zoom);
        map.animateCamera(cameraPosition);
    }

    @Override
    public void animateToCoordinates(Coordinates coordinates, int duration, float zoom, Runnable runnable) {
        CameraUpdate cameraPosition = createCameraPosition(coordinates, zoom);
        map.animateCamera(cameraPosition, duration, new Callback(runnable));
    }


    @Override
    public void animateToCoordinatesOnly(Coordinates coordinates) {

        // newLatLng moves only the target, keeping the current zoom, bearing and tilt; the
        // animation lasts 500 ms.
        CameraUpdate myLocation = CameraUpdateFactory.newLatLng(toLatLng(coordinates));

        map.animateCamera(myLocation, 500, new Callback(null));
    }

    @Override
    public void setZoom(float zoom) {
        // Building from the current position keeps target, bearing and tilt and changes only zoom.
        CameraPosition cameraPosition = CameraPosition.builder(map.getCameraPosition()).zoom(zoom).build();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

    }

    @Override
    public void animateZoom(float zoom, Runnable runnable) {
        CameraPosition cameraPosition = CameraPosition.builder(map.getCameraPosition()).zoom(zoom).build();
        // 200 ms animation; the runnable runs whether the animation finishes or is cancelled.
        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 200, new Callback(runnable));
    }

    @Override
    public float getZoom() {
        // Before the first layout the camera zoom is not trusted, and 14 is returned.
        return (layoutFinished && map.getCameraPosition() != null) ? map.getCameraPosition().zoom : 14;
    }

    @Override
    public void zoomToSpan(double height, double width) {
        // Span around the current camera target; height and width are latitude and longitude
        // extents in degrees.
        zoomToSpan(new Coordinates(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude),
                height, width);
    }

    @Override
    public void zoomToSpan(Coordinates center, double height, double width) {
        // Setting the reference to the requested centre first means the camera changes of this
        // move are not reported as user moves once the camera is within 100 of it.
        prevCenter = center;
        doZoomToSpan(center, height, width, false);
    }

    @Override
    public void animateZoomToSpan(double height, double width) {
        animateZoomToSpan(new Coordinates(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude), height, width);

    }

    @Override
    public void animateZoomToSpan(Coordinates center, double height, double width) {
        prevCenter = center;
        doZoomToSpan(center, height, width, true);
    }

    @Override
    public void clear() {
        // Removes every registered marker, circle and polyline, including those added by other
        // controller instances, since the registry is static. The my-location marker and circle
        // are not in the registry and stay.
        for (String id : MAP_MARKERS.keySet()) {
            removeMarker(id);
        }
    }

    @Deprecated
    @Override
    public void addMarker(final ru.priveza.ui.map.Marker marker) {
        // The marker gets the default icon and replaces anything already under DEFAULT_MARKER_ID.
        createMarker(DEFAULT_MARKER_ID, marker.getPosition(), marker.getName(),
                marker.getDescription(), null);
        final com.google.android.gms.maps.model.Marker item = (com.google.android.gms.maps.model.Marker) MAP_MARKERS
                .get(DEFAULT_MARKER_ID);
        // The map holds a single info-window click listener, so this replaces the one set by
        // addMyLocationOnClickListener, and it fires for whichever marker's window is clicked.
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(com.google.android.gms.maps.model.Marker clickedMarker) {
                if (marker.getBalloonClickListener() != null) {
                    marker.getBalloonClickListener().onClick();
                }
            }
        });

        // The circle takes its radius from the marker position's getRadius.
        pushCircle(DEFAULT_MARKER_CIRCLE_ID, marker.getPosition(), CIRCLE_COLOR, CIRCLE_STROKE_COLOR);
        if (marker.isShowTitleOnAdding()) {
            item.showInfoWindow();
        }
    }


    /**
     * Builds bounds of height by width degrees centred on the point and fits them with padding of
     * 10% of the smaller view side. Example: centre (55, 37), height 0.02, width 0.04 gives SW
     * (54.99, 36.98), NE (55.01, 37.02); a 1080x1920 view gives 108 px padding. Before layout
     * nothing happens.
     */
    private void doZoomToSpan(Coordinates coordinates, double height, double width, boolean animate) {

        double lat = coordinates.getLat();
        double lon = coordinates.getLng();

        if (layoutFinished) {
            LatLngBounds latLonBound = new LatLngBounds(
                    new LatLng(lat - height / 2, lon - width / 2),
                    new LatLng(lat + height / 2, lon + width / 2)
            );

            int paddingInPixels = (int) (Math.min(mapView.getWidth(), mapView.getHeight()) * 0.1);

            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLonBound, paddingInPixels);
            if (animate) {
                map.animateCamera(cameraUpdate);
            } else {
                map.moveCamera(cameraUpdate);
            }
        }
    }


    @Override
    public void enableMyLocation() {
        // Starts updates and then shows the last known fix right away instead of waiting for the
        // next one.
        locationMgr.startObserver(locationListener);
        updateMyLocationMarker(getMyLocation());
    }

    @Override
    public void disableMyLocation() {
        // Stops location updates and hides the marker and circle; the trail lines stay on the map.
        locationMgr.stopObserverForce();
        hideMyLocation();
    }

    @Override
    public Location getMyLocation() {
        return locationMgr.getLastLocation();
    }

    /**
     * Places the marker at the last known fix, or at (0, 0) when there is none. The circle starts
     * with radius 10 and z-index 1000, above registry circles (100) and polylines (10). Both stay
     * hidden until updateMyLocationMarker accepts a fix.
     */
    private void initMyLocationMarker() {
        createMyLocationIcon(getMyLocation());

        CircleOptions myLocationRadiusOptions = new CircleOptions()
                .center(myLocationPoint.getPosition())
                .radius(10)
                .fillColor(MY_LOCATION_CIRCLE_COLOR)
                .strokeColor(MY_LOCATION_STROKE_COLOR)
                .strokeWidth(1)
                .zIndex(1000);
        myLocationRadius = map.addCircle(myLocationRadiusOptions);

        myLocationPoint.setVisible(false);
        myLocationRadius.setVisible(false);
    }


    @Override
    public void addMyLocationOnClickListener(final Runnable listener) {
        // Replaces the map's single info-window listener. The id is compared against the current
        // marker at click time, so the check still matches after createMyLocationIcon rebuilds the
        // marker.
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(com.google.android.gms.maps.model.Marker marker) {
                if (marker.getId().equals(myLocationPoint.getId())) {
                    listener.run();
                    marker.hideInfoWindow();
                }
            }
        });
    }

    /**
     * The icon is chosen only when the marker is created, so a state change is handled by removing
     * the old marker and adding a new one. A fresh and accurate fix gets the active icon, a fresh
     * one the dark icon, and a missing or stale one the gray icon.
     */
    private void createMyLocationIcon(Location location) {
        if (myLocationPoint != null) {
            myLocationPoint.remove();
            myLocationPoint = null;
        }

        LatLng startCoord;
        if (location != null) {
            startCoord = new LatLng(location.getLatitude(), location.getLongitude());
        } else {
            startCoord = new LatLng(0, 0);
        }

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(startCoord);
        // isActualLocation is false for null and short-circuits, so getAccuracy is never called on
        // a null location.
        if (isActualLocation(location) && isAccuracy(location.getAccuracy())) {
            markerOptions.icon(ICON_MY_LOCATION_ACTIVE);
        } else if (isActualLocation(location)) {
            markerOptions.icon(ICON_DARK_BLUE);
        } else {
            markerOptions.icon(ICON_GRAY);
        }

        markerOptions.anchor(0.5f, 0.5f);
        markerOptions.title(mapView.getContext().getResources().getString(R.string.placemark_save));
        myLocationPoint = map.addMarker(markerOptions);
    }


    private boolean isActualLocation(Location location) {
        // Fresh means the fix time is less than 600000 ms (10 minutes) behind the device clock.
        return location != null && System.currentTimeMillis() - location.getTime() < 10 * 60 * 1000;
    }

    private String getLocationState(Location location) {
        // Builds a key such as "true&true&false"; a change in any part triggers a marker rebuild.
        return location.hasSpeed() + "&" + isActualLocation(location) + "&" + isAccuracy(location.getAccuracy());
    }

    private void updateMyLocationMarker(Location location) {

        // Null fixes and fixes with accuracy of 3500 m or worse are ignored, leaving the marker
        // where it was.
        if (location != null && location.getAccuracy() < 3500) {

            // The accuracy circle shows only for fresh fixes, while the point itself shows for any
            // accepted fix.
            myLocationRadius.setVisible(isActualLocation(location));
            myLocationPoint.setVisible(true);

            if (!myLocationState.equals(getLocationState(location))) {
                // A rebuilt marker is created at the new fix; the lines below then set the
                // position again and store the new state.
                createMyLocationIcon(location);
            }

            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            myLocationPoint.setPosition(latLng);
            myLocationRadius.setCenter(latLng);
            // Circle radius in metres equals the fix accuracy.
            myLocationRadius.setRadius(location.getAccuracy());
            myLocationState = getLocationState(location);
        }
    }

    private void hideMyLocation() {
        myLocationRadius.setVisible(false);
        myLocationPoint.setVisible(false);
    }


    @Override
    public void createMarker(String id, Coordinates coordinates, String title, String snippet, BitmapDescriptor iconImage) {
        // Whatever is registered under the id is removed first, so calling again with the same id
        // replaces it.
        removeMarker(id);
        Marker marker;

        LatLng latLng = new LatLng(coordinates.getLat(), coordinates.getLng());
        MarkerOptions options = new MarkerOptions().position(latLng);
        if (title != null) {
            options.title(title);
        }
        if (snippet != null) {
            options.snippet(snippet);
        }

        // A custom icon is anchored at its centre. Otherwise the default pin with hue 0 is used,
        // with its default anchor.
        if (iconImage != null) {
            options.icon(iconImage);
            options.anchor(0.5f, 0.5f);
        } else {
            options.icon(BitmapDescriptorFactory.defaultMarker(0));
        }
        marker = map.addMarker(options);
        MAP_MARKERS.put(id, marker);
    }

    @Override
    public void removeMarker(String name) {
        // Dispatches on the stored type. The entry is removed even if nothing was registered.
        Object object = MAP_MARKERS.get(name);
        if (object != null) {
            if (object instanceof Marker) {
                ((Marker) object).remove();
            }
            if (object instanceof Circle) {
                ((Circle) object).remove();
            }
            if (object instanceof Polyline) {
                ((Polyline) object).remove();
            }

        }
        MAP_MARKERS.remove(name);
    }

    @Override
    public void pushCircle(String name, Coordinates coordinates, int colorFill, int colorStroke) {
        // Null coordinates do nothing. An existing circle is moved, but radius and colours change
        // only when above zero; zero or negative values keep the current ones. A new circle takes
        // all values as given, stroke width 2, z-index 100.
        if (coordinates != null) {

            Circle circle = (Circle) MAP_MARKERS.get(name);
            LatLng latLng = new LatLng(coordinates.getLat(), coordinates.getLng());
            if (circle != null) {
                circle.setCenter(latLng);
                if (coordinates.getRadius() > 0) {
                    circle.setRadius(coordinates.getRadius());
                }
                if (colorFill > 0) {
                    circle.setFillColor(colorFill);
                }
                if (colorStroke > 0) {
                    circle.setStrokeColor(colorStroke);
                }
            } else {
                CircleOptions options = new CircleOptions()
                        .center(latLng)
                        .radius(coordinates.getRadius())
                        .fillColor(colorFill)
                        .strokeColor(colorStroke)
                        .strokeWidth(2)
                        .zIndex(100);
                circle = map.addCircle(options);
                MAP_MARKERS.put(name, circle);
            }
        }
    }

    @Override
    public void pushPolyline(String name, List<Coordinates> coordinates, int color, boolean bigStroke) {

        // An empty list still yields a line here, which is then removed below along with its
        // registry entry.
        List<LatLng> latPoints = new ArrayList<LatLng>();
        for (Coordinates c : coordinates) {
            latPoints.add(new LatLng(c.getLat(), c.getLng()));
        }

        Polyline line = (Polyline) MAP_MARKERS.get(name);

        // An existing line gets new points and colour, but its width keeps the value from
        // creation, so bigStroke only matters the first time a name is used.
        if (line != null) {
            line.setPoints(latPoints);
            line.setColor(color);
        } else {
            PolylineOptions options = new PolylineOptions();
            // Geodesic segments follow great circles rather than straight screen lines.
            options.geodesic(true);
            options.zIndex(10);
            options.color(color);
            options.width(bigStroke ? 14 : 8);

            line = map.addPolyline(options);
            MAP_MARKERS.put(name, line);
        }

        line.setPoints(latPoints);
        if (coordinates.isEmpty()) {
            line.remove();
            MAP_MARKERS.remove(name);
        }
    }


    @Override
    public boolean updateMarkerPosition(String name, Coordinates coordinates, long animatedDuration) {
        // Returns true only when coordinates are given and a marker is registered under the name.
        // A duration of 0 jumps straight to the target; otherwise the marker is animated.
        boolean result = false;
        if (coordinates != null) {
            Marker marker = (Marker) MAP_MARKERS.get(name);
            if (marker != null) {
                LatLng latLng = new LatLng(coordinates.getLat(), coordinates.getLng());
                if (animatedDuration == 0) {
                    marker.setPosition(latLng);
                } else {
                    animateMarkerPosition(marker, latLng, animatedDuration);
                }
                result = true;
            }
        }
        return result;
    }

    @Override
    public Point coordinatesToScreen(Coordinates coordinates) {
        // Both conversions use the current projection and go stale once the camera moves.
        return map.getProjection().toScreenLocation(toLatLng(coordinates));
    }

    @Override
    public Coordinates screenToCoordinates(Point point) {
        LatLng latLng = map.getProjection().fromScreenLocation(point);
        return new Coordinates(latLng.latitude, latLng.longitude);
    }


    @Override
    public float metersToPixels(Coordinates current, int meters) {
        LatLng start = toLatLng(current);
        Point startP = map.getProjection().toScreenLocation(start);
        LatLng top = getPointMetersNorth(start, meters);
        Point topP = map.getProjection().toScreenLocation(top);
        return Math.abs(topP.y - startP.y);
    }

    private static LatLng toLatLng(Coordinates coordinates) {
        return new LatLng(coordinates.getLat(), coordinates.getLongitude());
    }


    private static Coordinates toCoordinates(LatLng latLng) {
        return new Coordinates(latLng.latitude, latLng.longitude);
    }

    private int getNavigationDefaultZoom() {
        // Navigation zoom stored by saveZoom, 16 when nothing has been stored.
        return Settings.getInstance().getInt("map.navigation.zoom", 16);
    }

    /**
     * Stores the zoom only while the camera is tilted, truncated and raised to at least 14.
     * Example: 13.7 becomes 13 and then 14; 17.9 is stored as 17.
     */
    private void saveZoom() {
        int zoom = (int) getZoom();
        if (zoom < 14) {
            zoom = 14;
        }
        if (map.getCameraPosition().tilt > 0) {
            Settings.getInstance().putInt("map.navigation.zoom", zoom);
        }
    }

    @Override
    public void toNavigationCameraPosition(float bearing, Runnable runnable) {
        // Without a known location nothing happens and the runnable is not run.
        if (getMyLocation() != null) {

            Coordinates myLocation = new Coordinates(getMyLocation());

            CameraPosition old = map.getCameraPosition();

            // The camera is moved briefly to the navigation pose centred on the user so toBottom
            // can measure in that projection, then restored to the old pose so the animation
            // starts from the real current view.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                            .target(toLatLng(myLocation))
                            .zoom(getNavigationDefaultZoom())
                            .bearing(bearing)
                            .tilt(NAVIGATION_TILT)
                            .build()
            );
            map.moveCamera(cameraUpdate);
            Coordinates target = toBottom();
            map.moveCamera(CameraUpdateFactory.newCameraPosition(old));

            CameraPosition navigationPosition = new CameraPosition.Builder().target(toLatLng(target))
                    .zoom(getNavigationDefaultZoom())
                    .bearing(bearing)
                    .tilt(NAVIGATION_TILT)
                    .build();

            // Centring on a point above the user leaves the user in the lower part of the screen.
            // Example: with the centre at y 540, toBottom picks y 351, so the user ends up 189 px
            // below the centre.
            map.animateCamera(CameraUpdateFactory.newCameraPosition(navigationPosition), new Callback(runnable));
        }
    }

    @Override
    public void changeBearing(float bearing, Coordinates coordinates) {

        // Bearings strictly between 0 and 360 animate with navigation tilt over 500 ms. 0, 360 or
        // any value outside that range only recentres, keeping the current bearing and tilt.
        if (bearing > 0 && bearing < 360) {

            CameraPosition bearingPosition = CameraPosition.builder(map.getCameraPosition())
                    .target(toLatLng(coordinates))
                    .bearing(bearing)
                    .tilt(NAVIGATION_TILT)
                    .build();

            map.animateCamera(CameraUpdateFactory.newCameraPosition(bearingPosition), 500, new Callback(null));
        } else {
            animateToCoordinatesOnly(coordinates);
        }
    }

    /**
     * Relies on the camera target being at the screen centre: the target's y is scaled by 0.65 and
     * the resulting screen point is converted back to coordinates.
     */
    private Coordinates toBottom() {
        Projection projection = map.getProjection();
        Point point = projection.toScreenLocation(map.getCameraPosition().target);

        point.set(point.x, (int) (point.y * 0.65));
        return toCoordinates(projection.fromScreenLocation(point));
    }


    private static CameraUpdate createCameraPosition(Coordinates coordinates, float zoom) {
        // Only target and zoom are set, so bearing and tilt come from the builder defaults rather
        // than the current camera.
        return CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder().target(toLatLng(coordinates)).zoom(zoom).build());
    }


    private static LatLng getPointMetersNorth(LatLng point, int meters) {
        // Uses 111120 m per degree of latitude. Example: 1000 m adds about 0.009 degrees.
        // Longitude is unchanged.
        final double y1 = point.latitude + meters / 111120.0;
        return new LatLng(y1, point.longitude);
    }

    /**
     * Runs the runnable whether the animation finishes or is cancelled, so the caller's follow-up
     * always happens. It then makes the final camera target the reference for user-move detection.
     */
    private class Callback implements GoogleMap.CancelableCallback {

        Runnable runnable;

        private Callback(Runnable runnable) {
            this.runnable = runnable;
        }

        @Override
        public void onFinish() {
            if (runnable != null) {
                runnable.run();
            }
            prevCenter = toCoordinates(map.getCameraPosition().target);
        }

        @Override
        public void onCancel() {
            if (runnable != null) {
                runnable.run();
            }
            prevCenter = toCoordinates(map.getCameraPosition().target);
        }
    }

    /**
     * Start time of the latest marker animation. It is one field for all markers, so starting an
     * animation on any marker stops earlier running loops.
     */
    private long newHandlerTime;

    /**
     * Starts from the marker's position snapped through the screen projection and interpolates
     * latitude and longitude linearly, one frame every 10 ms. new Handler() binds to the calling
     * thread's Looper, so this must run on a Looper thread such as the UI thread.
     */
    private void animateMarkerPosition(final Marker marker, final LatLng target, final long duration) {

        newHandlerTime = System.currentTimeMillis();

        final Handler handler = new Handler();
        final long start = System.currentTimeMillis();
        Projection proj = map.getProjection();
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {

                long elapsed = System.currentTimeMillis() - start;
                float t = interpolator.getInterpolation((float) elapsed / duration);
                double lng = t * target.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * target.latitude + (1 - t) * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));

                // A loop stops at t = 1 or once a later call has set a newer start time; two calls
                // in the same millisecond both keep running.
                if (t < 1.0 && newHandlerTime <= start) {
                    handler.postDelayed(this, 10);
                }
            }
        });
    }


    private int getAlphaColor(int color, float factor) {
        if (factor < 0) {
            factor = 0;
        }
        // Scales only alpha, e.g. alpha 144 with factor 0.5 gives 72. A negative factor gives full
        // transparency.
        return Color.argb((int) (factor * Color.alpha(color)), Color.red(color),
                Color.green(color), Color.blue(color));
    }

    /**
     * Plays a ripple on a registered circle over 2000 ms in 45 ms frames. The radius grows to 20%
     * of the distance from the circle's centre to the visible region's north-east corner while the
     * stroke fades. Example: a corner 5000 away gives a maximum radius of 1000. At the end the
     * circle is hidden and the stroke colour restored; the zero fill and width 18 stay.
     */
    @Override
    public void animateCircleBlink(String circleName) {

        final Circle circle = (Circle) MAP_MARKERS.get(circleName);
        if (circle != null) {

            final Handler handler = new Handler();
            final long start = System.currentTimeMillis();
            Projection proj = map.getProjection();
            final int r = toCoordinates(proj.getVisibleRegion().latLngBounds.northeast).distance(toCoordinates(circle.getCenter()));
            final double radius = r * 0.20;

            // Starts as a dot with no fill before being made visible, so the ripple grows from the
            // centre.
            circle.setRadius(1);
            circle.setStrokeWidth(18);
            circle.setFillColor(0);
            circle.setVisible(true);

            // Read after the setup calls but before any fading, so the original stroke colour can
            // be restored at the end.
            final int sourceColor = circle.getStrokeColor();

            final Interpolator interpolator = new LinearInterpolator();

            handler.post(new Runnable() {
                @Override
                public void run() {

                    long elapsed = System.currentTimeMillis() - start;
                    float t = interpolator.getInterpolation(elapsed / 2000f);

                    // At t = 0 the radius stays at 1 rather than being set to 0.
                    if (t > 0) {
                        circle.setRadius(radius * t);
                    }

                    if (t < 1.0) {
                        circle.setStrokeColor(getAlphaColor(sourceColor, 1 - t));
                        handler.postDelayed(this, 45);
                    } else {
                        circle.setRadius(0);
                        circle.setVisible(false);
                        circle.setStrokeColor(sourceColor);
                    }
                }
            });
        }
    }


    public void setNormalMap() {
        // Only the base map type changes; tile overlays added in init stay in place.
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    public void setHybridMap() {
        map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
    }


    @Override
    public BorderCoords borderCoords(Coordinates coords) {
        Point center = map.getProjection().toScreenLocation(toLatLng(getCoordinates()));
        Point target = map.getProjection().toScreenLocation(toLatLng(coords));

        int width = mapView.getWidth();
        int height = mapView.getHeight();

        float markerDirection = getMarkerDirection(GeoUtil.getBearing(getCoordinates(), coords));

        BorderCoords result = BorderCoords.find(center.x, center.y, target.x, target.y, width, height);
        if (result.align != BorderCoords.Align.IN && map.getCameraPosition().tilt > 0
                && markerDirection > 90 && markerDirection < 270) {

            logger.debug("direction:" + markerDirection);

            // Four sectors of 45 degrees pick the right, bottom or left edge. Directions of
            // exactly 135, 180 or 225 match no sector and keep the result from find.
            if (markerDirection > 90 && markerDirection < 135) {
                int y = (int) (height / 2 + width / 2 * Math.tan(Math.toRadians(markerDirection - 90)));
                result = new BorderCoords(y, width, BorderCoords.Align.RIGHT);
            }
            if (markerDirection > 135 && markerDirection < 180) {
                int x = (int) (width / 2 + height / 2 * Math.tan(Math.toRadians(180 - markerDirection)));
                result = new BorderCoords(height, x, BorderCoords.Align.BOTTOM);
            }
            if (markerDirection > 180 && markerDirection < 225) {
                int x = (int) (width / 2 - height / 2 * Math.tan(Math.toRadians(markerDirection - 180)));
                result = new BorderCoords(height, x, BorderCoords.Align.BOTTOM);
            }
            if (markerDirection > 225 && markerDirection < 270) {
                int y = (int) (height / 2 + width / 2 * Math.tan(Math.toRadians(270 - markerDirection)));
                result = new BorderCoords(y, 0, BorderCoords.Align.LEFT);
            }

        }

        // Clamps the result to the view, so left lies in [0, width] and top in [0, height].
        if (result.left < 0) result.left = 0;
        if (result.top < 0) result.top = 0;
        if (result.left > width) result.left = width;
        if (result.top > height) result.top = height;
        return result;
    }

    /**
     * Turns a compass azimuth into a direction relative to the camera by subtracting the camera
     * bearing and wrapping into [0, 360). Example: camera 90 and azimuth 45 give (-90 + 45 + 360)
     * % 360 = 315; azimuth 200 gives 110.
     */
    private float getMarkerDirection(float azimuth) {

        float result;
        if (map.getCameraPosition().bearing > 0) {

            if (azimuth > 0 && azimuth < 180) {
                result = (-map.getCameraPosition().bearing + azimuth + 360) % 360;
            } else {
                result = -map.getCameraPosition().bearing + azimuth;
                if (result < 0) result += 360;
            }
        } else {
            result = azimuth;
        }
        return result;
    }

    @Override
    public void fitWithMyLocation(Coordinates position) {
        Location myLocation = getMyLocation();
        // Both the last fix and the position are required, otherwise nothing happens.
        if (myLocation != null && position != null) {


            Marker marker = (Marker) MAP_MARKERS.get(DEFAULT_MARKER_ID);
            if (marker != null) {
                marker.hideInfoWindow();
            }

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
            builder.include(new LatLng(position.getLat(), position.getLng()));

            LatLngBounds bounds = builder.build();

            // When the diagonal of the two-point bounds is under 300, the bounds are widened by
            // 0.002 degrees of longitude either side of the midpoint, so nearby points do not zoom
            // the camera in too far. The midpoint becomes the reference centre.
            if (toCoordinates(bounds.northeast).distance(toCoordinates(bounds.southwest)) < 300) {
                double latSpan = myLocation.getLatitude() - position.getLatitude();
                double lonSpan = myLocation.getLongitude() - position.getLongitude();
                double lat = position.getLatitude() + latSpan / 2;
                double lon = position.getLongitude() + lonSpan / 2;

                bounds = builder.include(new LatLng(lat, lon + 0.002)).include(new LatLng(lat, lon - 0.002)).build();
                prevCenter = new Coordinates(lat, lon);
            }

            if (layoutFinished) {
                // Padding is 20% of the smaller view side; before layout no camera move is made.
                int paddingInPixels = (int) (Math.min(mapView.getWidth(), mapView.getHeight()) * 0.2);

                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, paddingInPixels);
                // Either outcome makes the final target the reference, like Callback but without a
                // runnable.
                map.animateCamera(cameraUpdate, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        prevCenter = toCoordinates(map.getCameraPosition().target);
                    }

                    @Override
                    public void onCancel() {
                        prevCenter = toCoordinates(map.getCameraPosition().target);
                    }
                });
            }
        }
    }

    /**
     * Serves 256 px tiles, formatting the subclass template with zoom, x and y in that order. A
     * malformed URL is logged and null is returned for that tile.
     */
    private abstract class BaseUrlTileProvider extends UrlTileProvider {
        public BaseUrlTileProvider() {
            super(256, 256);
        }

        @Override
        public URL getTileUrl(int x, int y, int z) {
            URL resultURL = null;
            try {
                resultURL = new URL(String.format(getUrlTemplate(), z, x, y));
            } catch (MalformedURLException e) {
                logger.error("" + e);
            }
            return resultURL;
        }

        protected abstract String getUrlTemplate();
    }

    private class OSMUrlTileProvider extends BaseUrlTileProvider {

        @Override
        protected String getUrlTemplate() {
            // Path order is zoom/x/y, matching the format arguments above.
            return "http://tile.openstreetmap.org/%d/%d/%d.png";
        }
    }

    /**
     * Chooses one numbered host per provider instance and uses it for all tiles that provider
     * serves.
     */
    public class MQUrlTileProvider extends BaseUrlTileProvider {

        private final String tileUrl;
        private String baseUrl = "http://otile%d.mqcdn.com";
        private final String tilePath = "/tiles/1.0.0/osm/%d/%d/%d.png";

        public MQUrlTileProvider() {
            super();
            // 1 + 3 * random lies in [1, 4), so the cast gives 1, 2 or 3; example: 0.7 gives 3.1,
            // then 3.
            int subDomain = (int) (1 + 3 * Math.random());
            // The host number fills the only %d in baseUrl; the three %d in the path are left for
            // zoom, x and y.
            tileUrl = String.format(baseUrl, subDomain) + tilePath;
        }

        @Override
        protected String getUrlTemplate() {
            return tileUrl;
        }

    }
}
