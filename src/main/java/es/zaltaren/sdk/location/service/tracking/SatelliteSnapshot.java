/*
 * Groups the satellites from one GNSS status report under a single timestamp and makes the group
 * parcelable.
 */
package es.zaltaren.sdk.location.service.tracking;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Snapshot for a group of satellites.
 */
public final class SatelliteSnapshot implements Parcelable {

    public static final Creator<SatelliteSnapshot> CREATOR = new Creator<SatelliteSnapshot>() {
        @Override
        public SatelliteSnapshot createFromParcel(Parcel in) {
            return new SatelliteSnapshot(in);
        }

        @Override
        public SatelliteSnapshot[] newArray(int size) {
            return new SatelliteSnapshot[size];
        }
    };
    /**
     * Package-private so getRecentSatellites can filter snapshots by age.
     */
    final long timestamp;
    public List<SatelliteInfo> satellites;

    /**
     * The list is stored by reference, not copied.
     */
    public SatelliteSnapshot(long timestamp, List<SatelliteInfo> satellites) {
        this.timestamp = timestamp;
        this.satellites = satellites;
    }

    protected SatelliteSnapshot(Parcel in) {
        timestamp = in.readLong();
        satellites = new ArrayList<>();
        // Reads the list that writeList wrote after the timestamp. SatelliteInfo's class loader
        // lets each element be rebuilt through its CREATOR.
        in.readList(satellites, SatelliteInfo.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(timestamp);
        dest.writeList(satellites);
    }

}
