// Stand-in for Google Play services maps v2 (not served by a registry): a circle the map keeps (not drawn).
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Circle {
    private final CircleOptions options;
    private final Collection<Object> owner;
    private boolean visible = true;

    /** Made by GoogleMap.addCircle; owner is the map's list of what it shows. */
    public Circle(CircleOptions options, Collection<Object> owner) {
        this.options = options;
        this.owner = owner;
        owner.add(this);
    }

    public LatLng getCenter() {
        return options.center;
    }

    public void setCenter(LatLng center) {
        options.center = center;
    }

    public double getRadius() {
        return options.radius;
    }

    public void setRadius(double radius) {
        options.radius = radius;
    }

    public void setFillColor(int color) {
        options.fillColor = color;
    }

    public int getStrokeColor() {
        return options.strokeColor;
    }

    public void setStrokeColor(int color) {
        options.strokeColor = color;
    }

    public void setStrokeWidth(float width) {
        options.strokeWidth = width;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void remove() {
        owner.remove(this);
    }
}
