package es.zaltaren.sdk.model;

/**
 * A resource that belongs to a building.
 */
public interface BuildingResource {

    String getBuildingIdentifier();
}
