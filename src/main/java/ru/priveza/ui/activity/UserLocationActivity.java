/*
 * Shows one labelled place on a map and lets the user toggle between a view centred on that place
 * and a view framing both the place and their own position. onCreate reads the place (coordinates,
 * name, address, radius) from the start intent and builds the map: a location overlay for the user
 * and a balloon overlay for the label. prevZoom is shared state. While it is -1, the map stays on
 * the label. Otherwise it holds the zoom to restore, and each location update reframes both points
 * through centerBetweenMeAndLabel. Tapping the label's balloon opens MarkActivity with the label
 * and the user's last fix.
 */
package ru.priveza.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import ru.priveza.utils.Utils;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.R;
import ru.priveza.dao.AppCache;
import ru.priveza.model.ContactInfo;
import ru.priveza.model.Position;

@SuppressWarnings("deprecation")
public class UserLocationActivity extends MapActivity {

    /**
     * Application context logger.
     */
    protected static final Logger logger = LoggerFactory.getLogger("GS");

    /**
     * Extra value for contact id.
     */
    public static final String CONTACT_ID_EXTRA = "contactID";

    /**
     * Extra value for label latitude.
     */
    public static final String LABEL_LAT_EXTRA = "labelLat";

    /**
     * Extra value for label longitude.
     */
    public static final String LABEL_LON_EXTRA = "labelLon";

    /**
     * Extra value for session usage flag.
     */
    public static final String USE_SESSION_EXTRA = "useSession";

    /**
     * Extra value for label name.
     */
    public static final String LABEL_NAME_EXTRA = "labelName";

    /**
     * Extra value for label address.
     */
    public static final String LABEL_ADDRESS_EXTRA = "labelAddress";

    /**
     * Extra value for label radius.
     */
    public static final String LABEL_RADIUS_EXTRA = "labelRadius";

    /**
     * Map view.
     */
    private MapView mapView = null;

    /**
     * Map controller.
     */
    private MapController mapController = null;

    /**
     * "My location" overlay.
     */
    private MyLocationOverlay myLocationOverlay = null;

    /**
     * Labels overlay.
     */
    private LabelsOverlay labelsOverlay = null;

    /**
     * Contact data.
     */
    private ContactInfo contact = null;

    /**
     * Overlay item for showing label location and balloon.
     */
    private LabelOverlayItem labelOverlayItem = null;

    /**
     * Previous zoom level, used for zooming back when location button hit for the second time.
     */
    private int prevZoom = -1;

