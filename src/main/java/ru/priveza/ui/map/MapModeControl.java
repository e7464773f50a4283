/*
 * Drives the map's location button as a cycle of modes and keeps the map, the direction viewer and
 * an edge indicator for the target position in step with it. Button taps go through
 * changeModeToNext. Location fixes and camera moves arrive through one MapListener registered on
 * the controller, which may switch modes itself. The changeModeState flag is raised while a
 * mode-change animation runs, and the listener ignores fixes until the animation's callback clears
 * it. Fit modes turn on device location and keep the screen on; the step back to marker-centre
 * mode turns both off.
 */
package ru.priveza.ui.map;

import android.app.Activity;
import android.location.Location;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.R;
import ru.priveza.model.Coordinates;
import ru.priveza.model.Position;
import ru.priveza.ui.element.DirectionViewer;
import ru.priveza.utils.geo.BorderCoords;
import ru.priveza.utils.geo.GeoUtil;

public class MapModeControl {
    protected static final Logger logger = LoggerFactory.getLogger("GS.MapModeControl");
    /**
     * Button cycle: USER_POSITION, then MARKER_CENTER, then FIT_AFTER_MARKER when
     * isCompassSupported, then COMPASS, then FIT_AFTER_COMPASS, then back to MARKER_CENTER;
     * without compass support MARKER_CENTER goes straight to FIT_AFTER_COMPASS. SEARCH_LOCATION
     * waits for the first fix and has no button transition.
     */
    public static final int MODE_SEARCH_LOCATION = 0, MODE_MARKER_CENTER = 1, MODE_FIT_AFTER_MARKER = 2,
            MODE_FIT_AFTER_COMPASS = 3, MODE_COMPASS = 4, MODE_USER_POSITION = 5;
    public static final int MARKER_VIEW_ZOOM = 16;
    /**
     * Indicator size in dp; showMarkerOnBorder uses 0.6 of it, scaled by screen density.
     */
    private static int BORDER_MARKER_SIZE_DP = 40;
    ImageView button;
    MapController map;
    /**
     * position is the target point; lastLocation is the last fix at which compass mode rotated the
     * map.
     */
    private Position position, lastLocation;
    Activity context;
    View progress, borderPosition, borderRadius;
    private DirectionViewer directionViewer;

    int mode;
    /**
     * True while a mode-change animation runs; onLocationChanged does nothing until the
     * animation's callback resets it.
     */
    boolean changeModeState;

