/*
 * Builds a BuildingModelProvider around the given CacheManager; the private constructor prevents
 * instances.
 */
package es.zaltaren.sdk.communication.fetch;

import es.zaltaren.sdk.communication.cache.CacheManager;

public final class BuildingModelProviderFactory {

    private BuildingModelProviderFactory() {
    }

    public static BuildingModelProvider create(CacheManager cacheManager) {
        return new BuildingModelProvider(cacheManager);
    }
}
