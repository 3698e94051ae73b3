/*
 * A place with no setters, given by an optional building and floor identifier, a geographic
 * coordinate and an optional cartesian coordinate. Whether it is outdoor depends on the floor
 * identifier alone, and sameFloor builds on that. equals and hashCode treat every field as
 * nullable, and the Parcel constructor reads fields in the order writeToParcel writes them.
 */
package es.zaltaren.sdk.model.cartography;

import android.os.Parcel;
import android.os.Parcelable;

import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;

/**
 * A place: on a floor of a building (indoor), or only on the earth (outdoor, no floor).
 */
public class Point implements Parcelable {

    /**
     * Has non-null building and floor identifiers, so isOutdoor is false for it, unlike
     * EMPTY_OUTDOOR, whose identifiers are null.
     */
    public static final Point EMPTY_INDOOR = new Point("-1", "-1", Coordinate.EMPTY,
            new CartesianCoordinate(0.0, 0.0));
    public static final Point EMPTY_OUTDOOR = new Point(Coordinate.EMPTY);

    private final String buildingIdentifier;
    private final String floorIdentifier;
    private final Coordinate coordinate;
    private final CartesianCoordinate cartesianCoordinate;

    /**
     * An outdoor point: no building, floor or cartesian coordinate.
     */
    public Point(Coordinate coordinate) {
        this(null, null, coordinate, null);
    }

    public Point(String buildingIdentifier, String floorIdentifier, Coordinate coordinate,
                 CartesianCoordinate cartesianCoordinate) {
        this.buildingIdentifier = buildingIdentifier;
        this.floorIdentifier = floorIdentifier;
        this.coordinate = coordinate;
        this.cartesianCoordinate = cartesianCoordinate;
    }

    protected Point(Parcel in) {
        this.buildingIdentifier = in.readString();
        this.floorIdentifier = in.readString();
        this.coordinate = in.readParcelable(Coordinate.class.getClassLoader());
        this.cartesianCoordinate = in.readParcelable(CartesianCoordinate.class.getClassLoader());
    }

    public String getBuildingIdentifier() {
        return buildingIdentifier;
    }

    public String getFloorIdentifier() {
        return floorIdentifier;
    }

    public Coordinate getCoordinate() {
        return coordinate;
    }

    public CartesianCoordinate getCartesianCoordinate() {
        return cartesianCoordinate;
    }

    /**
     * Only the floor decides: a point made with the four-argument constructor and a null floor
     * counts as outdoor even when a building is set.
     */
    public boolean isOutdoor() {
        return floorIdentifier == null;
    }

    /**
     * @return true when both points are on the same floor of the same building.
     */
    public boolean sameFloor(Point other) {
        // The outdoor checks come first, so floorIdentifier.equals never sees null; buildings are
        // compared null-safely. Example: floors "2" and "2" with buildings "a" and null give
        // false, while two points with null buildings and floor "2" give true.
        return !isOutdoor() && !other.isOutdoor()
                && floorIdentifier.equals(other.floorIdentifier)
                && (buildingIdentifier == null ? other.buildingIdentifier == null
                        : buildingIdentifier.equals(other.buildingIdentifier));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass rather than instanceof, so an instance of a subclass never equals a plain
        // Point.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Point point = (Point) o;
        return equal(buildingIdentifier, point.buildingIdentifier)
                && equal(floorIdentifier, point.floorIdentifier)
                && equal(coordinate, point.coordinate)
                && equal(cartesianCoordinate, point.cartesianCoordinate);
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Null fields hash to 0, matching equals, which treats two nulls as equal.
        int result = buildingIdentifier != null ? buildingIdentifier.hashCode() : 0;
        result = 31 * result + (floorIdentifier != null ? floorIdentifier.hashCode() : 0);
        result = 31 * result + (coordinate != null ? coordinate.hashCode() : 0);
        return 31 * result + (cartesianCoordinate != null ? cartesianCoordinate.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "Point{buildingIdentifier='" + buildingIdentifier + '\'' + ", floorIdentifier='"
                + floorIdentifier + '\'' + ", coordinate=" + coordinate + ", cartesianCoordinate="
                + cartesianCoordinate + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString and writeParcelable accept null, so an outdoor point's missing identifiers
        // and cartesian coordinate come back as null after the round trip.
        dest.writeString(buildingIdentifier);
        dest.writeString(floorIdentifier);
        dest.writeParcelable(coordinate, flags);
        dest.writeParcelable(cartesianCoordinate, flags);
    }

    public static final Parcelable.Creator<Point> CREATOR = new Parcelable.Creator<Point>() {
        public Point createFromParcel(Parcel source) {return new Point(source);}
        public Point[] newArray(int size) {return new Point[size];}
    };
}
