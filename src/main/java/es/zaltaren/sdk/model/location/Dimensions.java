/*
 * An immutable width and length in metres, compared by value and carried across a Parcel as two
 * doubles, width first.
 */
package es.zaltaren.sdk.model.location;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Size of a building in metres: width along x (east), length along y (north).
 */
public class Dimensions implements Parcelable {

    /**
     * Zero by zero: a size with no extent.
     */
    public static final Dimensions EMPTY = new Dimensions(0.0, 0.0);

    private final double width;
    private final double length;

    public Dimensions(double width, double length) {
        this.width = width;
        this.length = length;
    }

    public double getWidth() {
        return width;
    }

    /**
     * Returns the length along y; there is no separate getLength, so this is how the y extent is
     * read.
     */
    public double getHeight() {
        return length;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Dimensions that = (Dimensions) o;
        return Double.compare(that.width, width) == 0 && Double.compare(that.length, length) == 0;
    }

    @Override
    public int hashCode() {
        // Double.hashCode uses the same bits that Double.compare tests in equals, so equal sizes
        // hash alike.
        return 31 * Double.hashCode(width) + Double.hashCode(length);
    }

    @Override
    public String toString() {
        return "Dimensions{width=" + width + ", length=" + length + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(width);
        dest.writeDouble(length);
    }

    public static final Parcelable.Creator<Dimensions> CREATOR = new Parcelable.Creator<Dimensions>() {
        // Arguments are evaluated left to right, so the first double read is the width, which
        // matches writeToParcel.
        public Dimensions createFromParcel(Parcel source) {return new Dimensions(source.readDouble(), source.readDouble());}
        public Dimensions[] newArray(int size) {return new Dimensions[size];}
    };
}
