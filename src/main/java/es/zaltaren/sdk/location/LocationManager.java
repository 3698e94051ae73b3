package es.zaltaren.sdk.location;

import es.zaltaren.sdk.error.CommonErrorConstant;

/**
 * Entry point for starting and stopping location updates. Error codes and extra keys reported by
 * the location service are grouped in the nested interfaces.
 */
public interface LocationManager {

    /**
     * Adds location-specific extra keys to the shared keys of CommonErrorConstant.
     */
    interface PropertyKey extends CommonErrorConstant.PropertyKey {
        String EXTRA_NETWORK_ERROR = "EXTRA_NETWORK_ERROR";
    }

    /**
     * Location error codes occupy the 8000 block, on top of the shared codes. Callers compare
     * these numbers directly, so an existing value must not be changed or reused.
     */
    interface Code extends CommonErrorConstant.Code {
        int SERVICE_ALREADY_RUNNING = 8000;
        int MISSING_LOCATION_PERMISSION = 8001;
        int LOCATION_DISABLED = 8002;
        int BUILDING_NOT_CALIBRATED = 8003;
        int BUILDING_MODEL_DOWNLOAD_ERROR = 8004;
        int BUILDING_MODEL_PROCESSING_ERROR = 8005;
        int BUILDING_NOT_FOUND = 8006;
        int USER_WITHOUT_BUILDINGS = 8007;
    }

    /**
     * @return True if location updates are running for the moment. False otherwise.
     */
    boolean isRunning();

    /**
     * <p>If <code>locationRequest.buildingIdentifier</code> is "-1" <code>LocationListener.onLocationChanged()</code> callback will be provided with  global locations.
     * If <code>locationRequest.buildingIdentifier</code> is set with a building identifier <code>LocationListener.onLocationChanged()</code> callback will be provided with in-building ones.
     *
     * <p>You must invoke <code>removeUpdates()</code> to unregister the callback.
     *
     * @param locationListener A callback to be notified when location events occur.{@link es.zaltaren.sdk.location.LocationListener}
     * @param locationRequest  Defines the parameters of the updates.
     */
    void requestLocationUpdates(LocationRequest locationRequest, LocationListener locationListener);

    /**
     * Stops the location service: the <code>LocationListener</code> won't receive more locations.
     *
     * @param locationListener previously set in requestLocationUpdates.
     */
    void removeUpdates(LocationListener locationListener);
}
