/*
 * Holds the user locations set through the nested Builder, whose build() is the only caller of the
 * constructor.
 */
package es.zaltaren.sdk.model.realtime;

import es.zaltaren.sdk.model.location.Location;

import java.util.Collections;
import java.util.List;

/**
 * The last known location of each user of a building.
 */
public class RealTimeData {

    private final List<Location> locations;

    private RealTimeData(Builder builder) {
        // Wraps the builder's list as a read-only view without copying it; a null list passed to
        // locations makes this throw NullPointerException.
        this.locations = Collections.unmodifiableList(builder.locations);
    }

    public List<Location> getLocations() {
        return locations;
    }

    public static final class Builder {
        private List<Location> locations = Collections.emptyList();

        public Builder locations(List<Location> locations) {
            this.locations = locations;
            return this;
        }

        public RealTimeData build() {
            return new RealTimeData(this);
        }
    }
}
