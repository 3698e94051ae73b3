package es.zaltaren.sdk.location.engine;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.error.impl.ErrorImpl;
import es.zaltaren.sdk.location.LocationManager;

/**
 * Builds LOCATION-domain errors. Each call returns a new instance.
 */
public final class LocationErrors implements LocationManager.Code, LocationManager.PropertyKey {

    private static ErrorImpl buildError(int code, String description) {
        ErrorImpl.Builder errorBuilder = new ErrorImpl.Builder();
        errorBuilder.domain = Error.Domain.LOCATION;
        errorBuilder.code = code;
        errorBuilder.description = description;
        return errorBuilder.build();
    }

    public static ErrorImpl alreadyRunningError() {
        return buildError(8000, "The Positioning Service is already running, please stop it first");
    }

    public static ErrorImpl locationPermissionError() {
        return buildError(8001, "ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION are required to scan Bluetooth and Wifi");
    }

    /**
     * Shares code 8001 with locationPermissionError. Only the description tells them apart.
     */
    public static ErrorImpl gpsPermissionError() {
        return buildError(8001, "ACCESS_FINE_LOCATION is required to use GPS in global positioning mode");
    }

    public static ErrorImpl locationDisabledError() {
        return buildError(8002, "Location must be enabled to scan Bluetooth and Wi-FI");
    }

    public static ErrorImpl buildingNotCalibratedError() {
        return buildError(8003, "The building is not calibrated");
    }

    /**
     * The underlying network error is attached under "EXTRA_NETWORK_ERROR".
     */
    public static ErrorImpl buildingDownloadError(Error networkError) {
        ErrorImpl.Builder errorBuilder = new ErrorImpl.Builder();
        errorBuilder.domain = Error.Domain.LOCATION;
        errorBuilder.code = 8004;
        errorBuilder.description = "Error downloading building model";
        return errorBuilder.putParcelableExtra("EXTRA_NETWORK_ERROR", networkError).build();
    }

    public static ErrorImpl buildingModelError() {
        return buildError(8005, "Error processing building model");
    }

    public static ErrorImpl buildingNotFoundError() {
        return buildError(8006, "The building is not found");
    }

    /**
     * Declared as Error rather than ErrorImpl, unlike the other factories.
     */
    public static Error noBuildingsError() {
        return buildError(8007,"The user doesn't have buildings");
    }

}
