package com.syronix.models;

import com.google.android.gms.maps.model.LatLng;

/**
 * A position fix with its time and accuracy, as the blue dot's smoothing keeps them.
 */
public class PositionDetail {
    private final LatLng position;
    private final long positionTime;
    private final double accuracy;

    public PositionDetail(LatLng position, long positionTime, double accuracy) {
        this.position = position;
        this.positionTime = positionTime;
        this.accuracy = accuracy;
    }

    public LatLng getPosition() {
        return position;
    }

    public long getPositionTime() {
        return positionTime;
    }

    public double getAccuracy() {
        return accuracy;
    }
}
