/*
 * Stores a mutable plane point with public float fields, compared by exact value and passed
 * between components as a Parcelable.
 */
package es.zaltaren.sdk.v1;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A point of a plane, in float precision.
 */
public class Point2f implements Parcelable {

    public float x;
    public float y;

    public Point2f(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Point2f(double x, double y) {
        // Narrows the doubles to float, so precision beyond about seven significant digits is
        // lost.
        this((float) x, (float) y);
    }

    protected Point2f(Parcel in) {
        // Java evaluates arguments left to right, so the first float read becomes x, matching the
        // order in which writeToParcel writes them.
        this(in.readFloat(), in.readFloat());
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float distanceTo(Point2f other) {
        return dist(this, other);
    }

    public static float dist(Point2f a, Point2f b) {
        // Computes the distance in double with Math.hypot and then narrows it; for example, (0,0)
        // to (3,4) gives 5.0f.
        return (float) Math.hypot(a.x - b.x, a.y - b.y);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Point2f point = (Point2f) o;
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, which matches
        // the bit-based hashCode.
        return Float.compare(point.x, x) == 0 && Float.compare(point.y, y) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Float.floatToIntBits(x) + Float.floatToIntBits(y);
    }

    @Override
    public String toString() {
        return "Point2f{x=" + x + ", y=" + y + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(x);
        dest.writeFloat(y);
    }

    public static final Creator<Point2f> CREATOR = new Creator<Point2f>() {
        @Override public Point2f createFromParcel(Parcel in) {return new Point2f(in);}
        @Override public Point2f[] newArray(int size) {return new Point2f[size];}
    };
}
