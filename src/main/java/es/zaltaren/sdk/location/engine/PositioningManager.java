/*
 * Chooses between a GPS provider and a global indoor provider for each request, and tracks which
 * one is active in an int mode. A new request first stops any running provider, which flushes the
 * location buffer. It then resets the buffer's interval and starts the provider chosen by
 * useGlobalLocation, with a filtering wrapper around the caller's listener. All public operations
 * synchronize on the manager.
 */
package es.zaltaren.sdk.location.engine;

import es.zaltaren.sdk.location.LocationListener;
import es.zaltaren.sdk.location.LocationManager;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.indoor.IndoorPositioningManager;
import es.zaltaren.sdk.location.service.LocationServiceController;

/**
 * Manager that is responsible for selecting the correct location provider for each case.
 */
public class PositioningManager implements LocationManager {

    /**
     * Plain int constants stand in for an enum; values returns a copy so callers cannot change the
     * shared array.
     */
    static final class Mode {
        public static final int STOPPED = 1;
        public static final int GPS = 2;
        public static final int GLOBAL = 3;
        private static final int[] MODES = {1, 2, 3};
        protected Mode() {
        }
        public static int[] values() {
            return MODES.clone();
        }
    }
    private static final String LOG_TAG = PositioningManager.class.getSimpleName();
    private final LocationServiceController gpsProvider;
    private final IndoorPositioningManager globalProvider;
    private FilteredLocationListener listenerWrapper;

    private int mode = Mode.STOPPED;
    private final LocationBuffer buffer;

    public PositioningManager(LocationServiceController gpsProvider,
                              IndoorPositioningManager globalProvider,
                              LocationBuffer realtimeCache) {
        this.gpsProvider = gpsProvider;
        this.globalProvider = globalProvider;
        this.buffer = realtimeCache;
    }
    @Override
    public synchronized boolean isRunning() {
        // Reflects the providers' own state rather than the mode field.
        return gpsProvider.isRunning() || globalProvider.isActive();
    }

    @Override
    public synchronized void removeUpdates(LocationListener locationListener) {
        // Pending locations are flushed before stopping, so they are sent under the settings of
        // the run that produced them. The listener argument is not used; only the current mode
        // decides which provider stops.
        buffer.forceFlush();
        switch (mode) {
            case Mode.GPS:
                gpsProvider.stop();
                break;
            case Mode.GLOBAL:
                globalProvider.stop();
                break;
        }
        mode = Mode.STOPPED;
    }

    /**
     * Start locating using a {@link LocationRequest}, and register a listener
     * {@link LocationListener} to receive {@link Location} in response to
     * the request.
     */
    @SuppressWarnings("MissingPermission")
    @Override
    public synchronized void requestLocationUpdates(LocationRequest locationRequest, LocationListener callback) {
        if (locationRequest == null) {
            throw new IllegalArgumentException("locationRequest was null");
        }
        if (callback == null) {
            throw new IllegalArgumentException("locationListener was null");
        }

        boolean alreadyRunning = false;
        // A running provider is stopped first, and the following start call is told so through
        // alreadyRunning.
        if (mode != Mode.STOPPED) {
            removeUpdates(callback);
            alreadyRunning = true;
        }

        // Setting the interval also drops pending locations, which is why removeUpdates flushes
        // first on a restart. When mode was already STOPPED, anything still pending is discarded
        // here.
        buffer.setUpdateInterval(locationRequest.getRealtimeUpdateInterval());
        // Each request gets a new wrapper, so filtering starts again with no previous location.
        this.listenerWrapper = new FilteredLocationListener(locationRequest, callback);
        if (!locationRequest.useGlobalLocation()) {
            gpsProvider.start(locationRequest, listenerWrapper, alreadyRunning);
            mode = Mode.GPS;
        } else {
            globalProvider.start(locationRequest, listenerWrapper, alreadyRunning);
            mode = Mode.GLOBAL;
        }
    }

}
