package es.zaltaren.sdk.v1;

import android.os.Bundle;

import es.zaltaren.sdk.model.location.Location;

/**
 * A pose of {@link ZaltarenIPSManager}: a platform location with the building's cartesian x and
 * y, the floor and the time since the previous pose (ping).
 */
@Deprecated
public class ZaltarenLocation extends android.location.Location {

    public float x;
    public float y;
    public long ping;
    private String floor = "";

    public ZaltarenLocation(String provider) {
        super(provider);
    }

    public ZaltarenLocation(ZaltarenLocation location) {
        super(location);
        x = location.x;
        y = location.y;
        ping = location.ping;
        floor = location.floor;
    }

    public static ZaltarenLocation fromLocation(Location location) {
        ZaltarenLocation result = new ZaltarenLocation(location.getProvider());
        result.setLatitude(location.getCoordinate().getLatitude());
        result.setLongitude(location.getCoordinate().getLongitude());
        result.setAccuracy(location.getAccuracy());
        result.setTime(location.getTime());
        if (location.hasCartesianBearing()) {
            result.setBearing((float) location.getBearing().degrees());
        }
        result.x = (float) location.getCartesianCoordinate().getX();
        result.y = (float) location.getCartesianCoordinate().getY();
        result.floor = location.getFloorIdentifier();
        result.writeExtraData();
        return result;
    }

    /**
     * Puts x, y, floor and ping into the extras, under those names.
     */
    public void writeExtraData() {
        Bundle extras = new Bundle();
        extras.putFloat("x", x);
        extras.putFloat("y", y);
        extras.putString("floor", floor);
        extras.putLong("ping", ping);
        setExtras(extras);
    }
}
