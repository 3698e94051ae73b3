/*
 * Wraps an angle stored in radians, built with fromRadians or fromDegrees, with conversions back
 * and a form folded into (-PI, PI]. It is immutable and crosses a Parcel as a single double.
 */
package es.zaltaren.sdk.model.location;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An angle, kept in radians.
 */
public class Angle implements Parcelable {

    /**
     * Zero radians; Location returns it when no bearing was set.
     */
    public static final Angle EMPTY = new Angle(0.0);

    private final double radians;

    private Angle(double radians) {
        this.radians = radians;
    }

    public static Angle fromRadians(double radians) {
        return new Angle(radians);
    }

    public static Angle fromDegrees(double degrees) {
        return new Angle(Math.toRadians(degrees));
    }

    public double radians() {
        return radians;
    }

    public double degrees() {
        return Math.toDegrees(radians);
    }

    /**
     * The same angle in the range (-PI, PI].
     */
    public double radiansMinusPiPi() {
        // Java's % keeps the sign of the dividend, so r lies strictly between -2PI and 2PI before
        // the two shifts. For 3PI/2, r stays 3PI/2, which is above PI, so it becomes -PI/2. For
        // -PI, the second branch gives PI.
        double r = radians % (2 * Math.PI);
        if (r > Math.PI) {
            r -= 2 * Math.PI;
        } else if (r <= -Math.PI) {
            r += 2 * Math.PI;
        }
        return r;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Double.compare treats NaN as equal to itself and 0.0 as unequal to -0.0, which matches
        // the bit pattern that hashCode uses.
        return Double.compare(((Angle) o).radians, radians) == 0;
    }

    @Override
    public int hashCode() {
        long temp = Double.doubleToLongBits(radians);
        return (int) (temp ^ (temp >>> 32));
    }

    @Override
    public String toString() {
        return "Angle{radians=" + radians + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(radians);
    }

    public static final Parcelable.Creator<Angle> CREATOR = new Parcelable.Creator<Angle>() {
        public Angle createFromParcel(Parcel source) {return new Angle(source.readDouble());}
        public Angle[] newArray(int size) {return new Angle[size];}
    };
}
