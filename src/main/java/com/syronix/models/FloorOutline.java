/*
 * A mutable holder for one outline shape: its type code, drawing order, colour and corner points,
 * with plain getters and setters.
 */
package com.syronix.models;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * A shape drawn under a floor's tiles; type 1 is the floor's background.
 */
public class FloorOutline {
    private int outlineType;
    private int zIndex;
    private int color;
    private ArrayList<LatLng> coordinates;

    public int getOutlineType() {
        return outlineType;
    }

    public void setOutlineType(int outlineType) {
        this.outlineType = outlineType;
    }

    public int getzIndex() {
        return zIndex;
    }

    public void setzIndex(int zIndex) {
        this.zIndex = zIndex;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * The list itself is returned, not a copy, so edits by a caller change this outline.
     */
    public ArrayList<LatLng> getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(ArrayList<LatLng> coordinates) {
        this.coordinates = coordinates;
    }
}