    /**
     * Assigned application cache.
     */
    private AppCache appCache = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        setContentView(R.layout.user_location);
        appCache = App.getAppCache(this);
        mapView = (MapView) findViewById(R.id.mapView);
        mapController = mapView.getController();
        // Overlays are drawn in list order, so adding the location overlay first makes the labels
        // overlay paint over the user's position.
        myLocationOverlay = new CustomMyLocationOverlay();
        mapView.getOverlays().add(myLocationOverlay);
        Drawable marker = this.getResources().getDrawable(R.drawable.marker);
        labelsOverlay = new LabelsOverlay(marker, mapView);
        mapView.getOverlays().add(labelsOverlay);
        Intent startIntent = getIntent();
        // Defaults to -1 when the extra is absent; the sender puts the contact's int id.
        final long contactId = startIntent.getIntExtra(CONTACT_ID_EXTRA, -1);
        // Missing coordinate extras default to 0, which places the label at latitude 0, longitude
        // 0.
        double labelLat = startIntent.getDoubleExtra(LABEL_LAT_EXTRA, 0);
        double labelLon = startIntent.getDoubleExtra(LABEL_LON_EXTRA, 0);
        String labelName = startIntent.getStringExtra(LABEL_NAME_EXTRA);
        String labelAddress = startIntent.getStringExtra(LABEL_ADDRESS_EXTRA);
        int labelRadius = startIntent.getIntExtra(LABEL_RADIUS_EXTRA, 0);
        this.contact = appCache.getContact((int) contactId);
        ((TextView) findViewById(R.id.header)).setText(!Utils.isEmpty(labelName) ? labelName : labelAddress);
        ((TextView) findViewById(R.id.header)).setTextAppearance(this, !Utils
                .isEmpty(labelName) ? R.style.HeaderTextStyle : R.style.HeaderPlainTextStyle);
        // GeoPoint takes integer microdegrees, so both decimal coordinates pass through decToE6
        // before the point is built.
        int labelLatE6 = SendLocationActivity.decToE6(labelLat);
        int labelLonE6 = SendLocationActivity.decToE6(labelLon);
        GeoPoint labelGeoPoint = new GeoPoint(labelLatE6, labelLonE6);
        // The title is truncated inside LabelOverlayItem; the address goes in as the balloon
        // snippet unchanged.
        labelOverlayItem = new LabelOverlayItem(labelGeoPoint, labelName, labelAddress, labelRadius);
        labelsOverlay.addOverlayItem(labelOverlayItem);
        ImageButton backButton = ((ImageButton) findViewById(R.id.backButton));
        backButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();
            }

        });
        ImageButton plusButton = (ImageButton) findViewById(R.id.plusButton);
        plusButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Zoom-in stops at level 18; zoom-out has no bound here and is left to the map's
                // own limit.
                if (mapView.getZoomLevel() < 18) {
                    mapController.zoomIn();
                }
            }

        });
        ImageButton minusButton = (ImageButton) findViewById(R.id.minusButton);
        minusButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                mapController.zoomOut();
            }

        });
        final View progressView = findViewById(R.id.progress);
        final ImageButton iAmButton = ((ImageButton) findViewById(R.id.iAmButton));
        iAmButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // A negative prevZoom means the map is centred on the label, so this press
                // switches to showing the user as well.
                if (prevZoom < 0) {
                    iAmButton.setBackgroundResource(R.drawable.ya_empty);
                    progressView.setVisibility(View.VISIBLE);
                    myLocationOverlay.enableMyLocation();
                    // The first-fix runnable may run off the UI thread, so the progress view and
                    // button are changed through runOnUiThread.
                    myLocationOverlay.runOnFirstFix(new Runnable() {

                        public void run() {
                            UserLocationActivity.this.runOnUiThread(new Runnable() {

                                public void run() {
                                    progressView.setVisibility(View.GONE);
                                    iAmButton.setBackgroundResource(R.drawable.map_pin_button_selector);
                                }

                            });
                        }

                    });
                    // prevZoom is stored before any centring because onLocationChanged checks it
                    // to choose between framing both points and recentring on the label. If a fix
                    // already exists, the map is framed at once. Otherwise the first location
                    // update does it.
                    prevZoom = mapView.getZoomLevel();
                    if (myLocationOverlay.getMyLocation() != null) {
                        centerBetweenMeAndLabel();
                    }
                } else {
                    // Leaving "show me" mode stops updates, returns to the label at the saved
                    // zoom, and resets prevZoom to -1 so the next press enters the mode again.
                    iAmButton.setBackgroundResource(R.drawable.map_iam_button_selector);
                    progressView.setVisibility(View.GONE);
                    myLocationOverlay.disableMyLocation();
                    mapController.animateTo(labelOverlayItem.getPoint());
                    mapController.setZoom(prevZoom);
                    prevZoom = -1;
                }

            }

        });
        // Double tap zooms in with the same level-18 cap as the plus button and consumes the
        // gesture.
        final GestureDetector gestureDetector =
                new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

                    public boolean onDoubleTap(MotionEvent e) {
                        if (mapView.getZoomLevel() < 18) {
                            mapController.zoomIn();
                        }
                        return true;
                    }

                });
        mapView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                // The listener returns whatever the detector reports, so only events it consumes,
                // such as the double tap, are kept from the MapView; drags still reach the map for
                // panning.
                return gestureDetector.onTouchEvent(event);
            }

        });
    }

    /**
     * The position the label extras of the intent describe; latitude and longitude are 0 when it
     * has none.
     */
    public static Position extractPosition(Intent intent) {
        // Reads the same extras onCreate does, with the same defaults: 0 for coordinates and
        // radius, and null names or addresses when absent.
        Position position = new Position(intent.getDoubleExtra(LABEL_LAT_EXTRA, 0),
                intent.getDoubleExtra(LABEL_LON_EXTRA, 0), intent.getIntExtra(LABEL_RADIUS_EXTRA, 0));
        position.setName(intent.getStringExtra(LABEL_NAME_EXTRA));
        position.setAddress(intent.getStringExtra(LABEL_ADDRESS_EXTRA));
        return position;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        // Each resume resets the view to zoom 15 on the label, even in "show me" mode; the next
        // location update then reframes both points.
        mapView.setLayoutParams(mapView.getLayoutParams());
        mapController.setZoom(15);
        mapController.animateTo(labelOverlayItem.getPoint());
        super.onResume();
        // Controls are shown again because an open balloon may have hidden them before the
        // activity was left.
        findViewById(R.id.mapControls).setVisibility(View.VISIBLE);
        // In "show me" mode location updates start again, as onPause stopped them.
        if (prevZoom >= 0) {
            myLocationOverlay.enableMyLocation();
        }
        App.checkLocationIsOn(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        super.onPause();
        // Location updates stop whenever the activity is paused; onResume restarts them only if
        // prevZoom marks "show me" mode.
        myLocationOverlay.disableMyLocation();
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    protected boolean isRouteDisplayed() {
        // MapActivity requires this answer; the map shows no route.
        return false;
    }

    /**
     * Centers map on current position of the user and destination label.
     */
    private void centerBetweenMeAndLabel() {
        GeoPoint labelGeoPoint = labelOverlayItem.getPoint();
        GeoPoint myGeoPoint = myLocationOverlay.getMyLocation();
        if (myGeoPoint != null) {
            // Offsets are in microdegrees from the label to the user. With the label at 55000000
            // and the user at 55010000, latOffset is 10000 and the centre is 55005000. Integer
            // division truncates, so an offset of 7 moves the centre by 3.
            int latOffset = myGeoPoint.getLatitudeE6() - labelGeoPoint.getLatitudeE6();
            int lonOffset = myGeoPoint.getLongitudeE6() - labelGeoPoint.getLongitudeE6();
            int centerLat = labelGeoPoint.getLatitudeE6() + latOffset / 2;
            int centerLon = labelGeoPoint.getLongitudeE6() + lonOffset / 2;
            // zoomToSpan fits the absolute span; the result is then lowered by one level for
            // margin. If the two points nearly coincide and the fitted zoom exceeds 19, it is set
            // to 18 instead; zoom 19 itself also becomes 18 through zoom - 1.
            mapController.zoomToSpan(Math.abs(latOffset), Math.abs(lonOffset));
            int zoom = mapView.getZoomLevel();
            if (zoom > 19) {
                mapController.setZoom(18);
            } else {
                mapController.setZoom(zoom - 1);
            }
            mapController.animateTo(new GeoPoint(centerLat, centerLon));
        }
    }

    /**
     * Draws accuracy circle.
     * 
     * @param canvas canvas
     * @param point point position
     * @param radius accuracy radius
     * @param fillColor fill color
     * @param strokeColor stroke color
     */
    private void drawAccuracyCircle(Canvas canvas, Point point, float radius, int fillColor, int strokeColor) {
        // One Paint is reused: first a filled disc in fillColor, then a 2-pixel outline in
        // strokeColor around the same centre.
        Paint circle = new Paint();
        circle.setAntiAlias(true);
        circle.setStyle(Paint.Style.FILL);
        circle.setColor(fillColor);
        canvas.drawCircle(point.x, point.y, radius, circle);
        circle.setStyle(Paint.Style.STROKE);
        circle.setColor(strokeColor);
        circle.setStrokeWidth(2);
        canvas.drawCircle(point.x, point.y, radius + 1.0F - 1.0F, circle);
    }

    /**
     * Truncates label title if longer than 40 chars.
     * 
     * @param title label title
     * @return truncated title
     */
    private static String truncateTitle(String title) {
        // Null or empty titles become null. A title of exactly 40 characters is kept. A
        // 45-character title becomes its first 39 characters plus "...", 42 in all.
        if (Utils.isEmpty(title)) {
            return null;
        } else if (title.length() > 40) {
            return title.substring(0, 39) + "...";
        }
        return title;
    }

    /**
     * Draws the user as an accuracy circle with a centred indicator bitmap, and repositions the
     * map on every location update.
     */
    private class CustomMyLocationOverlay extends MyLocationOverlay {

        private final Paint paint = new Paint();

        /**
         * A single Point is reused by every draw call as the target for projecting the location to
         * screen pixels.
         */
        private final Point point = new Point();

        private final int strokeColor = UserLocationActivity.this.getResources().getColor(
                R.color.user_location_location_stroke);

        private final int fillColor = UserLocationActivity.this.getResources().getColor(
                R.color.user_location_location_fill);

        private final Bitmap bitmap = BitmapFactory.decodeResource(UserLocationActivity.this.getResources(),
                R.drawable.ic_maps_indicator_current_position_anim1);

        public CustomMyLocationOverlay() {
            super(UserLocationActivity.this, mapView);
        }

        @Override
        public synchronized void onLocationChanged(Location location) {
            // The superclass runs first so getMyLocation returns the new fix before
            // centerBetweenMeAndLabel reads it. Outside "show me" mode, each update just keeps the
            // label centred.
            super.onLocationChanged(location);
            if (prevZoom >= 0) {
                centerBetweenMeAndLabel();
            } else {
                mapController.animateTo(labelOverlayItem.getPoint());
            }
        }

        @Override
        protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
            // Nothing is drawn once updates are disabled, so leaving "show me" mode removes the
            // user's marker.
            if (this.isMyLocationEnabled()) {
                Projection projection = mapView.getProjection();
                projection.toPixels(myLocation, this.point);
                // Fix accuracy in metres is converted to pixels at the equator scale of the
                // current zoom.
                float accuracy = projection.metersToEquatorPixels(lastFix.getAccuracy());
                drawAccuracyCircle(canvas, this.point, accuracy, fillColor, strokeColor);
                // Half the bitmap's width and height are subtracted so the image is centred on the
                // location rather than hanging from its top-left corner.
                canvas.drawBitmap(this.bitmap, this.point.x - bitmap.getWidth() / 2, this.point.y
                        - bitmap.getHeight() / 2, paint);
            }
        }

    }

    /**
     * Keeps its items in its own list, which the ItemizedOverlay base reads through createItem and
     * size; it also ties the map controls' visibility to the balloon's state.
     */
    private class LabelsOverlay extends BalloonItemizedOverlay<OverlayItem> {

        private final ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

        private final int strokeColor = UserLocationActivity.this.getResources().getColor(
                R.color.user_location_marker_stroke);

        private final int fillColor = UserLocationActivity.this.getResources().getColor(
                R.color.user_location_marker_fill);

        public LabelsOverlay(Drawable defaultMarker, MapView mapView) {
            // boundCenterBottom anchors the marker's bottom centre on the point, and the balloon
            // is lifted by the marker's height so it sits above the pin.
            super(boundCenterBottom(defaultMarker), mapView);
            setBalloonBottomOffset(defaultMarker.getIntrinsicHeight());
            setShowClose(false);
            setShowDisclosure(true);
            setSnapToCenter(false);
        }

        /**
         * Any tap first closes balloons and restores the controls. The superclass then handles the
         * tap, and if it opens a balloon, onBalloonOpen hides the controls again, so this order
         * matters.
         */
        public boolean onTap(GeoPoint geoPoint, MapView mapView) {
            hideAllBalloons();
            UserLocationActivity.this.findViewById(R.id.mapControls).setVisibility(View.VISIBLE);
            return super.onTap(geoPoint, mapView);
        }

        @Override
        protected void onBalloonOpen(int i) {
            // Map controls stay hidden while a balloon is open so they do not overlap it.
            UserLocationActivity.this.findViewById(R.id.mapControls).setVisibility(View.GONE);
            super.onBalloonOpen(i);
        }

        @Override
        protected OverlayItem createItem(int i) {
            return mOverlays.get(i);
        }

        @Override
        public int size() {
            return mOverlays.size();
        }

        public void addOverlayItem(OverlayItem overlay) {
            mOverlays.add(overlay);
            // populate must follow every change to the list, or the base overlay keeps drawing and
            // hit-testing the old items.
            populate();
        }

        @Override
        protected boolean onBalloonTap(int index, OverlayItem item) {
            // The label sent on is read again from the start intent, not from the tapped item. The
            // radius is not passed on. userLat and userLon are added only when a fix exists.
            super.onBalloonTap(index, item);
            Intent startIntent = UserLocationActivity.this.getIntent();
            double labelLat = startIntent.getDoubleExtra(LABEL_LAT_EXTRA, 0);
            double labelLon = startIntent.getDoubleExtra(LABEL_LON_EXTRA, 0);
            String labelName = startIntent.getStringExtra(LABEL_NAME_EXTRA);
            String labelAddress = startIntent.getStringExtra(LABEL_ADDRESS_EXTRA);
            Intent intent = new Intent(UserLocationActivity.this, MarkActivity.class);
            intent.putExtra(LABEL_NAME_EXTRA, labelName);
            intent.putExtra(LABEL_ADDRESS_EXTRA, labelAddress);
            intent.putExtra(LABEL_LAT_EXTRA, labelLat);
            intent.putExtra(LABEL_LON_EXTRA, labelLon);
            // Pass user's last known location if available
            Location location = myLocationOverlay.getLastFix();
            if (location != null) {
                intent.putExtra("userLat", location.getLatitude());
                intent.putExtra("userLon", location.getLongitude());
            }
            UserLocationActivity.this.startActivity(intent);
            // Balloons are hidden but the controls are not restored here; onResume makes them
            // visible when the user returns.
            hideAllBalloons();
            return true;
        }

        @Override
        public void draw(Canvas canvas, MapView mapView, boolean shadow) {
            // First draw accuracy circles (background), once per frame: not in the shadow pass
            for (int index = 0; !shadow && index < size(); index++) {
                // The cast holds because onCreate adds only a LabelOverlayItem to this overlay.
                LabelOverlayItem labelOverlayItem = (LabelOverlayItem) getItem(index);
                Point point = new Point();
                GeoPoint geoPoint = labelOverlayItem.getPoint();
                Projection projection = mapView.getProjection();
                projection.toPixels(geoPoint, point);
                // The label's radius in metres becomes pixels, so the circle grows and shrinks
                // with the zoom level.
                float radius = projection.metersToEquatorPixels(labelOverlayItem.getRadius());
                drawAccuracyCircle(canvas, point, radius, fillColor, strokeColor);
            }
            // Then draw the markers (foreground)
            super.draw(canvas, mapView, shadow);
        }

    }

    /**
     * Carries the label's radius alongside its point; getPoint returns the stored field, which
     * setPoint can replace for centring and drawing.
     */
    private class LabelOverlayItem extends OverlayItem {

        private int radius = 0;

        private GeoPoint geoPoint = null;

        public LabelOverlayItem(GeoPoint point, String title, String snippet, int radius) {
            // The title is truncated before the superclass stores it, so the balloon shows at most
            // 42 characters; the snippet is kept whole.
            super(point, truncateTitle(title), snippet);
            this.geoPoint = point;
            this.radius = radius;
        }

        public int getRadius() {
            return radius;
        }

        public void setRadius(int radius) {
            this.radius = radius;
        }

        @Override
        public GeoPoint getPoint() {
            return geoPoint;
        }

        public void setPoint(GeoPoint point) {
            this.geoPoint = point;
        }

    }

}
