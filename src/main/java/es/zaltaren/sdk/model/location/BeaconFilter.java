/*
 * Holds one beacon UUID, which may be null. It is set through Builder and carried across a Parcel
 * as a single string. Builder(BeaconFilter) copies an existing filter so its UUID can be replaced.
 */
package es.zaltaren.sdk.model.location;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Restricts the beacons used for positioning to those with the given UUID.
 */
public class BeaconFilter implements Parcelable {

    private final String uuid;

    private BeaconFilter(Builder builder) {
        this.uuid = builder.uuid;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BeaconFilter that = (BeaconFilter) o;
        // This check is null-safe: two filters with null UUIDs are equal, and hashCode gives 0 for
        // them.
        return uuid != null ? uuid.equals(that.uuid) : that.uuid == null;
    }

    @Override
    public int hashCode() {
        return uuid != null ? uuid.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
    }

    public static final Parcelable.Creator<BeaconFilter> CREATOR = new Parcelable.Creator<BeaconFilter>() {
        // Rebuilds through Builder from the one string that writeToParcel writes, so a null UUID
        // survives the round trip.
        public BeaconFilter createFromParcel(Parcel source) {return new Builder().uuid(source.readString()).build();}
        public BeaconFilter[] newArray(int size) {return new BeaconFilter[size];}
    };

    public static final class Builder {
        private String uuid;

        public Builder() {
        }

        /**
         * Copies the UUID, the only field a filter has.
         */
        public Builder(BeaconFilter filter) {
            this.uuid = filter.uuid;
        }

        public Builder uuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        public BeaconFilter build() {
            return new BeaconFilter(this);
        }
    }
}
