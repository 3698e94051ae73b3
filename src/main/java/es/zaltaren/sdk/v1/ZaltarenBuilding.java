/*
 * Wraps a cartography Building behind an older API, passing most getters through to it. A
 * CoordinateConverter built from the building's dimensions, center and rotation converts between
 * latitude/longitude and the building's metric x/y frame. Geographic points returned as Point2f
 * hold longitude as x and latitude as y. Only the Building is written to a Parcel, and the
 * converter is rebuilt when it is read back.
 */
package es.zaltaren.sdk.v1;

import android.os.Parcel;
import android.os.Parcelable;

import es.zaltaren.sdk.communication.fetch.serialization.DateSerializer;
import es.zaltaren.sdk.location.util.CoordinateConverter;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.Bounds;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.model.location.Dimensions;
import es.zaltaren.sdk.utils.filter.Filterable;
import es.zaltaren.sdk.utils.support.Point2fUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@Deprecated
public class ZaltarenBuilding implements Parcelable, Filterable {

    private Building building;
    /**
     * Derived from the wrapped building; every constructor builds it from the same three building
     * values, so both fields describe the same building.
     */
    private CoordinateConverter converter;

    @Deprecated
    public ZaltarenBuilding() {
        // An empty Building from the builder's defaults, so the converter still has dimensions, a
        // center and a rotation to work from.
        this.building = new Building.Builder().build();
        this.converter = new CoordinateConverter(
                building.getDimensions(),
                building.getCenter(),
                building.getRotation());
    }

    @Deprecated
    public ZaltarenBuilding(Building building) {
        this.building = building;
        this.converter = new CoordinateConverter(
                building.getDimensions(),
                building.getCenter(),
                building.getRotation());
    }

