/*
 * Carries a building and a poll interval set through the nested Builder; build() copies both
 * values without checking them, so the building stays null when it is never set.
 */
package es.zaltaren.sdk.realtime;

import es.zaltaren.sdk.model.cartography.Building;

/**
 * The building whose users are followed, and how often it is asked for, in milliseconds.
 */
public class RealTimeRequest {

    private final Building building;
    private final int pollTime;

    private RealTimeRequest(Builder builder) {
        this.building = builder.building;
        this.pollTime = builder.pollTime;
    }

    public Building getBuilding() {
        return building;
    }

    public int getPollTime() {
        return pollTime;
    }

    public static final class Builder {
        private Building building;
        /**
         * Defaults to 10000 ms, one poll every ten seconds, when pollTime is not called; zero or
         * negative values are stored as given.
         */
        private int pollTime = 10000;

        public Builder building(Building building) {
            this.building = building;
            return this;
        }

        public Builder pollTime(int pollTimeMs) {
            this.pollTime = pollTimeMs;
            return this;
        }

        public RealTimeRequest build() {
            return new RealTimeRequest(this);
        }
    }
}
