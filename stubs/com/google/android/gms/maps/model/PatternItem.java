// Stand-in for Google Maps (play-services-maps), which needs Google Play services: called members only.
package com.google.android.gms.maps.model;

public class PatternItem {
    final int type;
    final Float length;

    public PatternItem(int type, Float length) {
        this.type = type;
        this.length = length;
    }
}
