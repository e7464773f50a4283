/*
 * Stand-in for Google Maps v1 (com.google.android.maps), which no package registry serves.
 * A plain view: it keeps its overlays, centre and zoom (Web Mercator projection) and draws the
 * overlays on a blank background; no map tiles are fetched or drawn. Touches go to the overlays,
 * and a single tap goes to their onTap.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

    static final int TILE_SIZE = 256;

    static final int MIN_ZOOM = 1;

    static final int MAX_ZOOM = 21;

    private static final float EQUATOR_METERS = 40075016.686f;

    private final List<Overlay> overlays = new ArrayList<Overlay>();

    private final MapController controller = new MapController(this);

    private final GestureDetector gestureDetector;

    private GeoPoint center = new GeoPoint(0, 0);

    private int zoom = MIN_ZOOM;

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        setClickable(true);
        setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xDC));
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                GeoPoint point = getProjection().fromPixels((int) e.getX(), (int) e.getY());
                for (int i = overlays.size() - 1; i >= 0; i--) {
                    if (overlays.get(i).onTap(point, MapView.this)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public int getZoomLevel() {
        return zoom;
    }

    public Projection getProjection() {
        return projection;
    }

    void moveTo(GeoPoint point, int zoomLevel) {
        center = point;
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
        invalidate();
    }

    static double worldSize(int zoomLevel) {
        return (double) TILE_SIZE * (1L << zoomLevel);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (overlays.get(i).onTouchEvent(event, this)) {
                return true;
            }
        }
        // Drags and flings are not handled, so the map never pans by touch, unlike the real
        // MapView, which scrolls under the finger when clickable.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.draw(canvas, this, true);
        }
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.draw(canvas, this, false);
        }
    }

    private final Projection projection = new Projection() {

        private double worldX(double lon) {
            return (lon / 360.0 + 0.5) * worldSize(zoom);
        }

        private double worldY(double lat) {
            double sin = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, lat))));
            return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize(zoom);
        }

        @Override
        public Point toPixels(GeoPoint in, Point out) {
            if (out == null) {
                out = new Point();
            }
            out.x = (int) Math.round(worldX(in.getLongitudeE6() / 1E6)
                    - worldX(center.getLongitudeE6() / 1E6) + getWidth() / 2.0);
            out.y = (int) Math.round(worldY(in.getLatitudeE6() / 1E6)
                    - worldY(center.getLatitudeE6() / 1E6) + getHeight() / 2.0);
            return out;
        }

        @Override
        public GeoPoint fromPixels(int x, int y) {
            double world = worldSize(zoom);
            double wx = worldX(center.getLongitudeE6() / 1E6) + x - getWidth() / 2.0;
            double wy = worldY(center.getLatitudeE6() / 1E6) + y - getHeight() / 2.0;
            double lon = (wx / world - 0.5) * 360.0;
            double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / world))));
            return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
        }

        @Override
        public float metersToEquatorPixels(float meters) {
            return (float) (meters * worldSize(zoom) / EQUATOR_METERS);
        }
    };
}
