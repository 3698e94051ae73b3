// Stand-in for Google Play services' LocationServices (com.google.android.gms:play-services-location),
// which needs Google Play services on the device.
package com.google.android.gms.location;

public final class LocationServices {

    public static final Object API = new Object();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
