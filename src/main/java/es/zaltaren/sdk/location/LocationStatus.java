package es.zaltaren.sdk.location;

/**
 * Status of a location request. Sent as a Serializable extra by the sensor error broadcasts.
 */
public enum LocationStatus {
    STARTING,
    CALCULATING,
    USER_NOT_IN_BUILDING,
    BLE_NOT_AVAILABLE,
    NO_CONNECTION,
    COMPASS_CALIBRATION_NEEDED,
    COMPASS_CALIBRATION_NOT_NEEDED
}
