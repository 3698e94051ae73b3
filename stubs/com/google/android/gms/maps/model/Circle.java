// Stand-in for Google Maps (play-services-maps), which needs Google Play services: called members only.
package com.google.android.gms.maps.model;

import java.util.List;

/** A circle on the map; it stays in its map's list until remove(). */
public final class Circle {
    private final List<Circle> owner;
    private LatLng center;
    private double radius;
    private boolean visible;

    public Circle(CircleOptions options, List<Circle> owner) {
        this.owner = owner;
        center = options.getCenter();
        radius = options.getRadius();
        visible = options.isVisible();
        owner.add(this);
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        if (radius < 0) throw new IllegalArgumentException("radius is negative");
        this.radius = radius;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        owner.remove(this);
    }
}
