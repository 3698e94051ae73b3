/*
 * Holds a label's fixed description, set once in the constructor, plus three fields the rendering
 * step changes: the drawn bitmap and flags asking for the marker to be removed or redrawn. toJSON
 * copies six of the fixed values into the object stored as the marker's tag.
 */
package com.syronix.models;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A label of the venue map from the labels data: its text, floor, place, look and the area it names.
 */
public class LabelInfo {
    private final String name;
    private final int level;
    /**
     * Utils.textAsBitmap describes its iconOnly case as a label zoomed out past this start zoom.
     */
    private final float startZoom;
    private final boolean showLabel;
    private final LatLng centroid;
    private final float rotate;
    private final int textSize;
    private final int refNo;
    private final String localize;
    private final boolean isPOI;
    private final String polygonId;
    private final boolean underMaintenance;
    private final boolean hasIcon;
    /**
     * Null until a bitmap is set.
     */
    private Bitmap labelBitmap;
    /**
     * Both flags start false and change only through their setters.
     */
    private boolean shouldLabelBeRemoved;
    private boolean shouldLabelBeUpdated;

    public LabelInfo(String name, int level, float startZoom, boolean showLabel, LatLng centroid, float rotate, int textSize, int refNo,
                     String localize, boolean isPOI, String polygonId, boolean underMaintenance, boolean hasIcon) {
        this.name = name;
        this.level = level;
        this.startZoom = startZoom;
        this.showLabel = showLabel;
        this.centroid = centroid;
        this.rotate = rotate;
        this.textSize = textSize;
        this.refNo = refNo;
        this.localize = localize;
        this.isPOI = isPOI;
        this.polygonId = polygonId;
        this.underMaintenance = underMaintenance;
        this.hasIcon = hasIcon;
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

    public boolean isShowLabel() {
        return showLabel;
    }

    public LatLng getCentroid() {
        return centroid;
    }

    public float getRotate() {
        return rotate;
    }

    public int getTextSize() {
        return textSize;
    }

    public int getRefNo() {
        return refNo;
    }

    public String getLocalize() {
        return localize;
    }

    public boolean isPOI() {
        return isPOI;
    }

    public String getPolygonId() {
        return polygonId;
    }

    public boolean isUnderMaintenance() {
        return underMaintenance;
    }

    public boolean POIHasIcon() {
        return hasIcon;
    }

    public Bitmap getLabelBitmap() {
        return labelBitmap;
    }

    public void setLabelBitmap(Bitmap labelBitmap) {
        this.labelBitmap = labelBitmap;
    }

    public boolean getShouldLabelBeRemoved() {
        return shouldLabelBeRemoved;
    }

    public void setShouldLabelBeRemoved(boolean shouldLabelBeRemoved) {
        this.shouldLabelBeRemoved = shouldLabelBeRemoved;
    }

    public boolean getShouldLabelBeUpdated() {
        return shouldLabelBeUpdated;
    }

    public void setShouldLabelBeUpdated(boolean shouldLabelBeUpdated) {
        this.shouldLabelBeUpdated = shouldLabelBeUpdated;
    }

    /**
     * The marker tag of the label: the keys that marker taps and label rendering read back.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            // A null name, polygonId or localize is not stored, because org.json's put with a null
            // value removes the key, so readers must allow these keys to be missing.
            json.put("name", name);
            json.put("level", level);
            json.put("refNo", refNo);
            json.put("polygonId", polygonId);
            json.put("localize", localize);
            // startZoom, showLabel, centroid, rotate, textSize, underMaintenance and hasIcon are
            // not in the tag; a reader needing them must keep this LabelInfo.
            json.put("isPOI", isPOI);
        } catch (JSONException e) {
            // put throws only for a null key or a non-finite number, and neither can occur with
            // these literal keys and String, int or boolean values, so the checked exception is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
        return json;
    }
}
