// Stand-in for Google Maps (play-services-maps), which needs Google Play services: called members only.
package com.google.android.gms.maps.model;

/** A level of an indoor building of Google's own indoor maps; the stand-in shows no such levels. */
public final class IndoorLevel {
    public void activate() {
    }
}
