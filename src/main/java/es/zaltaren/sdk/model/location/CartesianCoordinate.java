/*
 * An immutable x/y pair in metres, with straight-line distance and value equality. It supports
 * Parcel by writing x then y as two doubles.
 */
package es.zaltaren.sdk.model.location;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A point in a building's local system, in metres: x grows east and y grows north.
 */
public class CartesianCoordinate implements Parcelable {

    private final double x;
    private final double y;

    public CartesianCoordinate(double x, double y) {
        this.x = x;
        this.y = y;
    }

    protected CartesianCoordinate(Parcel in) {
        // Java evaluates arguments left to right, so the first double read becomes x, which
        // matches the write order in writeToParcel.
        this(in.readDouble(), in.readDouble());
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double distanceTo(CartesianCoordinate other) {
        // Gives the Euclidean distance; from (0, 0) to (3, 4) it is hypot(3, 4) = 5. Math.hypot
        // avoids overflow in the intermediate squares.
        return Math.hypot(other.x - x, other.y - y);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CartesianCoordinate that = (CartesianCoordinate) o;
        // Double.compare makes NaN equal to NaN and 0.0 differ from -0.0, in step with the
        // bit-based hashCode.
        return Double.compare(that.x, x) == 0 && Double.compare(that.y, y) == 0;
    }

    @Override
    public int hashCode() {
        long temp = Double.doubleToLongBits(x);
        // Folds each double's 64 bits into 32, as Double.hashCode does, then combines x and y with
        // the factor 31.
        int result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(y);
        return 31 * result + (int) (temp ^ (temp >>> 32));
    }

    @Override
    public String toString() {
        return "CartesianCoordinate{x=" + x + ", y=" + y + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(x);
        dest.writeDouble(y);
    }

    public static final Parcelable.Creator<CartesianCoordinate> CREATOR = new Parcelable.Creator<CartesianCoordinate>() {
        public CartesianCoordinate createFromParcel(Parcel source) {return new CartesianCoordinate(source);}
        public CartesianCoordinate[] newArray(int size) {return new CartesianCoordinate[size];}
    };
}
