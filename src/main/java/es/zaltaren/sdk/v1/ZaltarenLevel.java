package es.zaltaren.sdk.v1;

import android.os.Parcel;
import android.os.Parcelable;

import es.zaltaren.sdk.communication.fetch.serialization.DateSerializer;
import es.zaltaren.sdk.model.cartography.Floor;

/**
 * <p>
 * An indoor level within a {@link ZaltarenBuilding}.
 * </p>
 * <p>
 * Provides access to level's metadata.
 * </p>
 */
@Deprecated
public class ZaltarenLevel implements Parcelable {

    public static final Parcelable.Creator<ZaltarenLevel> CREATOR =
            new Parcelable.Creator<ZaltarenLevel>() {
                @Override
                public ZaltarenLevel createFromParcel(Parcel source) {
                    return new ZaltarenLevel(source);
                }

                @Override
                public ZaltarenLevel[] newArray(int size) {
                    return new ZaltarenLevel[size];
                }
            };

    private Floor floor;

    public ZaltarenLevel(){
        // Builder defaults keep floor non-null for the getters.
        floor = new Floor.Builder().build();
    }

    public ZaltarenLevel(Floor f){
        this.floor = f;
    }

    protected ZaltarenLevel(Parcel in) {
        floor = in.readParcelable(Floor.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the floor distance between a target level and the current one.
     *
     * @param target the target level.
     * @return the floor distance between a target floor and the current one. A negative number will
     * indicate that target floor is lower than the current one.
     */
    public int distanceToLevel(ZaltarenLevel target) {
        // For example, a current level of 1 and a target of -1 give -2.
        return target.getLevel() - getLevel();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ZaltarenLevel that = (ZaltarenLevel) o;
        // Equality and hashCode depend only on the wrapped floor, and both accept a null floor.
        if (floor != null ? !floor.equals(that.floor) : that.floor != null) return false;

        return true;
    }

    public int getBuildingId() {
        try {
            // A non-numeric or null identifier gives 0; "12" gives 12.
            return Integer.valueOf(floor.getBuildingIdentifier());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getLevel() {
        return floor.getLevel();
    }

    public int getLevelId() {
        try {
            // "-1" maps to 0, the same value as an unparsable id; other negatives such as "-2" are
            // kept.
            return "-1".equals(floor.getIdentifier()) ? 0 : Integer.valueOf(floor.getIdentifier());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getMap_fileName() {
        return floor.getMapUrl().getLastTerm();
    }

    public String getMap_url() {
        return floor.getMapUrl().getValue();
    }

    public double getScale() {
        return floor.getScale();
    }

    public String getUpdated_at() {
        return DateSerializer.INSTANCE.format(floor.getUpdatedAt());
    }

    public Floor getWrapped(){
        return floor;
    }

    @Override
    public int hashCode() {
        return floor != null ? floor.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "ZaltarenLevel{" +
                "wrapped=" + floor +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the floor is written; the Parcel constructor reads it back with Floor's class
        // loader.
        dest.writeParcelable(floor, flags);
    }
}
