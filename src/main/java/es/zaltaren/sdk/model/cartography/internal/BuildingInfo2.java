/*
 * Extends the building details with a path network, which is set through Builder and read from the
 * public network field. A Builder made from an existing instance carries over its network, so one
 * field can be changed and the rest rebuilt.
 */
package es.zaltaren.sdk.model.cartography.internal;

import es.zaltaren.sdk.model.cartography.BuildingInfo;
import es.zaltaren.sdk.model.directions.routing.graph.RouteNetwork;

/**
 * A building's details together with its path network.
 */
public class BuildingInfo2 extends BuildingInfo {

    public final RouteNetwork network;

    protected BuildingInfo2(Builder builder) {
        super(builder);
        this.network = builder.network;
    }

    public static class Builder extends BuildingInfo.Builder {
        private RouteNetwork network;

        public Builder() {
        }

        public Builder(BuildingInfo2 info) {
            super(info);
            this.network = info.network;
        }

        /**
         * If this is never called, the network in the built instance is null.
         */
        public Builder network(RouteNetwork network) {
            this.network = network;
            return this;
        }

        @Override
        public BuildingInfo2 build() {
            return new BuildingInfo2(this);
        }
    }
}
