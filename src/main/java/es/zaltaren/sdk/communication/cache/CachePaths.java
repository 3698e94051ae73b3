package es.zaltaren.sdk.communication.cache;

/**
 * A group of utilities related to control the cache paths.
 */
public final class CachePaths {

    /**
     * When calling to an endpoint related with a building, and caching the response in disk,
     * the location of the cache file will be the returned value.
     * For instance, if building id = 2000 and lastUrlTerm = building_info.json, then the return
     * value will be: "buildings/2000/building_info.json"
     * @param buildingId the identifier of the building.
     * @param lastUrlTerm the lastURL term to differentiate different objects.
     * @return the location of the cache files associated to the object that has those identifiers.
     */
    public static String buildingPath(String buildingId, String lastUrlTerm) {
        // No separators are added or checked. A null id gives "buildings/null/..." and an empty id
        // gives "buildings//...".
        return "buildings/" + buildingId + "/" + lastUrlTerm;
    }

    /**
     * When calling to an endpoint related with a specific sub-path of a building, and caching
     * the response in disk, the location of the cache will be the returned value.
     * For instance, if building id = 2000, pathName = images and lastUrlTerm = "map.png", then
     * the built path will be: buildings/2000/images/map.png
     * @param buildingId The building identifier to get the path to the cache files.
     * @param pathName The name of the subpath where the filename will be added afterwards.
     * @param lastUrlTerm The last url term that will name the file.
     * @return The path of the cache file.
     */
    public static String buildingSubPath(String buildingId, String pathName, String lastUrlTerm) {
        // Matches the folder DiskCacheManager.getBuildingImages uses when pathName is "images".
        // Changing one layout without the other would split cached files across two folders.
        return "buildings/" + buildingId + "/" + pathName + "/" + lastUrlTerm;
    }
}
