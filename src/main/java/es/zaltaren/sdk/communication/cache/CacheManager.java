package es.zaltaren.sdk.communication.cache;

import es.zaltaren.sdk.communication.net.settings.location.Cache;

import java.io.File;
import java.io.InputStream;

/**
 * Controls the locations where the downloaded files are saved.
 */
public interface CacheManager {

    /**
     * The directory where files are being stored.
     */
    File getCacheDir();

    /**
     * Initializes the cacheDir to a folder named after the given key.
     * @param apiKey the used apikey.
     */
    void init(String apiKey);

    /**
     * @return the cache to store data into.
     */
    Cache<InputStream> getDiskCache();

    /**
     * @return the cache to store building images into.
     */
    Cache<InputStream> getBuildingImages(String buildingId);

    /**
     * @return the cache to store global images into.
     */
    Cache<InputStream> getImageCache();

    /**
     * Remove all the files of the cache manager.
     */
    void clear();

}
