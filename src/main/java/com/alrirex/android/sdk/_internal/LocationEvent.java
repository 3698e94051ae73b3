package com.alrirex.android.sdk._internal;

/**
 * A position fix. satelliteCount and floorPlanId are null when the source gives none.
 */
public final class LocationEvent {
    public final double latitude;
    public final double longitude;
    public final float accuracy;
    public final Integer satelliteCount;
    public final String floorPlanId;

    public LocationEvent(double latitude, double longitude, float accuracy,
                         Integer satelliteCount, String floorPlanId) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.satelliteCount = satelliteCount;
        this.floorPlanId = floorPlanId;
    }
}
