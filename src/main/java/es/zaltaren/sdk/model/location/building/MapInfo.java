/*
 * Holds the map metadata for one floor of a building: building and floor ids, a timestamp, and
 * image and thumbnail URLs. Instances come either from the Builder, whose null fields leave the
 * defaults in place, or from a Parcel, which is read in the same order that writeToParcel writes.
 * The timestamp is kept as epoch milliseconds and handed out as a Date.
 */
package es.zaltaren.sdk.model.location.building;

import android.os.Parcel;
import android.os.Parcelable;

import es.zaltaren.sdk.model.URL;

import java.util.Date;

public final class MapInfo implements Parcelable {
    /**
     * Android uses this to rebuild instances from a Parcel and to allocate typed arrays for them.
     */
    public static final Creator<MapInfo> CREATOR = new Creator<MapInfo>() {
        @Override
        public MapInfo createFromParcel(Parcel in) {
            return new MapInfo(in);
        }

        @Override
        public MapInfo[] newArray(int size) {
            return new MapInfo[size];
        }
    };
    private static final String TAG = MapInfo.class.getSimpleName();

    /* Minimum MapInfo instance */
    public static final MapInfo DEFAULT = new MapInfo.Builder().build();

    /**
     * "-1" stays as the value whenever the builder leaves the id null.
     */
    public String buildingId = "-1";
    public String floorId = "-1";
    /**
     * Epoch milliseconds, so DEFAULT and any build without a timestamp report the 1970 epoch.
     */
    private long timestamp = 0L;
    public URL imageUrl = URL.EMPTY;
    public URL thumbUrl = URL.EMPTY;

    /**
     * Fields must be read in exactly the order writeToParcel writes them, or values shift into the
     * wrong fields.
     */
    private MapInfo(Parcel in) {
        buildingId = in.readString();
        floorId = in.readString();
        timestamp = in.readLong();
        imageUrl = in.readParcelable(URL.class.getClassLoader());
        thumbUrl = in.readParcelable(URL.class.getClassLoader());
    }

    /**
     * For example, a builder with only floorId "3" yields buildingId "-1", timestamp 0 and both
     * URLs URL.EMPTY.
     */
    private MapInfo(Builder builder) {
        if (builder.buildingId != null) buildingId = builder.buildingId;
        if (builder.floorId != null) floorId = builder.floorId;
        if (builder.timestamp != null) timestamp = builder.timestamp.getTime();
        if (builder.imageUrl != null) imageUrl = builder.imageUrl;
        if (builder.thumbUrl != null) thumbUrl = builder.thumbUrl;
    }

    /**
     * A new Date is created on each call, so changing the returned object does not alter this
     * instance.
     */
    public Date getTimestamp() {
        return new Date(timestamp);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        dest.writeString(buildingId);
        dest.writeString(floorId);
        dest.writeLong(timestamp);
        dest.writeParcelable(imageUrl, flags);
        dest.writeParcelable(thumbUrl, flags);
    }

    @Override
    public String toString() {
        return "";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MapInfo mapInfo = (MapInfo) o;

        if (timestamp != mapInfo.timestamp) return false;
        if (buildingId != null ? !buildingId.equals(mapInfo.buildingId) : mapInfo.buildingId != null)
            return false;
        if (floorId != null ? !floorId.equals(mapInfo.floorId) : mapInfo.floorId != null)
            return false;
        if (imageUrl != null ? !imageUrl.equals(mapInfo.imageUrl) : mapInfo.imageUrl != null)
            return false;
        return thumbUrl != null ? thumbUrl.equals(mapInfo.thumbUrl) : mapInfo.thumbUrl == null;
    }

    @Override
    public int hashCode() {
        int result = buildingId != null ? buildingId.hashCode() : 0;
        result = 31 * result + (floorId != null ? floorId.hashCode() : 0);
        // Folds the 64-bit timestamp into an int by XORing its high and low halves.
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + (imageUrl != null ? imageUrl.hashCode() : 0);
        result = 31 * result + (thumbUrl != null ? thumbUrl.hashCode() : 0);
        return result;
    }

    public static final class Builder {
        public String buildingId;
        public String floorId;
        public Date timestamp;
        public URL imageUrl;
        public URL thumbUrl;

        public MapInfo build() {
            return new MapInfo(this);
        }
    }
}
