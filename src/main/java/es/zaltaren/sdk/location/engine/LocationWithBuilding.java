package es.zaltaren.sdk.location.engine;

import es.zaltaren.sdk.model.location.Location;

/**
 * A location together with the id of a building
 * */
public final class LocationWithBuilding {
    public final Location location;
    public final String buildingId;
    /**
     * buildingId is empty when no building was known at the time of tagging.
     */
    public LocationWithBuilding(Location location, String buildingId) {
        this.location = location;
        this.buildingId = buildingId;
    }
}
