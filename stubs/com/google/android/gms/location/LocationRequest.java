// Stand-in for Google Play services' LocationRequest (com.google.android.gms:play-services-location).
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 3600000L;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /** The fixes handed on are those of the platform providers, whatever the priority. */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
