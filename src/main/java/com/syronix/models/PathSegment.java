/*
 * Describes one step of a route as a mutable bean. Every field starts at null, 0 or false and is
 * filled only through its setter, and each getter returns exactly what was set. Besides the step's
 * own floor, building, points and text, it stores the floor and building of the next segment and
 * two integer status codes, none of which are checked or derived here.
 */
package com.syronix.models;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * One step of a route: its points on one floor, its length and its instruction.
 */
public class PathSegment {
    private int floor;
    /**
     * A double copied as given; no unit or rounding is applied here.
     */
    private double distance;
    private String instructions;
    private int index;
    private String anchorPoint;
    private String anchorRef;
    private String landMark;
    private int buildingID;
    private boolean isInterVenue;
    private String icon;
    private int walkingDirection;
    private String routeType;
    /**
     * Null until setCoordinates is called. The list is stored and returned by reference, so the
     * caller's later changes show here.
     */
    private ArrayList<LatLng> coordinates;
    /**
     * Copied as given; the same kind of index is carried by PathDetails and PathPolyline.
     */
    private int levelChangeIndex;
    /**
     * Both status fields hold caller-chosen integer codes. No range is checked, and 0 is the value
     * before any setter runs.
     */
    private int pathSegmentStatus;
    private int pathSegmentStartAndEndStatus;
    /**
     * Starts at 0 like floor and buildingID, so a 0 here cannot tell an unset next floor from one
     * set to 0.
     */
    private int nextPathSegmentFloor;
    private int nextPathSegmentBuildingID;

    public int getFloor() {
        return floor;
    }

    public void setFloor(int floor) {
        this.floor = floor;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public String getInstructions() {
        return instructions;
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setAnchorPoint(String anchorPoint) {
        this.anchorPoint = anchorPoint;
    }

    public String getAnchorRef() {
        return anchorRef;
    }

    public void setAnchorRef(String anchorRef) {
        this.anchorRef = anchorRef;
    }

    public String getLandMark() {
        return landMark;
    }

    public void setLandMark(String landMark) {
        this.landMark = landMark;
    }

    public int getBuildingID() {
        return buildingID;
    }

    public void setBuildingID(int buildingID) {
        this.buildingID = buildingID;
    }

    public void setIsInterVenue(boolean isInterVenue) {
        this.isInterVenue = isInterVenue;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setWalkingDirection(int walkingDirection) {
        this.walkingDirection = walkingDirection;
    }

    public String getRouteType() {
        return routeType;
    }

    public void setRouteType(String routeType) {
        this.routeType = routeType;
    }

    public ArrayList<LatLng> getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(ArrayList<LatLng> coordinates) {
        this.coordinates = coordinates;
    }

    public int getLevelChangeIndex() {
        return levelChangeIndex;
    }

    public void setLevelChangeIndex(int levelChangeIndex) {
        this.levelChangeIndex = levelChangeIndex;
    }

    public int getPathSegmentStatus() {
        return pathSegmentStatus;
    }

    public void setPathSegmentStatus(int pathSegmentStatus) {
        this.pathSegmentStatus = pathSegmentStatus;
    }

    public void setPathSegmentStartAndEndStatus(int pathSegmentStartAndEndStatus) {
        this.pathSegmentStartAndEndStatus = pathSegmentStartAndEndStatus;
    }

    public void setNextPathSegmentFloor(int nextPathSegmentFloor) {
        this.nextPathSegmentFloor = nextPathSegmentFloor;
    }

    public void setNextPathSegmentBuildingID(int nextPathSegmentBuildingID) {
        this.nextPathSegmentBuildingID = nextPathSegmentBuildingID;
    }
}
