/*
 * Resolves a building's model file inside the cache directory that the injected CacheManager
 * reports.
 */
package es.zaltaren.sdk.communication.fetch;

import es.zaltaren.sdk.communication.cache.CacheManager;
import es.zaltaren.sdk.communication.net.storage.FileUtils;

import java.io.File;

public final class BuildingModelProvider {

    private static final String LOG_TAG = BuildingModelProvider.class.getSimpleName();
    public CacheManager provider;

    BuildingModelProvider(CacheManager provider) {
        this.provider = provider;
    }

    public final File getModelFile(String path) {
        File cacheDir = this.provider.getCacheDir();
        // The cache directory is read again on each call, and path "b1" yields
        // "buildings/b1/model" under it.
        return FileUtils.getOrCreateFile(cacheDir, "buildings/" + path + "/model");
    }

}
