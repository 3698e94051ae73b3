/*
 * Bundles one Building with its floors, events and indoor and outdoor points of interest, built
 * through a nested Builder. Fields start at a default Building and empty lists. The constructor
 * overrides each field only when the builder supplied a non-null value, so the getters never
 * return null.
 */
package es.zaltaren.sdk.model.cartography;

import es.zaltaren.sdk.utils.support.ListUtils;
import es.zaltaren.sdk.v1.ZaltarenEvent;

import java.util.Collection;
import java.util.Collections;

/**
 * An object  to encapsulate a {@link Building} and all its containing {@link Floor}s,
 * {@link Poi}s and {@link ZaltarenEvent}s.
 */
public class BuildingInfo {

    private Building building = new Building.Builder().build();
    /**
     * Collections.emptyList() is shared and immutable, so callers must not add to a default
     * collection.
     */
    private Collection<Floor> floors = Collections.emptyList();
    private Collection<ZaltarenEvent> events = Collections.emptyList();
    private Collection<Poi> indoorPOIs = Collections.emptyList();
    private Collection<Poi> outdoorPOIs = Collections.emptyList();

    public final Building getBuilding() {
        return building;
    }

    public final Collection<ZaltarenEvent> getEvents() {
        return events;
    }

    public final Collection<Floor> getFloors() {
        return floors;
    }

    public final Collection<Poi> getIndoorPOIs() {
        return indoorPOIs;
    }

    public final Collection<Poi> getOutdoorPOIs() {
        return outdoorPOIs;
    }

    protected BuildingInfo(Builder builder) {
        if (builder.building != null) {
            building = builder.building;
        }
        if (builder.floors != null) {
            floors = builder.floors;
        }
        if (builder.events != null) {
            events = builder.events;
        }
        if (builder.indoorPOIs != null) {
            indoorPOIs = builder.indoorPOIs;
        }
        if (builder.outdoorPOIs != null) {
            outdoorPOIs = builder.outdoorPOIs;
        }
    }

    /**
     * Builds a new {@link BuildingInfo}.
     */
    public static class Builder {

        private Building building;
        private Collection<Floor> floors;
        private Collection<ZaltarenEvent> events;
        private Collection<Poi> indoorPOIs;
        private Collection<Poi> outdoorPOIs;

        public Builder() {
        }

        /**
         * The Building is shared by reference, while each collection goes through ListUtils.copy
         * before being stored.
         */
        public Builder(BuildingInfo info) {

            this.building = info.building;
            this.floors = ListUtils.copy(info.floors);
            this.events = ListUtils.copy(info.events);
            this.indoorPOIs = ListUtils.copy(info.indoorPOIs);
            this.outdoorPOIs = ListUtils.copy(info.outdoorPOIs);
        }

        public BuildingInfo build() {
            return new BuildingInfo(this);
        }

        public Builder building(Building building) {
            this.building = building;
            return this;
        }

        /**
         * Stores the collection as given. The built BuildingInfo keeps that same reference, so
         * later changes the caller makes to it show through the getter.
         */
        public Builder events(Collection<ZaltarenEvent> events) {
            this.events = events;
            return this;
        }

        public Builder floors(Collection<Floor> floors) {
            this.floors = floors;
            return this;
        }

        public Builder indoorPOIs(Collection<Poi> indoorPOIs) {
            this.indoorPOIs = indoorPOIs;
            return this;
        }

        public Builder outdoorPOIs(Collection<Poi> outdoorPOIs) {
            this.outdoorPOIs = outdoorPOIs;
            return this;
        }
    }
}
