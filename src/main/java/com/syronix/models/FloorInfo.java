/*
 * A mutable holder of one floor's values, with a getter and setter for each field and no checks; a
 * field never set stays at zero or null.
 */
package com.syronix.models;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * One floor of the venue, from the floor list of the venue data.
 */
public class FloorInfo {
    private int floorNumber;
    private String name;
    private String floorPlanId;
    /**
     * SyronixTileProvider returns no tile URLs when it is given a null map id.
     */
    private String mapId;
    /**
     * Kept as the raw JSON array; nothing here parses its entries.
     */
    private JSONArray buildings;
    private int googleSeq;
    /**
     * These three zoom values are 0 when the floor data never sets them, so a reader cannot tell
     * unset from zero.
     */
    private float navigationZoom;
    private float minPathDistanceForNavZoom;
    private float increaseZoomByAfter;
    private ArrayList<FloorOutline> floorOutlines;

    public int getFloorNumber() {
        return floorNumber;
    }

    public void setFloorNumber(int floorNumber) {
        this.floorNumber = floorNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFloorPlanId() {
        return floorPlanId;
    }

    public void setFloorPlanId(String floorPlanId) {
        this.floorPlanId = floorPlanId;
    }

    public String getMapId() {
        return mapId;
    }

    public void setMapId(String mapId) {
        this.mapId = mapId;
    }

    public JSONArray getBuildings() {
        return buildings;
    }

    public void setBuildings(JSONArray buildings) {
        this.buildings = buildings;
    }

    public int getGoogleSeq() {
        return googleSeq;
    }

    public void setGoogleSeq(int googleSeq) {
        this.googleSeq = googleSeq;
    }

    public float getNavigationZoom() {
        return navigationZoom;
    }

    public void setNavigationZoom(float navigationZoom) {
        this.navigationZoom = navigationZoom;
    }

    public float getMinPathDistanceForNavZoom() {
        return minPathDistanceForNavZoom;
    }

    public void setMinPathDistanceForNavZoom(float minPathDistanceForNavZoom) {
        this.minPathDistanceForNavZoom = minPathDistanceForNavZoom;
    }

    public float getIncreaseZoomByAfter() {
        return increaseZoomByAfter;
    }

    public void setIncreaseZoomByAfter(float increaseZoomByAfter) {
        this.increaseZoomByAfter = increaseZoomByAfter;
    }

    /**
     * Returns the stored list itself, so adding to or removing from it changes this floor's
     * outlines.
     */
    public ArrayList<FloorOutline> getFloorOutlines() {
        return floorOutlines;
    }

    /**
     * Stores the caller's list without copying, so later changes made by the caller show here.
     */
    public void setFloorOutlines(ArrayList<FloorOutline> floorOutlines) {
        this.floorOutlines = floorOutlines;
    }
}
