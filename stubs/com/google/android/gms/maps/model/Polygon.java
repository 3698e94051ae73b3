// Stand-in for Google Maps (play-services-maps), which needs Google Play services: called members only.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A polygon on the map; it stays in its map's list until remove(). */
public final class Polygon {
    private final List<Polygon> owner;
    private final List<LatLng> points;

    public Polygon(PolygonOptions options, List<Polygon> owner) {
        this.owner = owner;
        points = new ArrayList<>(options.getPoints());
        owner.add(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void remove() {
        owner.remove(this);
    }
}
