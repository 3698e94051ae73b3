package es.zaltaren.sdk.location.util;

import android.graphics.Matrix;
import android.os.Parcel;
import android.os.Parcelable;

import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.model.location.Dimensions;

/**
 * <p>Utility class to assist in the conversion between compatible coordinate systems. Is able to
 * perform the following operations:</p>
 * <ul>
 *     <li>Convert a geographical {@link Coordinate} to a {@link CartesianCoordinate} </li>
 *     <li>Convert a {@link CartesianCoordinate} to a geographical {@link Coordinate}</li>
 *     <li>Convert an {@link Angle} from a rotated coordinate system to the current coordinate system</li>
 * </ul>
 * <p>It is constructed using a specific {@link Dimensions} and {@link Coordinate}, which will serve
 * as the base to calculate the rest of conversions. The base can also be applied to different
 * rotation angles.</p>
 * <p>A coordinate system rotated against the original is defined by the result of rotating
 * around the center point.</p>
 */
public class CoordinateConverter implements Parcelable {

    private static final String TAG = CoordinateConverter.class.getSimpleName();

    public static final Parcelable.Creator<CoordinateConverter> CREATOR = new Parcelable.Creator<CoordinateConverter>() {
        public CoordinateConverter createFromParcel(Parcel source) {return new CoordinateConverter(source);}
        public CoordinateConverter[] newArray(int size) {return new CoordinateConverter[size];}
    };

    /**
     * Flat local projection. Degrees are scaled to meters with lengths evaluated once at the
     * center latitude. Cartesian (0, 0) is the south-west corner, with x growing east and y
     * growing north.
     */
    private static final class Projection {

        // Length of a degree of latitude and longitude, as series in the latitude
        private static double LAT_DEGREE_BASE = 111132.92;
        private static double LAT_DEGREE_COS2 = -559.82;
        private static double LAT_DEGREE_COS4 = 1.175;
        private static double LAT_DEGREE_COS6 = -0.0023;

        private static double LON_DEGREE_BASE = 111412.84;
        private static double LON_DEGREE_COS3 = -93.5;
        private static double LON_DEGREE_COS5 = 0.118;

        double originLatitude;
        double originLongitude;

        double metersPerLatitude;
        double metersPerLongitude;

        private Projection(Dimensions dimensions, Coordinate coordinate) {

            double coordinateLatRadians = Math.toRadians(coordinate.getLatitude());
            // At latitude 0 every cosine is 1: 111132.92 - 559.82 + 1.175 - 0.0023 ≈ 110574.27 m
            // per degree.
            metersPerLatitude =
                    LAT_DEGREE_BASE +
                            LAT_DEGREE_COS2 * Math.cos(coordinateLatRadians * 2) +
                            LAT_DEGREE_COS4 * Math.cos(coordinateLatRadians * 4) +
                            LAT_DEGREE_COS6 * Math.cos(coordinateLatRadians * 6);
            // At latitude 0: 111412.84 - 93.5 + 0.118 ≈ 111319.46 m per degree.
            metersPerLongitude =
                    LON_DEGREE_BASE * Math.cos(coordinateLatRadians) +
                            LON_DEGREE_COS3 * Math.cos(coordinateLatRadians * 3) +
                            LON_DEGREE_COS5 * Math.cos(coordinateLatRadians * 5);

            // Half the height is converted to degrees. A 100 m height at the equator gives 50 /
            // 110574.27 ≈ 0.000452 degrees.
            double originLatHalfExtension = (dimensions.getHeight() / 2d) / metersPerLatitude;
            originLatitude = coordinate.getLatitude() - originLatHalfExtension;

            double originLonHalfExtension = (dimensions.getWidth() / 2d) / (metersPerLongitude * Math.cos(originLatHalfExtension));
            originLongitude = coordinate.getLongitude() - originLonHalfExtension;
        }

        /**
         * The same two scales apply to every point, whatever its distance from the center.
         */
        public CartesianCoordinate toCartesian(Coordinate coordinate) {
            return new CartesianCoordinate(
                    (coordinate.getLongitude() - originLongitude) * metersPerLongitude,
                    (coordinate.getLatitude() - originLatitude) * metersPerLatitude
            );
        }
    }


    /**
     * Reads fields in the order writeToParcel writes them. The projection is rebuilt from
     * dimensions and center rather than parceled, and the matrix is created on first use.
     */
    protected CoordinateConverter(Parcel in) {
        this.dimensions = in.readParcelable(Dimensions.class.getClassLoader());
        this.center = in.readParcelable(Coordinate.class.getClassLoader());
        this.rotation = in.readParcelable(Angle.class.getClassLoader());
        this.cartesianCenter = in.readParcelable(CartesianCoordinate.class.getClassLoader());
        this.matrix = null;
        this.projection = new Projection(dimensions, center);
    }

    /**
     * Convenience constructor that initializes with no rotation using {@code center} as origin.
     * @param dimensions the {@link Dimensions} to use when performing calculations
     * @param center the {@link Coordinate} origin used to calculate local {@link CartesianCoordinate}s
     */
    public CoordinateConverter(Dimensions dimensions, Coordinate center) {
        this(dimensions, center, Angle.EMPTY);
    }

