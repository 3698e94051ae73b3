/*
 * Adds a floor id to a Point2f and carries it through equality, hashing and Parcel round trips.
 * writeToParcel writes the Point2f fields first and the floor int last, and the Parcel constructor
 * reads them back in that same order, so the two must change together. CREATOR rebuilds instances
 * through that constructor.
 */
package es.zaltaren.sdk.v1;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ZaltarenFloorPoint wraps a point together with the level id to which this point belongs.
 */
@Deprecated
public class ZaltarenFloorPoint extends Point2f {

    private int floor = -1;

    public ZaltarenFloorPoint(double x, double y, int floorId) {
        super(x, y);
        this.floor = floorId;
    }

    public ZaltarenFloorPoint(float x, float y, int floorId) {
        super(x, y);
        this.floor = floorId;
    }

    protected ZaltarenFloorPoint(Parcel in) {
        super(in);
        floor = in.readInt();
    }

    /**
     * The class check means a ZaltarenFloorPoint never equals a plain Point2f at the same
     * coordinates, and the floor must match too.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        if (!super.equals(obj)) return false;

        ZaltarenFloorPoint that = (ZaltarenFloorPoint) obj;

        return floor == that.floor;

    }

    public int getFloor() {
        return floor;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Combines the Point2f hash with the floor in the usual 31-multiplier way, so points that
        // are equal (same coordinates and floor) hash alike; e.g. a super hash of 7 and floor 2
        // give 31*7+2 = 219.
        result = 31 * result + floor;
        return result;
    }

    @Override
    public String toString() {
        return "ZaltarenFloorPoint{" +
                "x=" + x +
                ", y=" + y +
                ", floorId=" + floor +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(floor);
    }

    public static final Creator<ZaltarenFloorPoint> CREATOR = new Creator<ZaltarenFloorPoint>() {
        @Override
        public ZaltarenFloorPoint createFromParcel(Parcel in) {
            return new ZaltarenFloorPoint(in);
        }

        @Override
        public ZaltarenFloorPoint[] newArray(int size) {
            return new ZaltarenFloorPoint[size];
        }
    };

}
