/*
 * Holds one floor-change area, with its travel mode name, id, floor and outline, as a mutable bean
 * whose fields stay null or 0 until their setters run.
 */
package com.syronix.models;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * An elevator, escalator or stairs area, where the user may change floor.
 */
public class Travelator {
    private String travelmodeName;
    private String travelId;
    private int floor;
    /**
     * Null until setAreaBoundslatlng is called. The list is stored and returned by reference, not
     * copied.
     */
    private ArrayList<LatLng> areaBoundslatlng;

    public String getTravelmodeName() {
        return travelmodeName;
    }

    public void setTravelmodeName(String travelmodeName) {
        this.travelmodeName = travelmodeName;
    }

    public String getTravelId() {
        return travelId;
    }

    public void setTravelId(String travelId) {
        this.travelId = travelId;
    }

    public int getFloor() {
        return floor;
    }

    public void setFloor(int floor) {
        this.floor = floor;
    }

    public ArrayList<LatLng> getAreaBoundslatlng() {
        return areaBoundslatlng;
    }

    public void setAreaBoundslatlng(ArrayList<LatLng> areaBoundslatlng) {
        this.areaBoundslatlng = areaBoundslatlng;
    }
}
