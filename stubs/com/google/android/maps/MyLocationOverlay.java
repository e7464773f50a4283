/*
 * Stand-in for Google Maps v1 (com.google.android.maps), which no package registry serves:
 * follows the device's position through Android's LocationManager (every enabled provider) and
 * draws it as a dot; no compass.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay implements LocationListener {

    private final MapView mapView;

    private final LocationManager locationManager;

    private final List<Runnable> firstFixRunnables = new ArrayList<Runnable>();

    private boolean enabled = false;

    private Location lastFix = null;

    public MyLocationOverlay(Context context, MapView mapView) {
        this.mapView = mapView;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public synchronized boolean enableMyLocation() {
        boolean result = false;
        for (String provider : locationManager.getProviders(true)) {
            try {
                locationManager.requestLocationUpdates(provider, 1000, 0, this);
                result = true;
            } catch (SecurityException e) {
                // this provider is not allowed to the app
            }
        }
        enabled = true;
        return result;
    }

    public synchronized void disableMyLocation() {
        locationManager.removeUpdates(this);
        enabled = false;
    }

    public synchronized boolean isMyLocationEnabled() {
        return enabled;
    }

    public synchronized Location getLastFix() {
        return lastFix;
    }

    public synchronized GeoPoint getMyLocation() {
        return lastFix == null ? null : new GeoPoint((int) (lastFix.getLatitude() * 1E6),
                (int) (lastFix.getLongitude() * 1E6));
    }

    /**
     * Runs the runnable now when there is a fix, else on the first fix.
     */
    public synchronized boolean runOnFirstFix(Runnable runnable) {
        if (lastFix != null) {
            runnable.run();
            return true;
        }
        firstFixRunnables.add(runnable);
        return false;
    }

    @Override
    public synchronized void onLocationChanged(Location location) {
        lastFix = location;
        for (Runnable runnable : firstFixRunnables) {
            runnable.run();
        }
        firstFixRunnables.clear();
        mapView.postInvalidate();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    public void onAccuracyChanged(int sensor, int accuracy) {
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        Location fix = getLastFix();
        if (!shadow && isMyLocationEnabled() && fix != null) {
            drawMyLocation(canvas, mapView, fix, getMyLocation(), System.currentTimeMillis());
        }
    }

    protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation,
            long when) {
        Point point = mapView.getProjection().toPixels(myLocation, null);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0x302080FF);
        canvas.drawCircle(point.x, point.y, mapView.getProjection().metersToEquatorPixels(lastFix.getAccuracy()), paint);
        paint.setColor(0xFF2080FF);
        canvas.drawCircle(point.x, point.y, 8, paint);
    }
}