    /**
     * Full constructor that initializes with a {@code rotation} applied to the entire coordinate system using {@code center}
     * as the center of rotation.
     * @param dimensions the {@link Dimensions} to use when performing calculations
     * @param center the {@link Coordinate} origin used to calculate local {@link CartesianCoordinate}s
     * @param rotation the {@link Angle} to rotate the entire coordinate system by, using {@code center} as the
     *                 center of rotation.
     */
    public CoordinateConverter(Dimensions dimensions, Coordinate center, Angle rotation) {
        // All three arguments are required. The Angle.EMPTY default is applied only through the
        // two-argument constructor.
        if (dimensions == null) {throw new IllegalArgumentException("dimensions was null");}
        if (center == null) {throw new IllegalArgumentException("center was null");}
        if (rotation == null) {throw new IllegalArgumentException("rotation was null");}

        this.dimensions = dimensions;
        this.center = center;
        this.rotation = rotation;

        this.projection = new Projection(dimensions, center);
        // The Cartesian center is the pivot for every rotation, so it can only be computed once
        // the projection exists.
        this.cartesianCenter = projection.toCartesian(center);
    }

    private Dimensions dimensions = Dimensions.EMPTY;
    private Coordinate center = Coordinate.EMPTY;
    private Angle rotation = Angle.EMPTY;

    private Projection projection;
    private CartesianCoordinate cartesianCenter;

    private Matrix matrix;

    /**
     * Synchronized so that concurrent first uses end up sharing a single Matrix.
     */
    private synchronized Matrix getMatrix() {
        if (matrix == null) {
            matrix = new Matrix();
        }
        return matrix;
    }

    private synchronized CartesianCoordinate rotatePoint(CartesianCoordinate point, double angleRadians) {
        Matrix mat = matrix;
        if (mat == null) {
            mat = getMatrix();
        }

        mat.reset();

        // Matrix works in float degrees, so the angle and the coordinates are reduced to float
        // precision, about 7 significant digits.
        mat.setRotate(
            (float) Math.toDegrees(angleRadians),
            (float) cartesianCenter.getX(),
            (float) cartesianCenter.getY());

        float[] pointArray = new float[]{(float) point.getX(), (float) point.getY()};
        mat.mapPoints(pointArray);

        return new CartesianCoordinate(pointArray[0], pointArray[1]);
    }

    /**
     * Converts an {@link Angle} that references a rotated coordinate system to an {@link Angle}
     * in the coordinate system of reference of this instance, normalized to [0, 360) degrees.
     *
     * @param rotatedAngle the angle in the coordinate system that is to be converted
     * @return the new angle from the coordinate system of reference of the instance.
     */
    public Angle toAngle(Angle rotatedAngle) {

        // Java's % keeps the sign of the dividend, hence the +360 and second %. With rotation 10
        // and rotatedAngle 30: -20 % 360 = -20, then +360 = 340, then % 360 = 340.
        return Angle.fromDegrees(
                (((rotation.degrees() - rotatedAngle.degrees()) % 360d) + 360d) % 360d
        );
    }

    public CartesianCoordinate toCartesianCoordinate(Coordinate coordinate) {
        if (coordinate == null) {throw new IllegalArgumentException("coordinate was null");}

        CartesianCoordinate planeCoordinate = projection.toCartesian(coordinate);
        // Projects first and then rotates about the center. toCoordinate undoes these two steps in
        // reverse order.
        return rotatePoint(planeCoordinate, rotation.radians());
    }

    public Coordinate toCoordinate(CartesianCoordinate cartesianCoordinate) {
        if (cartesianCoordinate == null) {throw new IllegalArgumentException("fromCartesianCoordinate was null");}

        // The rotation is undone before the linear projection is inverted.
        cartesianCoordinate = rotatePoint(cartesianCoordinate, -rotation.radians());

        return new Coordinate(
                projection.originLatitude + (cartesianCoordinate.getY() / projection.metersPerLatitude),
                projection.originLongitude + (cartesianCoordinate.getX() / projection.metersPerLongitude)
        );
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * projection and matrix are left out. projection is derived from dimensions and center.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CoordinateConverter that = (CoordinateConverter) o;

        if (dimensions != null ? !dimensions.equals(that.dimensions) : that.dimensions != null)
            return false;
        if (center != null ? !center.equals(that.center) : that.center != null) return false;
        if (rotation != null ? !rotation.equals(that.rotation) : that.rotation != null) return false;
        return cartesianCenter != null ? cartesianCenter.equals(that.cartesianCenter) : that.cartesianCenter == null;
    }

    @Override
    public int hashCode() {
        int result = dimensions != null ? dimensions.hashCode() : 0;
        result = 31 * result + (center != null ? center.hashCode() : 0);
        result = 31 * result + (rotation != null ? rotation.hashCode() : 0);
        result = 31 * result + (cartesianCenter != null ? cartesianCenter.hashCode() : 0);
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the Parcel constructor.
        dest.writeParcelable(dimensions, flags);
        dest.writeParcelable(center, flags);
        dest.writeParcelable(rotation, flags);
        dest.writeParcelable(cartesianCenter, flags);
    }

}
