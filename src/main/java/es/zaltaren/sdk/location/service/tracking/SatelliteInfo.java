/*
 * Immutable record of one satellite at a given time: signal strength, sky position, identifier,
 * and almanac, ephemeris and fix-use flags. It is parcelable so it can travel inside a
 * SatelliteSnapshot.
 */
package es.zaltaren.sdk.location.service.tracking;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Information for a single satellite.
 */
public final class SatelliteInfo implements Parcelable {
    public final float snr;
    private final long timestamp;
    private final float azimuth;
    private final float elevation;
    private final float prn;
    private final boolean hasAlmanac;
    private final boolean hasEphemeris;
    private final boolean usedInFix;

    /**
     * prn is kept as a float. The integer svid from GnssStatus is widened on the way in.
     */
    public SatelliteInfo(long timestamp, float snr, float azimuth, float elevation, float prn, boolean hasAlmanac, boolean hasEphemeris, boolean usedInFix) {
        this.timestamp = timestamp;
        this.snr = snr;
        this.usedInFix = usedInFix;
        this.azimuth = azimuth;
        this.elevation = elevation;
        this.prn = prn;
        this.hasAlmanac = hasAlmanac;
        this.hasEphemeris = hasEphemeris;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: timestamp, snr, usedInFix,
     * azimuth, elevation, prn, hasAlmanac, hasEphemeris. Adding or reordering a field in one
     * method without the other shifts every later read.
     */
    protected SatelliteInfo(Parcel in) {
        timestamp = in.readLong();
        snr = in.readFloat();
        usedInFix = (in.readByte() != 0);
        azimuth = in.readFloat();
        elevation = in.readFloat();
        prn = in.readFloat();
        hasAlmanac = (in.readByte() != 0);
        hasEphemeris = (in.readByte() != 0);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(timestamp);
        dest.writeFloat(snr);
        // Each boolean is written as one byte, 1 or 0, and any nonzero byte reads back as true.
        dest.writeByte((byte) (usedInFix ? 1 : 0));
        dest.writeFloat(azimuth);
        dest.writeFloat(elevation);
        dest.writeFloat(prn);
        dest.writeByte((byte) (hasAlmanac ? 1 : 0));
        dest.writeByte((byte) (hasEphemeris ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "";
    }

    /**
     * Android unmarshalling looks this field up by name, so it must stay public, static and named
     * CREATOR.
     */
    public static final Creator<SatelliteInfo> CREATOR = new Creator<SatelliteInfo>() {
        @Override
        public SatelliteInfo createFromParcel(Parcel in) {
            return new SatelliteInfo(in);
        }

        @Override
        public SatelliteInfo[] newArray(int size) {
            return new SatelliteInfo[size];
        }
    };
}
