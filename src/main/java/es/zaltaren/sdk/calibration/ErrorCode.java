package es.zaltaren.sdk.calibration;

/**
 * This enum encapsulates all the error codes produced by the Calibration Module.
 */
public enum ErrorCode {

    /**
     * The error code that is thrown when the calibration times out.
     * This error indicates that the calibration process has taken too long to complete.
     */
    TIMEOUT,

    /**
     * The error code that is thrown when the current scan is empty.
     */
    EMPTY_SCAN,

    /**
     * The error code that is thrown when there are not enough scans to create a valid calibration.
     */
    NOT_ENOUGH_SCANS

}
