/*
 * Pairs the outer and inner PolylineOptions of one route run with its floor, building and
 * level-change index before anything is drawn. Every field is final and set in the constructor.
 */
package com.syronix.models;

import com.google.android.gms.maps.model.PolylineOptions;

/**
 * The outer and inner line options for one floor run of a route, before they are drawn.
 */
public class PathPolylineOptions {
    /**
     * The options are held by reference, so changes a caller makes to them later still show
     * through the getters.
     */
    private final PolylineOptions outerPathOptions;
    private final PolylineOptions innerPathOptions;
    private final int floor;
    private final int building;
    private final int levelChangeIndex;

    public PathPolylineOptions(PolylineOptions outerPathOptions, PolylineOptions innerPathOptions, int floor, int building, int levelChangeIndex) {
        this.outerPathOptions = outerPathOptions;
        this.innerPathOptions = innerPathOptions;
        this.floor = floor;
        this.building = building;
        this.levelChangeIndex = levelChangeIndex;
    }

    public PolylineOptions getOuterPathOptions() {
        return outerPathOptions;
    }

    public PolylineOptions getInnerPathOptions() {
        return innerPathOptions;
    }
}
