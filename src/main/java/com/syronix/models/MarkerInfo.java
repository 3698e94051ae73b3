package com.syronix.models;

import com.google.android.gms.maps.model.Marker;

/**
 * A label marker to fade to an alpha, and whether to remove it after.
 */
public class MarkerInfo {
    private final Marker marker;
    private final float alpha;
    private final boolean removeMarker;

    public MarkerInfo(Marker marker, float alpha, boolean removeMarker) {
        this.marker = marker;
        this.alpha = alpha;
        this.removeMarker = removeMarker;
    }

    public Marker getMarker() {
        return marker;
    }

    public float getAlpha() {
        return alpha;
    }

    public boolean isRemoveMarker() {
        return removeMarker;
    }
}
