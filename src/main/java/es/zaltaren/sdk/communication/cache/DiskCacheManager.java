/*
 * Manages a disk cache directory for each server and API key, and hands out caches inside it. init
 * must run first: it resolves the directory under the app data directory, creates it, and builds
 * the expiring data cache and the global image cache. Each getter throws IllegalStateException
 * until init has finished. clear empties the whole directory but keeps the cache objects.
 */
package es.zaltaren.sdk.communication.cache;

import android.content.Context;

import es.zaltaren.sdk.communication.net.settings.location.Cache;
import es.zaltaren.sdk.communication.net.settings.location.ExpiringFileCache;
import es.zaltaren.sdk.communication.net.settings.location.FileCache;
import es.zaltaren.sdk.communication.net.storage.FileUtils;
import es.zaltaren.sdk.communication.net.service.ResourceLocator;
import es.zaltaren.sdk.utils.support.BundleUtils;

import java.io.File;
import java.io.InputStream;

/**
 * The default cache manager, where data is stored in the disk.
 */
public final class DiskCacheManager implements CacheManager {

    private static final String TAG = DiskCacheManager.class.getSimpleName();

    private File cacheDir;
    private Cache<InputStream> imageCache;
    private ExpiringFileCache diskCache;
    private Context context;

    /**
     * Set only as the last step of init, so getters fail until every cache field is assigned.
     */
    private boolean initialized = false;

    public DiskCacheManager(Context context) {
        this.context = context;
    }


    /**
     * @return the directory where files are being stored.
     */
    @Override
    public File getCacheDir() {
        checkInitialized();
        return cacheDir;
    }

    /**
     * @return the cache to store data into.
     */
    @Override
    public Cache<InputStream> getDiskCache() {
        checkInitialized();
        return diskCache;
    }

    /**
     * @return the cache to store the images related to a building.
     */
    @Override
    public Cache<InputStream> getBuildingImages(String buildingId) {
        checkInitialized();
        // A new FileCache is returned on every call and not kept here. Its buildings/<id>/images
        // folder is fetched or created each time.
        File file = FileUtils.getOrCreateFile(cacheDir, "buildings/" + buildingId + "/images");
        return new FileCache(file);
    }

    /**
     * @return the cache to store global images, creating its directory when missing.
     */
    @Override
    public Cache<InputStream> getImageCache() {
        checkInitialized();
        // init does not create the images folder, and clear deletes it. This check creates the
        // folder again on the next call.
        if (!imageCache.getDirectory().exists()) {
            imageCache.getDirectory().getAbsolutePath();
            FileUtils.ensureDirectory(imageCache.getDirectory());
        }
        return imageCache;
    }

    @Override
    public synchronized void init(String apiKey) {
        // Each distinct base URL and API key gets its own directory, so their cached data stays
        // apart.
        cacheDir = es.zaltaren.sdk.utils.support.FileUtils.getAppDataDir(context, getCacheDirPath(apiKey));
        if (!cacheDir.isDirectory()) {
            FileUtils.ensureDirectory(cacheDir);
        }
        diskCache = new ExpiringFileCache(cacheDir);
        createImageCache();
        initialized = true;
    }

    /**
     * Clears the data directory and creates it again.
     */
    @Override
    public synchronized void clear() {
        // The root is recreated at once so the caches built on it still have an existing
        // directory.
        FileUtils.deleteRecursively(cacheDir);
        FileUtils.ensureDirectory(cacheDir);
    }

    private void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException("Cache manager not initialized");
        }
    }

    private synchronized void createImageCache() {
        final File imageCacheDir = new File(cacheDir, "images");
        imageCache = new FileCache(imageCacheDir);
    }

    /**
     * Gives "cache/<sanitized base URL>/<sanitized key>", relative to the app data directory.
     */
    private String getCacheDirPath(String apiKey) {
        return String.format("%s/%s/%s", "cache",
                BundleUtils.sanitize(ResourceLocator.INSTANCE.baseUrl()),
                BundleUtils.sanitize(apiKey));
    }
}
