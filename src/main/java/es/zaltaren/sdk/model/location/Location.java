/*
 * Holds one position fix: its time, source, point, accuracy, two bearings, two quality marks and
 * device id. Instances come only from Builder or from a Parcel, and every field is final. To
 * change a value, copy the instance into Builder(Location) and build again. Building, floor,
 * coordinates and the indoor or outdoor answer are all read from the held Point. Missing bearings
 * are stored as null and reported as Angle.EMPTY, so hasCartesianBearing is the way to tell a
 * missing local bearing from a zero one.
 */
package es.zaltaren.sdk.model.location;

import android.os.Parcel;
import android.os.Parcelable;

import es.zaltaren.sdk.model.cartography.Point;

/**
 * A position of the user at a time, with its accuracy and bearings.
 */
public class Location implements Parcelable {

    /**
     * Used both for the fix itself and for its bearing; Builder starts both at LOW.
     */
    public enum Quality {
        HIGH, LOW
    }

    private final long time;
    private final String provider;
    private final Point position;
    private final float accuracy;
    /**
     * Both bearings may be null when none was given; the getters turn null into Angle.EMPTY.
     */
    private final Angle bearing;
    private final Angle cartesianBearing;
    private final Quality bearingQuality;
    private final Quality quality;
    private final String deviceId;

    private Location(Builder builder) {
        this.time = builder.time;
        this.provider = builder.provider;
        this.position = builder.position;
        this.accuracy = builder.accuracy;
        this.bearing = builder.bearing;
        this.cartesianBearing = builder.cartesianBearing;
        this.bearingQuality = builder.bearingQuality;
        this.quality = builder.quality;
        this.deviceId = builder.deviceId;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Adding or moving a field
     * means changing both methods together.
     */
    protected Location(Parcel in) {
        this.time = in.readLong();
        this.provider = in.readString();
        this.position = in.readParcelable(Point.class.getClassLoader());
        this.accuracy = in.readFloat();
        this.bearing = in.readParcelable(Angle.class.getClassLoader());
        this.cartesianBearing = in.readParcelable(Angle.class.getClassLoader());
        this.bearingQuality = (Quality) in.readSerializable();
        this.quality = (Quality) in.readSerializable();
        this.deviceId = in.readString();
    }

    public long getTime() {
        return time;
    }

    public String getProvider() {
        return provider;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public Point getPosition() {
        return position;
    }

    /**
     * This method and the floor, coordinate, indoor and outdoor accessors all read from position,
     * so a Location built with a null position throws NullPointerException in them.
     */
    public String getBuildingIdentifier() {
        return position.getBuildingIdentifier();
    }

    public String getFloorIdentifier() {
        return position.getFloorIdentifier();
    }

    public Coordinate getCoordinate() {
        return position.getCoordinate();
    }

    public CartesianCoordinate getCartesianCoordinate() {
        return position.getCartesianCoordinate();
    }

    /**
     * @return the bearing in the building's local system, or {@link Angle#EMPTY} when there is none.
     */
    public Angle getCartesianBearing() {
        return cartesianBearing != null ? cartesianBearing : Angle.EMPTY;
    }

    /**
     * Tells a missing local bearing apart from a real bearing of zero, which getCartesianBearing
     * would show as the same zero angle.
     */
    public boolean hasCartesianBearing() {
        return cartesianBearing != null;
    }

    /**
     * @return the bearing from north, or {@link Angle#EMPTY} when there is none.
     */
    public Angle getBearing() {
        return bearing != null ? bearing : Angle.EMPTY;
    }

    public Quality getBearingQuality() {
        return bearingQuality;
    }

    public Quality getQuality() {
        return quality;
    }

    /**
     * Indoor is simply not outdoor; the Point alone decides.
     */
    public boolean isIndoor() {
        return !position.isOutdoor();
    }

    public boolean isOutdoor() {
        return position.isOutdoor();
    }

    @Override
    public String toString() {
        return "Location{time=" + time + ", provider='" + provider + '\'' + ", position=" + position
                + ", accuracy=" + accuracy + ", bearing=" + bearing + ", cartesianBearing="
                + cartesianBearing + ", quality=" + quality + ", deviceId='" + deviceId + '\'' + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(time);
        dest.writeString(provider);
        dest.writeParcelable(position, flags);
        dest.writeFloat(accuracy);
        // writeParcelable accepts null and readParcelable gives null back, so absent bearings stay
        // absent after unparcelling.
        dest.writeParcelable(bearing, flags);
        dest.writeParcelable(cartesianBearing, flags);
        // Both enums are written as Serializable, and the Parcel constructor casts them back to
        // Quality.
        dest.writeSerializable(bearingQuality);
        dest.writeSerializable(quality);
        dest.writeString(deviceId);
    }

    public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {
        public Location createFromParcel(Parcel source) {return new Location(source);}
        public Location[] newArray(int size) {return new Location[size];}
    };

    /**
     * The required fields come in the first constructor, and the rest default to null, zero or
     * LOW. The copy constructor takes every field of a Location, so one value can be changed and a
     * new instance built.
     */
    public static final class Builder {
        private long time;
        private String provider;
        private Point position;
        private float accuracy;
        private Angle bearing;
        private Angle cartesianBearing;
        private Quality bearingQuality = Quality.LOW;
        private Quality quality = Quality.LOW;
        private String deviceId;

        public Builder(long time, String provider, Point position, float accuracy) {
            this.time = time;
            this.provider = provider;
            this.position = position;
            this.accuracy = accuracy;
        }

        public Builder(Location location) {
            this.time = location.time;
            this.provider = location.provider;
            this.position = location.position;
            this.accuracy = location.accuracy;
            this.bearing = location.bearing;
            this.cartesianBearing = location.cartesianBearing;
            this.bearingQuality = location.bearingQuality;
            this.quality = location.quality;
            this.deviceId = location.deviceId;
        }

        /**
         * Sets only the north-based bearing and leaves the local one as it was.
         */
        public Builder bearing(Angle bearing) {
            this.bearing = bearing;
            return this;
        }

        /**
         * Sets the local and north-based bearings in one call and leaves bearingQuality unchanged.
         */
        public Builder cartesianBearing(Angle cartesianBearing, Angle bearing) {
            this.cartesianBearing = cartesianBearing;
            this.bearing = bearing;
            return this;
        }

        public Builder cartesianBearing(Angle cartesianBearing, Angle bearing, Quality bearingQuality) {
            // Stores the quality first and then delegates, so both bearings are still set by the
            // two-argument method.
            this.bearingQuality = bearingQuality;
            return cartesianBearing(cartesianBearing, bearing);
        }

        public Builder position(Point position) {
            this.position = position;
            return this;
        }

        public Builder quality(Quality quality) {
            this.quality = quality;
            return this;
        }

        public Builder deviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        /**
         * Replaces the time given to the constructor or copied from a Location.
         */
        public Builder timestamp(long time) {
            this.time = time;
            return this;
        }

        public Location build() {
            return new Location(this);
        }
    }
}
