/*
 * Holds what is needed to draw a pin for an area without its own label. The name, level, start
 * zoom, centroid and polygon id are fixed at construction, while a label bitmap and a removal flag
 * change later. toJSON packs the name, level and polygon id into an object for the marker tag.
 */
package com.syronix.models;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A pin for a searched area that has no label of its own.
 */
public class UnLabelInfo {
    private final String name;
    private final int level;
    private final float startZoom;
    private final LatLng centroid;
    private final String polygonId;
    private Marker marker;
    private Bitmap labelBitmap;
    /**
     * False until setShouldLabelBeRemoved(true) is called.
     */
    private boolean shouldLabelBeRemoved;

    public UnLabelInfo(String name, int level, float startZoom, LatLng centroid, String polygonId) {
        this.name = name;
        this.level = level;
        this.startZoom = startZoom;
        this.centroid = centroid;
        this.polygonId = polygonId;
    }

    public String getName() {
        return name;
    }

    public int getLevel() {
        return level;
    }

    public float getStartZoom() {
        return startZoom;
    }

    public LatLng getCentroid() {
        return centroid;
    }

    public String getPolygonId() {
        return polygonId;
    }

    public Marker getMarker() {
        return marker;
    }

    public Bitmap getLabelBitmap() {
        return labelBitmap;
    }

    public void setLabelBitmap(Bitmap labelBitmap) {
        this.labelBitmap = labelBitmap;
    }

    public boolean isShouldLabelBeRemoved() {
        return shouldLabelBeRemoved;
    }

    public void setShouldLabelBeRemoved(boolean shouldLabelBeRemoved) {
        this.shouldLabelBeRemoved = shouldLabelBeRemoved;
    }

    /**
     * The marker tag of the pin, with the key that marker taps read back.
     */
    public JSONObject toJSON() {
        // JSONObject.put throws only for a null key or a non-finite number, which these literal
        // keys and String and int values cannot produce, so the checked exception is rethrown
        // unchecked. A null name or polygonId leaves that key out, since put with a null value
        // removes the key.
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("level", level);
            json.put("polygonId", polygonId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
