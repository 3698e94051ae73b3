/*
 * An immutable latitude/longitude pair in degrees, with great-circle distance in metres and value
 * equality. It supports Parcel by writing latitude then longitude.
 */
package es.zaltaren.sdk.model.location;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A geographical coordinate, in degrees.
 */
public class Coordinate implements Parcelable {

    /**
     * Latitude and longitude both zero; a real point at that place compares equal to it.
     */
    public static final Coordinate EMPTY = new Coordinate(0.0, 0.0);

    /**
     * Mean Earth radius in metres; distanceTo scales the central angle by it.
     */
    private static final double EARTH_RADIUS = 6371000.0;

    private final double latitude;
    private final double longitude;

    public Coordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    protected Coordinate(Parcel in) {
        this(in.readDouble(), in.readDouble());
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Great-circle (haversine) distance in metres.
     */
    public double distanceTo(Coordinate other) {
        // The differences are turned into radians before the trigonometry, since Math.sin and
        // Math.cos take radians.
        double dLat = Math.toRadians(other.latitude - latitude);
        double dLon = Math.toRadians(other.longitude - longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(other.latitude))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // 2 * atan2(sqrt(a), sqrt(1 - a)) is the central angle in radians. From (0, 0) to (0, 1),
        // dLon is about 0.017453 and a is about 7.615e-5, so the result is about 111195 metres.
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Coordinate that = (Coordinate) o;
        // Double.compare makes NaN equal to NaN and 0.0 unequal to -0.0, which matches the
        // bit-based hashCode.
        return Double.compare(that.latitude, latitude) == 0
                && Double.compare(that.longitude, longitude) == 0;
    }

    @Override
    public int hashCode() {
        long temp = Double.doubleToLongBits(latitude);
        int result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitude);
        return 31 * result + (int) (temp ^ (temp >>> 32));
    }

    @Override
    public String toString() {
        return "Coordinate{latitude=" + latitude + ", longitude=" + longitude + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    public static final Parcelable.Creator<Coordinate> CREATOR = new Parcelable.Creator<Coordinate>() {
        public Coordinate createFromParcel(Parcel source) {return new Coordinate(source);}
        public Coordinate[] newArray(int size) {return new Coordinate[size];}
    };
}
