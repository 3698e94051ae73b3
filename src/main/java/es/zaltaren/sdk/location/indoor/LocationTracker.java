/*
 * Wraps the shared location service controller to start and stop positioning and to remember the
 * latest fix. start launches the controller only when it is not already running, and passes in
 * this tracker's own listener. That listener records each location and moves state to READY,
 * OUT_OF_BUILDING or ERROR for the events it recognizes.
 */
package es.zaltaren.sdk.location.indoor;

import es.zaltaren.sdk.internal.InternalComponents;
import es.zaltaren.sdk.location.LocationListener;
import es.zaltaren.sdk.location.LocationManager;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.LocationStatus;
import es.zaltaren.sdk.model.location.Location;

final class LocationTracker {

    private static final String TAG = LocationTracker.class.getSimpleName();
    private Location lastLocation;
    /**
     * Null until the listener or stop sets it; statuses other than USER_NOT_IN_BUILDING and errors
     * other than BUILDING_NOT_CALIBRATED leave it unchanged.
     */
    State state;

    static boolean isServiceRunning() {
        return InternalComponents.getLocationServiceController().isRunning();
    }

    final void stop() {
        InternalComponents.getLocationServiceController().stop();
        this.state = State.STOPPED;
    }

    /**
     * Attempts to start the service with the given parameters.
     * @param locationRequest to be sent to the service, so that it follows them.
     * @return true if the service was started, false if it was already running.
     */
    final boolean start(LocationRequest locationRequest) {
        // The check and the start are separate calls, so the result only reflects the check; the
        // controller is started with no 500 ms delay.
        boolean isAlive = InternalComponents.getLocationServiceController().isRunning();
        if (!isAlive) {
            InternalComponents.getLocationServiceController().start(locationRequest, locationListener, false);
        }
        return !isAlive;
    }

    final synchronized Location getLastLocation() {
        return lastLocation;
    }

    public enum State {
        READY,
        STOPPED,
        OUT_OF_BUILDING, ERROR
    }

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public final void onLocationChanged(Location location) {
            // Uses the same lock as getLastLocation, so a reader never sees a location
            // half-written.
            synchronized (LocationTracker.this) {
                lastLocation = location;
                state = State.READY;
            }
        }

        @Override
        public final void onStatusChanged(LocationStatus status) {
            switch (status) {
                case USER_NOT_IN_BUILDING: {
                    state = State.OUT_OF_BUILDING;
                } break;
            }
        }

        @Override
        public final void onError(es.zaltaren.sdk.error.Error error) {
            switch (error.getCode()) {
                case LocationManager.Code.BUILDING_NOT_CALIBRATED: {
                    state = State.ERROR;
                } break;
            }
        }
    };
}
