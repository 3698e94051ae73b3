package es.zaltaren.sdk.location;

/**
 * The state of positioning, reported to {@link LocationListener#onStatusChanged}.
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
