/*
 * Ties one route point to its floor, building and level-change index. Every field is final and set
 * once in the constructor, so an instance never changes after creation.
 */
package com.syronix.models;

import com.google.android.gms.maps.model.LatLng;

/**
 * A point of a route, with the floor, building and floor run it belongs to.
 */
public class PathDetails {
    private final LatLng pathLatlng;
    private final int floor;
    private final int building;
    /**
     * Stored as given; it is the same kind of index that PathSegment and PathPolyline carry.
     */
    private final int levelChangeIndex;

    public PathDetails(LatLng pathLatlng, int floor, int building, int levelChangeIndex) {
        this.pathLatlng = pathLatlng;
        this.floor = floor;
        this.building = building;
        this.levelChangeIndex = levelChangeIndex;
    }

    public LatLng getPathLatlng() {
        return pathLatlng;
    }

    public int getFloor() {
        return floor;
    }

    public int getBuilding() {
        return building;
    }

    public int getLevelChangeIndex() {
        return levelChangeIndex;
    }
}
