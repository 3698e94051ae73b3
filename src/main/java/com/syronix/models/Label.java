/*
 * Ties a live map Marker to the zoom, name, centre and rotation it was drawn with, all fixed at
 * construction; refNo and the polygon id are set later and have no getters.
 */
package com.syronix.models;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * A label marker drawn on the map, with what it was drawn from.
 */
public class Label {
    /**
     * The Marker itself, so a holder can move or remove the drawn label through it.
     */
    private final Marker label;
    private final float zoom;
    private final String labelName;
    private final LatLng centroid;
    private final float markerRotation;
    /**
     * Stays 0, and polygoneID null, until their setters run.
     */
    private int refNo;
    private String polygoneID;

    public Label(Marker label, float zoom, String labelName, LatLng centroid, float markerRotation) {
        this.label = label;
        this.zoom = zoom;
        this.labelName = labelName;
        this.centroid = centroid;
        this.markerRotation = markerRotation;
    }

    public Marker getLabel() {
        return label;
    }

    public float getZoom() {
        return zoom;
    }

    public String getLabelName() {
        return labelName;
    }

    public LatLng getCentroid() {
        return centroid;
    }

    public float getMarkerRotation() {
        return markerRotation;
    }

    public void setRefNo(int refNo) {
        this.refNo = refNo;
    }

    public void setPolygoneID(String polygoneID) {
        this.polygoneID = polygoneID;
    }
}