    /**
     * Reads back the single Parcelable written by writeToParcel, then recomputes the converter,
     * which is never parcelled.
     */
    private ZaltarenBuilding(Parcel in) {
        building = in.readParcelable(Building.class.getClassLoader());
        converter = new CoordinateConverter(
                building.getDimensions(),
                building.getCenter(),
                building.getRotation());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns 0 when the point falls inside the building's metric bounding box. Otherwise it
     * returns the distance to the box corner chosen by Point2fUtils.findClosestPoint.
     */
    public float distanceTo(double latitud, double longitud) {

        Dimensions boundingBox = building.getDimensions();
        double width = boundingBox.getWidth();
        double height = boundingBox.getHeight();

        Point2f metricCoordinates = toMetricCoordinates(latitud, longitud);

        // The bounds are inclusive. With width 10 and height 20, (10, 20) counts as inside and
        // yields 0, while (-0.1, 5) is outside.
        boolean isInside = !(metricCoordinates.getX() > width
                || metricCoordinates.getY() > height
                || metricCoordinates.getX() < 0 || metricCoordinates.getY() < 0);

        if (isInside) {
            return 0;
        } else {
            Point2f latLng = toMetricCoordinates(latitud, longitud);

            Dimensions dimensions = building.getDimensions();
            double bw = dimensions.getWidth();
            double bh = dimensions.getHeight();

            // Only the four corners are candidates, so a point facing the middle of a wall is
            // measured to a corner, not to the wall.
            List<Point2f> points = new ArrayList<>();
            points.add(new Point2f(0, 0));
            points.add(new Point2f(bw, 0));
            points.add(new Point2f(0, bh));
            points.add(new Point2f(bw, bh));

            Point2f p = Point2fUtils.findClosestPoint(points, latLng);
            return p.distanceTo(latLng);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ZaltarenBuilding that = (ZaltarenBuilding) o;
        // Equality rests only on the wrapped building, since the converter is derived from it.
        return building.equals(that.building);
    }

    @Deprecated
    public String getAddress() {
        return building.getAddress();
    }

    @Override
    public HashMap<String, String> getCustomFields() {
        // Returns a copy, so callers can change the map without changing the building.
        return new HashMap<>(building.getCustomFields());
    }

    @Deprecated
    public String getCustomId() {
        return building.getCustomFields().get("custom_id");
    }

    @Deprecated
    public Point2f[] getDrawingPoints() {
        Bounds bounds = building.getBounds();
        // The order is south-west, north-east, north-west, south-east, each as (longitude,
        // latitude).
        return new Point2f[] {
                toPoint2f(bounds.getSouthWest()),
                toPoint2f(bounds.getNorthEast()),
                toPoint2f(bounds.getNorthWest()),
                toPoint2f(bounds.getSouthEast())};
    }

    @Deprecated
    public double getHeight() {
        return building.getDimensions().getHeight();
    }

    @Deprecated
    public int getId() {
        try {
            // The "-1" identifier and any identifier that is not numeric both map to 0, so getId
            // and modelName cannot tell them apart from a real 0.
            if ("-1".equals(building.getIdentifier())) return 0;
            return Integer.valueOf(building.getIdentifier());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Deprecated
    public String getInfo() {
        return building.getInfoHtml();
    }

    @Deprecated
    public String getLastupdated() {
        return DateSerializer.FORMATTER.format(building.getUpdatedAt());
    }

    @Deprecated
    public double getLatitud() {
        return building.getCenter().getLatitude();
    }

    @Deprecated
    public double getLongitud() {
        return building.getCenter().getLongitude();
    }

    @Deprecated
    public ZaltarenModel getModel() {
        return ZaltarenModel.nullModel();
    }

    @Deprecated
    public String getName() {
        return building.getName();
    }

    @Deprecated
    public String getPicture_thumb_url() {
        return building.getPictureThumbUrl().getValue();
    }

    @Deprecated
    public String getPicture_url() {
        return building.getPictureUrl().getValue();
    }

    @Deprecated
    public double getRotation() {
        // Radians here, whereas toEarthAngle takes and returns degrees.
        return building.getRotation().radians();
    }

    @Deprecated
    public double getWidth() {
        return building.getDimensions().getWidth();
    }

    @Deprecated
    public Building getWrapped() {
        return building;
    }

    public boolean isValidURL() {
        return false;
    }

    public String modelName() {
        return String.valueOf(getId());
    }

    @Deprecated
    public double toEarthAngle(float angle) {
        // The float is read as degrees, converted through the building's rotation, and returned in
        // degrees.
        return converter.toAngle(Angle.fromDegrees(angle)).degrees();
    }

    @Deprecated
    public Point2f toEarthCoordinates(double x, double y) {
        return toPoint2f(converter.toCoordinate(new CartesianCoordinate(x, y)));
    }

    @Deprecated
    public Point2f toMetricCoordinates(double latitud, double longitud) {
        // Output is in the same metric frame that distanceTo tests against [0, width] x [0,
        // height].
        CartesianCoordinate cartesianCoordinate =
                converter.toCartesianCoordinate(new Coordinate(latitud, longitud));
        return new Point2f(cartesianCoordinate.getX(), cartesianCoordinate.getY());
    }

    @Override
    public String toString() {
        return "ZaltarenBuilding{" +
                "wrapped=" + building +
                '}';
    }

    public String zipModelName() {
        return "";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the building is written; the private Parcel constructor rebuilds the converter from
        // it.
        dest.writeParcelable(building, flags);
    }

    private static Point2f toPoint2f(Coordinate coordinate) {
        // Longitude goes into x and latitude into y, the reverse of Coordinate's (latitude,
        // longitude) order.
        return new Point2f(coordinate.getLongitude(), coordinate.getLatitude());
    }

    public static final Parcelable.Creator<ZaltarenBuilding> CREATOR = new Parcelable.Creator<ZaltarenBuilding>() {
        @Override
        public ZaltarenBuilding createFromParcel(Parcel in) {
            return new ZaltarenBuilding(in);
        }

        @Override
        public ZaltarenBuilding[] newArray(int size) {
            return new ZaltarenBuilding[size];
        }
    };
}
