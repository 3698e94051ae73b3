/*
 * Factory for the location-domain errors the SDK reports. Each method builds a new ErrorImpl with
 * Domain.LOCATION, a code from the implemented LocationManager.Code constants and a fixed
 * description.
 */
package es.zaltaren.sdk.location.engine;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.error.impl.ErrorImpl;
import es.zaltaren.sdk.location.LocationManager;

/**
 * Implementing the two interfaces brings their constants into scope unqualified; the class holds
 * no state.
 */
public final class LocationErrors implements LocationManager.Code, LocationManager.PropertyKey {

    /**
     * Shared builder path for errors that need only a code and a description.
     */
    private static ErrorImpl buildError(int code, String description) {
        ErrorImpl.Builder errorBuilder = new ErrorImpl.Builder();
        errorBuilder.domain = Error.Domain.LOCATION;
        errorBuilder.code = code;
        errorBuilder.description = description;
        return errorBuilder.build();
    }

    public static ErrorImpl alreadyRunningError() {
        return buildError(SERVICE_ALREADY_RUNNING, "The Positioning Service is already running, please stop it first");
    }

    public static ErrorImpl locationPermissionError() {
        return buildError(MISSING_LOCATION_PERMISSION, "ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION are required to scan Bluetooth and Wifi");
    }

    /**
     * Uses the same MISSING_LOCATION_PERMISSION code as locationPermissionError, so callers can
     * tell the GPS case apart only by the description.
     */
    public static ErrorImpl gpsPermissionError() {
        return buildError(MISSING_LOCATION_PERMISSION, "ACCESS_FINE_LOCATION is required to use GPS in global positioning mode");
    }

    public static ErrorImpl locationDisabledError() {
        return buildError(LOCATION_DISABLED, "Location must be enabled to scan Bluetooth and Wi-FI");
    }

    public static ErrorImpl buildingNotCalibratedError() {
        return buildError(BUILDING_NOT_CALIBRATED, "The building is not calibrated");
    }

    /**
     * Built directly rather than through buildError so that the underlying network error can be
     * attached under the "EXTRA_NETWORK_ERROR" extra.
     */
    public static ErrorImpl buildingDownloadError(Error networkError) {
        ErrorImpl.Builder errorBuilder = new ErrorImpl.Builder();
        errorBuilder.domain = Error.Domain.LOCATION;
        errorBuilder.code = BUILDING_MODEL_DOWNLOAD_ERROR;
        errorBuilder.description = "Error downloading building model";
        return errorBuilder.putParcelableExtra("EXTRA_NETWORK_ERROR", networkError).build();
    }

    public static ErrorImpl buildingModelError() {
        return buildError(BUILDING_MODEL_PROCESSING_ERROR, "Error processing building model");
    }

    public static ErrorImpl buildingNotFoundError() {
        return buildError(BUILDING_NOT_FOUND, "The building is not found");
    }

    /**
     * Declared to return the Error interface, unlike the other methods that return ErrorImpl,
     * though it builds the same kind of object.
     */
    public static Error noBuildingsError() {
        return buildError(USER_WITHOUT_BUILDINGS,"The user doesn't have buildings");
    }

}
