package com.syronix.models;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A found route: its segments in order, its length, the time to walk it and the route as the server sent it.
 */
public class PathSegments {
    private ArrayList<PathSegment> pathSegmentList = new ArrayList<>();
    private double distanceToDestination;
    private long timeToDestination;
    private JSONObject pathGeoJSON;

    public ArrayList<PathSegment> getPathSegmentList() {
        return pathSegmentList;
    }

    public void setPathSegmentList(ArrayList<PathSegment> pathSegmentList) {
        this.pathSegmentList = pathSegmentList;
    }

    public double getDistanceToDestination() {
        return distanceToDestination;
    }

    public void setDistanceToDestination(double distanceToDestination) {
        this.distanceToDestination = distanceToDestination;
    }

    public long getTimeToDestination() {
        return timeToDestination;
    }

    public void setTimeToDestination(long timeToDestination) {
        this.timeToDestination = timeToDestination;
    }

    public void setPathGeoJSON(JSONObject pathGeoJSON) {
        this.pathGeoJSON = pathGeoJSON;
    }
}
