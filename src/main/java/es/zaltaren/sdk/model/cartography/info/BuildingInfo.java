package es.zaltaren.sdk.model.cartography.info;

import es.zaltaren.sdk.model.cartography.Building;

/**
 * A building of the account's list, with whether it has been calibrated for positioning.
 */
public class BuildingInfo extends Building {

    /**
     * The building that a search finds when no building matches.
     */
    public static final BuildingInfo EMPTY = new BuildingInfo(new Building.Builder(), false);

    public final boolean hasCalibrations;

    public BuildingInfo(Building.Builder builder, boolean hasCalibrations) {
        super(builder);
        this.hasCalibrations = hasCalibrations;
    }
}
