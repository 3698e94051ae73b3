/*
 * Static registry of the SDK's shared components. initialize builds or stores all of them from the
 * app context plus a caller-supplied communication service and cache manager. The getters then
 * hand those same instances to the rest of the SDK, so every getter except getMainHandler and
 * getCachedName returns null until initialize has run. The communication client is also pushed
 * into RecordingSession, whose static upload methods read it.
 */
package es.zaltaren.sdk.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import es.zaltaren.sdk.communication.fetch.CommunicationService;
import es.zaltaren.sdk.communication.cache.CacheManager;
import es.zaltaren.sdk.internal.logging.RecordingSession;
import es.zaltaren.sdk.location.LocationManager;
import es.zaltaren.sdk.location.engine.LocationBuffer;
import es.zaltaren.sdk.location.engine.PositioningManager;
import es.zaltaren.sdk.location.fusion.SensorsController;
import es.zaltaren.sdk.location.indoor.IndoorPositioningManager;
import es.zaltaren.sdk.location.service.LocationServiceController;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Holder for the different base components.
 */
public final class InternalComponents {

    private static Context appContext;
    private static CommunicationService communicationClient;
    private static CacheManager cacheManager;
    private static LocalBroadcastHolder broadcastHolder;
    private static InternalBroadcaster internalBroadcaster;
    private static LocationBuffer locationBuffer;
    private static LocationManager locationManager;
    private static LocationServiceController locationServiceController;
    private static SensorsController sensorRegistry;
    private static Executor executor;
    /**
     * Only key 0 is used, as a single slot for the cached name.
     */
    private static SparseArray<String> stringCache = new SparseArray<>();
    private static Handler mainHandler;

    static {
        // Bound to the main looper when the class loads, so it is usable before initialize and its
        // posts run on the main thread.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static LocalBroadcastHolder getBroadcastHolder() {
        return broadcastHolder;
    }

    /**
     * Each call replaces every component with new instances, so references taken from the getters
     * before a second call keep pointing at the old ones.
     */
    public static void initialize(Context app, CommunicationService communicationClient,
                                  CacheManager cacheManager) {
        InternalComponents.appContext = app;
        InternalComponents.broadcastHolder = new LocalBroadcastHolder(app);
        InternalComponents.internalBroadcaster = new InternalBroadcaster(app);
        InternalComponents.locationBuffer = new LocationBuffer();
        InternalComponents.communicationClient = communicationClient;
        // locationServiceController and locationBuffer must be assigned before PositioningManager is built
        // from them, or it receives null.
        InternalComponents.locationServiceController = new LocationServiceController(app, communicationClient);
        InternalComponents.locationManager
                = new PositioningManager(locationServiceController, IndoorPositioningManager.create(app),
                locationBuffer);
        InternalComponents.cacheManager = cacheManager;
        InternalComponents.sensorRegistry = new SensorsController(app);
        // A single worker thread, so tasks given to this executor run one at a time in submission
        // order.
        executor = Executors.newFixedThreadPool(1);
        // RecordingSession keeps this client in a static field and uses it for every log upload,
        // so its uploads depend on initialize having run.
        RecordingSession.setCommunicationClient(communicationClient);
    }

    public static InternalBroadcaster getInternalBroadcaster() {
        return InternalComponents.internalBroadcaster;
    }

    public static CommunicationService getCommunicationClient() {
        return InternalComponents.communicationClient;
    }

    public static CacheManager getCacheManager() {
        return InternalComponents.cacheManager;
    }

    public static LocationManager getLocationManager() {
        return InternalComponents.locationManager;
    }

    public static LocationServiceController getLocationServiceController() {
        return InternalComponents.locationServiceController;
    }

    public static SensorsController getSensorRegistry() {
        return InternalComponents.sensorRegistry;
    }

    public static LocationBuffer getLocationBuffer() {
        return InternalComponents.locationBuffer;
    }

    /**
     * Returns "" rather than null when no name has been stored yet.
     */
    public static String getCachedName() {
        return stringCache.get(0, "");
    }

    public static void setCachedName(String name) {
        stringCache.put(0, name);
    }

    public static Handler getMainHandler() {
        return InternalComponents.mainHandler;
    }

    public static Context getAppContext() {
        return appContext;
    }
}
