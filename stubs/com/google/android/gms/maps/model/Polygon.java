// Stand-in for Google Maps (play-services-maps), which needs Google Play services: called members only.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A polygon on the map; it stays in its map's list until remove(). */
public final class Polygon {
    private final List<Polygon> owner;
    private final List<LatLng> points;
    private final int fillColor;
    private final int strokeColor;
    private final float zIndex;

    public Polygon(PolygonOptions options, List<Polygon> owner) {
        this.owner = owner;
        points = new ArrayList<>(options.getPoints());
        fillColor = options.getFillColor();
        strokeColor = options.getStrokeColor();
        zIndex = options.getZIndex();
        owner.add(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void remove() {
        owner.remove(this);
    }
}
