/*
 * Holds one route query: the origin point with an optional starting bearing, the destination, and
 * whether an accessible route is wanted. It is made with Builder or restored from a Parcel. The
 * Parcel constructor must read the fields in the same order that writeToParcel writes them:
 * origin, bearing, destination, then one byte for accessibility. equals and hashCode cover all
 * four fields.
 */
package es.zaltaren.sdk.directions;

import android.os.Parcel;
import android.os.Parcelable;

import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.Location;

public class DirectionsRequest implements Parcelable {

    /**
     * Android requires this static CREATOR to rebuild requests from a Parcel.
     */
    public static final Creator<DirectionsRequest> CREATOR = new Creator<DirectionsRequest>() {
        @Override
        public DirectionsRequest createFromParcel(Parcel in) {
            return new DirectionsRequest(in);
        }

        @Override
        public DirectionsRequest[] newArray(int size) {
            return new DirectionsRequest[size];
        }
    };
    private Point from;
    private Angle bearingFrom;
    private Point to;
    private boolean accessible = false;

    /**
     * Reads the fields in the same order as writeToParcel; changing one method without the other
     * would shift every later field.
     */
    protected DirectionsRequest(Parcel in) {
        this.from = in.readParcelable(Point.class.getClassLoader());
        this.bearingFrom = in.readParcelable(Angle.class.getClassLoader());
        this.to = in.readParcelable(Point.class.getClassLoader());
        this.accessible = in.readByte() != 0; //accessible == true if byte != 0
    }

    private DirectionsRequest(Builder builder) {
        this.from = builder.from;
        this.bearingFrom = builder.bearingFrom;
        this.to = builder.to;
        // A null in the builder means the flag was never set, so the default of false is kept.
        if (builder.accessible != null) {
            this.accessible = builder.accessible;
        }
    }

    public Angle getBearingFrom() {
        return bearingFrom;
    }

    public Point getFrom() {
        return from;
    }

    public Point getTo() {
        return to;
    }

    public boolean isAccessible() {
        return accessible;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.from, flags);
        dest.writeParcelable(this.bearingFrom, flags);
        dest.writeParcelable(this.to, flags);
        dest.writeByte(this.accessible ? (byte) 1 : (byte) 0);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing the exact classes means a subclass instance never equals a plain
        // DirectionsRequest.
        if (o == null || getClass() != o.getClass()) return false;

        DirectionsRequest that = (DirectionsRequest) o;

        if (accessible != that.accessible) return false;
        if (from != null ? !from.equals(that.from) : that.from != null) return false;
        if (bearingFrom != null ? !bearingFrom.equals(that.bearingFrom) :
                that.bearingFrom != null) {
            return false;
        }
        return to != null ? to.equals(that.to) : that.to == null;
    }

    @Override
    public int hashCode() {
        // With origin, bearing and destination all null and accessible true, the result is 31*0+1
        // = 1; with accessible false it is 0.
        int result = 0;
        result = 31 * result + (from != null ? from.hashCode() : 0);
        result = 31 * result + (bearingFrom != null ? bearingFrom.hashCode() : 0);
        result = 31 * result + (to != null ? to.hashCode() : 0);
        result = 31 * result + (accessible ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "DirectionsRequest{" +
                "from=" + from +
                ", bearingFrom=" + bearingFrom +
                ", to=" + to +
                ", isAccessible=" + accessible +
                '}';
    }

    public static final class Builder {
        private Point from;
        private Angle bearingFrom;
        private Point to;
        /**
         * Boxed so that the constructor can tell an unset flag, which keeps the default false,
         * from an explicit value.
         */
        private Boolean accessible;

        public Builder() {
        }

        /**
         * Copies origin, destination and accessibility of the given request; the bearing is
         * not copied.
         */
        public Builder(DirectionsRequest request) {
            this.from = request.from;
            this.to = request.to;
            this.accessible = request.accessible;
        }

        /**
         * Nothing is checked here, so the built request may hold a null origin, bearing or
         * destination.
         */
        public DirectionsRequest build() {
            return new DirectionsRequest(this);
        }

        public Builder from(Point from, Angle bearingFrom) {
            this.from = from;
            this.bearingFrom = bearingFrom;
            return this;
        }

        /**
         * The origin point is built from the location's building, floor and both coordinates. The
         * bearing is replaced only when the location has a Cartesian bearing; otherwise any
         * bearing set earlier is kept.
         */
        public Builder from(Location location) {
            this.from =
                    new Point(location.getBuildingIdentifier(), location.getFloorIdentifier(),
                            location.getCoordinate(), location.getCartesianCoordinate());
            if (location.hasCartesianBearing()) {
                this.bearingFrom = location.getCartesianBearing();
            }
            return this;
        }

        public Builder isAccessible(boolean accessible) {
            this.accessible = accessible;
            return this;
        }

        public Builder to(Point to) {
            this.to = to;
            return this;
        }
    }
}
