/*
 * Holds a venue's settings as a mutable bean: a loader fills each field through its setter, and
 * map, positioning and routing code read them back, with no parsing, checks or defaults beyond
 * Java's own in between. Object fields stay null, and numbers 0 or false, until set. Lists, JSON
 * objects, the Bundle and the bounds are kept by reference, so changes made to what a getter
 * returns reach every later reader. Some accessors break the get/set pattern: getVenueObject
 * returns venueData, ApplyPositionSmoothingLogic sets applyPositionSmoothingLogic, and
 * considerBearingWhileCenteringBlueDot and useDeviceSensorForHeading are getters without a prefix.
 */
package com.syronix.models;

import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A venue as the getmap call describes it: its map, floors, areas and the settings of the blue dot, the
 * navigation and the camera. {@link #getVenueObject()} gives the getmap response itself.
 */
public class VenueInfo {
    private String venueName;
    /**
     * Starts at 0 until setVenueID runs, while VenueConstant's venueID starts at -1.
     */
    private int venueID;
    private String venueCode;
    private String iaVenue;
    private String mapType;
    private int defaultFloor;
    /**
     * The re-route settings are plain ints copied as given. A 0 stays 0, and no range or unit is
     * applied here.
     */
    private int rerouteDistance;
    /**
     * Both flags start false until their setters run.
     */
    private boolean loadGoogleBaseMap;
    private boolean enableBuildings;
    private String tileUrl;
    /**
     * center and initialPosition are separate values with separate setters, and either can be null
     * while the other is set.
     */
    private LatLng center;
    private LatLng initialPosition;
    private String IASecret;
    private String IAKey;
    private String mapToken;
    /**
     * The three zoom levels are stored as given. The setters neither clamp them nor keep minZoom
     * at or below initialZoom and maxZoom.
     */
    private float minZoom;
    private float initialZoom;
    private float maxZoom;
    /**
     * Held by reference: getVenueObject hands out this same JSONObject, so edits to it change what
     * later callers see.
     */
    private JSONObject venueData;
    private int reRouteStabilizeCount;
    private int minAccuracy;
    private int stabilizedDistance;
    private int maxStabilizedCount;
    private boolean enableMapRotationWithBlueDot;
    private boolean rotateMapInitially;
    private boolean considerBearingWhileCenteringBlueDot;
    private int reRouteDisableInterval;
    private boolean useDeviceSensorForHeading;
    private int leashDistance;
    /**
     * An int code copied as given; its meaning is not decided in this class.
     */
    private int floorDetectionMode;
    private String positionSmoothingLogicName;
    /**
     * False until ApplyPositionSmoothingLogic(true) is called. positionSmoothingParameters is kept
     * separately and is not cleared when this flag is false.
     */
    private boolean applyPositionSmoothingLogic;
    private JSONObject positionSmoothingParameters;
    private int destinationBuffer;
    /**
     * A double stored as given; nothing here divides by it, so 0 is accepted.
     */
    private double averageWalkingSpeed;
    /**
     * latLngBounds and boundLatLngs are two independent forms of the venue's bounds. Setting one
     * does not update the other, so a caller that changes one should set both.
     */
    private LatLngBounds latLngBounds;
    private ArrayList<LatLng> boundLatLngs;
    /**
     * Null until setFloors and setMapAreas run. Both lists are stored and returned as the same
     * objects.
     */
    private ArrayList<FloorInfo> floors;
    private ArrayList<MapArea> mapAreas;
    /**
     * A Bundle kept as passed; null until setExtras is called.
     */
    private Bundle extras;

    public void setVenueName(String venueName) {
        this.venueName = venueName;
    }

    public int getVenueID() {
        return venueID;
    }

    public void setVenueID(int venueID) {
        this.venueID = venueID;
    }

    public void setVenueCode(String venueCode) {
        this.venueCode = venueCode;
    }

    public void setIaVenue(String iaVenue) {
        this.iaVenue = iaVenue;
    }

    public String getMapType() {
        return mapType;
    }

    public void setMapType(String mapType) {
        this.mapType = mapType;
    }

    public int getDefaultFloor() {
        return defaultFloor;
    }

    public void setDefaultFloor(int defaultFloor) {
        this.defaultFloor = defaultFloor;
    }

    public int getRerouteDistance() {
        return rerouteDistance;
    }

    public void setRerouteDistance(int rerouteDistance) {
        this.rerouteDistance = rerouteDistance;
    }

    public boolean getLoadGoogleBaseMap() {
        return loadGoogleBaseMap;
    }

    public void setLoadGoogleBaseMap(boolean loadGoogleBaseMap) {
        this.loadGoogleBaseMap = loadGoogleBaseMap;
    }

    public boolean getEnableBuildings() {
        return enableBuildings;
    }

    public void setEnableBuildings(boolean enableBuildings) {
        this.enableBuildings = enableBuildings;
    }

    public String getTileUrl() {
        return tileUrl;
    }

    public void setTileUrl(String tileUrl) {
        this.tileUrl = tileUrl;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public LatLng getInitialPosition() {
        return initialPosition;
    }

    public void setInitialPosition(LatLng initialPosition) {
        this.initialPosition = initialPosition;
    }

    public void setIASecret(String IASecret) {
        this.IASecret = IASecret;
    }

    public void setIAKey(String IAKey) {
        this.IAKey = IAKey;
    }

    public String getMapToken() {
        return mapToken;
    }

    public void setMapToken(String mapToken) {
        this.mapToken = mapToken;
    }

    public float getMinZoom() {
        return minZoom;
    }

    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
    }

    public float getInitialZoom() {
        return initialZoom;
    }

    public void setInitialZoom(float initialZoom) {
        this.initialZoom = initialZoom;
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    /**
     * Pairs with setVenueData and returns null before it is called.
     */
    public JSONObject getVenueObject() {
        return venueData;
    }

    public void setVenueData(JSONObject venueData) {
        this.venueData = venueData;
    }

    public int getReRouteStabilizeCount() {
        return reRouteStabilizeCount;
    }

    public void setReRouteStabilizeCount(int reRouteStabilizeCount) {
        this.reRouteStabilizeCount = reRouteStabilizeCount;
    }

    public void setMinAccuracy(int minAccuracy) {
        this.minAccuracy = minAccuracy;
    }

    public void setStabilizedDistance(int stabilizedDistance) {
        this.stabilizedDistance = stabilizedDistance;
    }

    public void setMaxStabilizedCount(int maxStabilizedCount) {
        this.maxStabilizedCount = maxStabilizedCount;
    }

    public boolean getEnableMapRotationWithBlueDot() {
        return enableMapRotationWithBlueDot;
    }

    public void setEnableMapRotationWithBlueDot(boolean enableMapRotationWithBlueDot) {
        this.enableMapRotationWithBlueDot = enableMapRotationWithBlueDot;
    }

    public void setRotateMapInitially(boolean rotateMapInitially) {
        this.rotateMapInitially = rotateMapInitially;
    }

    /**
     * Getter for considerBearingWhileCenteringBlueDot; false until the setter runs.
     */
    public boolean considerBearingWhileCenteringBlueDot() {
        return considerBearingWhileCenteringBlueDot;
    }

    public void setConsiderBearingWhileCenteringBlueDot(boolean considerBearingWhileCenteringBlueDot) {
        this.considerBearingWhileCenteringBlueDot = considerBearingWhileCenteringBlueDot;
    }

    public int getReRouteDisableInterval() {
        return reRouteDisableInterval;
    }

    public void setReRouteDisableInterval(int reRouteDisableInterval) {
        this.reRouteDisableInterval = reRouteDisableInterval;
    }

    /**
     * Getter for useDeviceSensorForHeading; false until its setter runs.
     */
    public boolean useDeviceSensorForHeading() {
        return useDeviceSensorForHeading;
    }

    public void setUseDeviceSensorForHeading(boolean useDeviceSensorForHeading) {
        this.useDeviceSensorForHeading = useDeviceSensorForHeading;
    }

    public int getLeashDistance() {
        return leashDistance;
    }

    public void setLeashDistance(int leashDistance) {
        this.leashDistance = leashDistance;
    }

    public int getFloorDetectionMode() {
        return floorDetectionMode;
    }

    public void setFloorDetectionMode(int floorDetectionMode) {
        this.floorDetectionMode = floorDetectionMode;
    }

    public void setPositionSmoothingLogicName(String positionSmoothingLogicName) {
        this.positionSmoothingLogicName = positionSmoothingLogicName;
    }

    public boolean isApplyPositionSmoothingLogic() {
        return applyPositionSmoothingLogic;
    }

    /**
     * Setter for applyPositionSmoothingLogic, despite its capital letter and lack of a set prefix;
     * isApplyPositionSmoothingLogic reads it back.
     */
    public void ApplyPositionSmoothingLogic(boolean applyPositionSmoothingLogic) {
        this.applyPositionSmoothingLogic = applyPositionSmoothingLogic;
    }

    public JSONObject getPositionSmoothingParameters() {
        return positionSmoothingParameters;
    }

    public void setPositionSmoothingParameters(JSONObject positionSmoothingParameters) {
        this.positionSmoothingParameters = positionSmoothingParameters;
    }

    public int getDestinationBuffer() {
        return destinationBuffer;
    }

    public void setDestinationBuffer(int destinationBuffer) {
        this.destinationBuffer = destinationBuffer;
    }

    public double getAverageWalkingSpeed() {
        return averageWalkingSpeed;
    }

    public void setAverageWalkingSpeed(double averageWalkingSpeed) {
        this.averageWalkingSpeed = averageWalkingSpeed;
    }

    public LatLngBounds getLatLngBounds() {
        return latLngBounds;
    }

    public void setLatLngBounds(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }

    public ArrayList<LatLng> getBoundLatLngs() {
        return boundLatLngs;
    }

    public void setBoundLatLngs(ArrayList<LatLng> boundLatLngs) {
        this.boundLatLngs = boundLatLngs;
    }

    public ArrayList<FloorInfo> getFloors() {
        return floors;
    }

    public void setFloors(ArrayList<FloorInfo> floors) {
        this.floors = floors;
    }

    public ArrayList<MapArea> getMapAreas() {
        return mapAreas;
    }

    public void setMapAreas(ArrayList<MapArea> mapAreas) {
        this.mapAreas = mapAreas;
    }

    public Bundle getExtras() {
        return extras;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }
}
