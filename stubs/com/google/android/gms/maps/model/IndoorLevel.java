// Stand-in for Google Maps (play-services-maps), which needs Google Play services: called members only.
package com.google.android.gms.maps.model;

/** A level of an indoor building of Google's own indoor maps; the stand-in knows no such buildings. */
public final class IndoorLevel {
    private final IndoorBuilding building;
    private final String name;

    public IndoorLevel(IndoorBuilding building, String name) {
        this.building = building;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void activate() {
        building.activeLevelIndex = building.getLevels().indexOf(this);
    }
}