    public MapModeControl(final Activity context, MapController map, Position position) {
        this.context = context;
        this.position = position;
        this.map = map;
        button = (ImageButton) context.findViewById(R.id.iAmButton);
        progress = context.findViewById(R.id.iAmProgress);

        directionViewer = new DirectionViewer(context,
                context.findViewById(R.id.direction), this.map);

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                changeModeToNext();
            }
        });

        initMapListeners();

        borderPosition = context.findViewById(R.id.borderMarkerPosition);
        borderRadius = context.findViewById(R.id.borderMarkerRadius);
    }

    private void initMapListeners() {
        map.addMyLocationListener(new MapListener() {

            @Override
            public void onLocationChanged(Location location) {
                if (!changeModeState) {
                    // Leaving search mode runs enableFitMode first and then has setMode pick the
                    // fit mode, so the fit branch below also fits the camera in this same call.
                    if (mode == MODE_SEARCH_LOCATION) {
                        enableFitMode();
                        setMode(isCompassSupported() ? MODE_FIT_AFTER_MARKER : MODE_FIT_AFTER_COMPASS);
                    }
                    if (mode == MODE_COMPASS) {
                        // The first fix seeds lastLocation, so that fix rotates the map only if it
                        // carries a speed.
                        if (lastLocation == null)
                            lastLocation = new Position(location);
                        // The map is re-rotated after moving more than 55, as Position.distance
                        // measures, from the last applied fix, or at once whenever the fix reports
                        // a speed.
                        if (lastLocation.distance(new Position(location)) > 55 || location.hasSpeed()) {
                            float bearing = map.getBearingToDirection();
                            map.changeBearing(bearing, new Coordinates(location));
                            lastLocation = new Position(location);
                        }
                    }
                    if (mode == MODE_FIT_AFTER_MARKER || mode == MODE_FIT_AFTER_COMPASS) {
                        map.fitWithMyLocation(position);
                    }

                    directionViewer.updateLocation(location);

                    showMarkerOnBorder();
                }
            }

            @Override
            public void onCameraChange(boolean userCameraPositionChange) {
                // A camera move flagged as user-made switches from any mode into USER_POSITION.
                if (userCameraPositionChange)
                    setMode(MODE_USER_POSITION);
                showMarkerOnBorder();
            }
        });

        setZoomControlListeners(context);
    }

    /**
     * Hides the indicator while the target is on screen; otherwise places it at the borderCoords
     * point, centred by default and pushed past the edge it is aligned to so only a strip stays
     * visible.
     */
    private void showMarkerOnBorder() {
        BorderCoords borderCoords = map.borderCoords(position);

        if (borderCoords.align == BorderCoords.Align.IN) {
                borderPosition.setVisibility(View.GONE);
        } else {
            borderPosition.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) borderPosition.getLayoutParams();
            // Starts as the dp constant and is overwritten with the pixel size below, before the
            // margins use it.
            int borderMarkerSizePx = BORDER_MARKER_SIZE_DP;
            int borderRadiusSize = (int) (borderMarkerSizePx * 0.6);
            float leftTopSize = 0.4f;

            DisplayMetrics metrics = new DisplayMetrics();
            context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            borderRadius.getLayoutParams().width = (int) (borderRadiusSize * metrics.density);
            borderRadius.getLayoutParams().height = (int) (borderRadiusSize * metrics.density);
            // At density 2 the marker is (int)(24*2)=48 px and visibleWidth is (int)(2*24*0.4)=19
            // px, so on the LEFT edge leftMargin becomes left-48+19, leaving 19 px on screen.
            int visibleWidth = (int) ((double) metrics.density * borderRadiusSize * leftTopSize);
            borderMarkerSizePx = (int) (borderRadiusSize * metrics.density);

            params.leftMargin = borderCoords.left - borderMarkerSizePx / 2;
            params.topMargin = borderCoords.top - borderMarkerSizePx / 2;

            if (borderCoords.align == BorderCoords.Align.LEFT)
                params.leftMargin = borderCoords.left - borderMarkerSizePx + visibleWidth;

            if (borderCoords.align == BorderCoords.Align.TOP)
                params.topMargin = borderCoords.top - borderMarkerSizePx + visibleWidth;

            if (borderCoords.align == BorderCoords.Align.RIGHT)
                params.leftMargin = borderCoords.left - visibleWidth;

            if (borderCoords.align == BorderCoords.Align.BOTTOM)
                params.topMargin = borderCoords.top - visibleWidth;

            borderPosition.setLayoutParams(params);
        }
    }

    public boolean isModeMarkerCenter() {
        return mode == MODE_MARKER_CENTER;
    }

    private void setZoomControlListeners(Activity context) {
        final ImageButton zoomInButton = (ImageButton) context.findViewById(R.id.plusButton);
        zoomInButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Zoom-in is ignored at zoom 18 or above; zoom-out below has no such check.
                if (map.getZoom() < 18) {
                    // The pressed image stays until the zoom animation's callback restores the
                    // selector.
                    zoomInButton.setBackgroundResource(R.drawable.plus_down);
                    map.animateZoomIn(new Runnable() {
                        @Override
                        public void run() {
                            zoomInButton.setBackgroundResource(R.drawable.map_plus_button_selector);
                        }
                    });
                }
            }
        });
        final ImageButton zoomOutButton = (ImageButton) context.findViewById(R.id.minusButton);
        zoomOutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                zoomOutButton.setBackgroundResource(R.drawable.minus_down);
                map.animateZoomOut(new Runnable() {
                    @Override
                    public void run() {
                        zoomOutButton.setBackgroundResource(R.drawable.map_minus_button_selector);
                    }
                });

            }
        });
    }

    /**
     * Puts the control back at the start of the button cycle for a new target.
     */
    public void init(Position position) {
        setMode(MODE_USER_POSITION);
        updatePosition(position);
        directionViewer.hide();
    }

    public void setModeMarkerCenter() {
        setMode(MODE_MARKER_CENTER);
    }

    public void updatePosition(Position position) {
        this.position = position;
        directionViewer.updatePosition(position);
        // The button is redrawn only once a device fix exists.
        if (map.getMyLocation() != null)
            updateButtonView();
    }

    public void setMap(MapController map) {
        this.map = map;
        directionViewer.setMapController(map);
        // Registers a new location listener and zoom button handlers against the new controller.
        initMapListeners();
    }

    /**
     * The compass is offered only with a fix, a target, accuracy below
     * Coordinates.ACCURACY_RADIUS, and the target closer than 5000 as Coordinates.distance
     * measures.
     */
    private boolean isCompassSupported() {
        return map.getMyLocation() != null && position != null && map.getMyLocation().getAccuracy() < Coordinates.ACCURACY_RADIUS
                && new Coordinates(map.getMyLocation()).distance(position) < 5000;
    }

    private void changeModeToNext() {
        if (mode == MODE_USER_POSITION) {
            setMode(MODE_MARKER_CENTER);
            // Raised after setMode so the fix listener stays idle until centerMarker's animation
            // callback clears it.
            changeModeState = true;
            centerMarker();
        } else if (mode == MODE_MARKER_CENTER) {
            setMode(isCompassSupported() ? MODE_FIT_AFTER_MARKER : MODE_FIT_AFTER_COMPASS);
            enableFitMode();
        } else if (mode == MODE_FIT_AFTER_MARKER) {
            // Bearing from the fix to the target, which toNavigationCameraPosition turns the
            // camera to before compass mode starts.
            Coordinates location = new Coordinates(map.getMyLocation());
            float bearing = GeoUtil.getBearing(location, position);
            changeModeState = true;
            map.toNavigationCameraPosition(bearing, new Runnable() {
                @Override
                public void run() {
                    // Compass mode begins only after the camera animation has ended.
                    setMode(MODE_COMPASS);
                    directionViewer.hide();
                    changeModeState = false;
                }

            });
        } else if (mode == MODE_COMPASS) {
            setMode(MODE_FIT_AFTER_COMPASS);
            enableFitMode();
        } else if (mode == MODE_FIT_AFTER_COMPASS) {
            setMode(MODE_MARKER_CENTER);
            // Leaving the fit modes turns off location tracking and the keep-screen-on flag.
            disableMyLocation();
            directionViewer.hide();
            centerMarker();
        }

    }

    private void centerMarker() {
        logger.debug("center marker");
        map.animateToCoordinates(position, getAnimationDurationToMarker(), MARKER_VIEW_ZOOM, new Runnable() {
            @Override
            public void run() {
                changeModeState = false;
            }

        });
    }

    /**
     * Duration grows with the distance from the camera centre to the target: under 500 gives 500,
     * 500 up to 7000 gives 1000, and 7000 or more gives 2000; for example, 3000 gives 1000.
     */
    private int getAnimationDurationToMarker() {
        Coordinates center = map.getCoordinates();
        if (position.distance(center) >= 500) {
            if (position.distance(center) < 7000)
                return 1000;
            else
                return 2000;
        } else {
            return 500;
        }
    }

    public void setFitMode() {
        setMode(MODE_FIT_AFTER_COMPASS);
        enableFitMode();
    }

    /**
     * Without a fix the control waits in SEARCH_LOCATION with tracking on; the first fix then
     * finishes the fit in onLocationChanged.
     */
    private void enableFitMode() {
        if (map.getMyLocation() != null) {
            enableMyLocation();
            map.fitWithMyLocation(position);
            directionViewer.updateLocation(map.getMyLocation());
            directionViewer.updateAndShow();
        } else {
            setMode(MODE_SEARCH_LOCATION);
            enableMyLocation();
        }
    }

    /**
     * Mode changes in this class go through here, so the button image follows the mode.
     */
    private void setMode(int mode) {
        this.mode = mode;
        updateButtonView();
    }

    private void disableMyLocation() {
        map.disableMyLocation();
        context.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void enableMyLocation() {
        map.enableMyLocation();
        context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void updateButtonView() {
        // Hidden first, so the spinner shows only in SEARCH_LOCATION.
        progress.setVisibility(View.GONE);
        switch (mode) {
            case MODE_SEARCH_LOCATION:
                button.setBackgroundResource(R.drawable.ya_empty);
                progress.setVisibility(View.VISIBLE);
                break;
            case MODE_MARKER_CENTER:
                button.setBackgroundResource(R.drawable.mmode_contact_center);
                break;
            case MODE_USER_POSITION:
                button.setBackgroundResource(R.drawable.pin_reg);
                break;
            // Both fit modes share one image.
            case MODE_FIT_AFTER_MARKER:
                button.setBackgroundResource(R.drawable.mmode_mycenter);
                break;
            case MODE_COMPASS:
                button.setBackgroundResource(R.drawable.mmode_mycompass);
                break;
            case MODE_FIT_AFTER_COMPASS:
                button.setBackgroundResource(R.drawable.mmode_mycenter);
                break;
        }
    }

    /**
     * Turns off the map's location tracking only; the window's keep-screen-on flag is left as it
     * is.
     */
    public void reset() {
        map.disableMyLocation();
    }

}
