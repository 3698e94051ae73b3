/*
 * Keeps the outer and inner Polyline of one route run together with its floor, building and
 * level-change index, so both lines can be handled as a pair. All fields are final.
 */
package com.syronix.models;

import com.google.android.gms.maps.model.Polyline;

/**
 * The outer and inner lines drawn for one floor run of a route.
 */
public class PathPolyline {
    /**
     * These are the Polyline objects passed in, not copies, so calls made through the getters act
     * on those same lines.
     */
    private final Polyline outerPathPolyline;
    private final Polyline innerPathPolyline;
    private final int floor;
    private final int building;
    private final int levelChangeIndex;

    public PathPolyline(Polyline outerPathPolyline, Polyline innerPathPolyline, int floor, int building, int levelChangeIndex) {
        this.outerPathPolyline = outerPathPolyline;
        this.innerPathPolyline = innerPathPolyline;
        this.floor = floor;
        this.building = building;
        this.levelChangeIndex = levelChangeIndex;
    }

    public Polyline getOuterPathPolyline() {
        return outerPathPolyline;
    }

    public Polyline getInnerPathPolyline() {
        return innerPathPolyline;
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
