package es.zaltaren.sdk.calibration;

/**
 * Interface for receiving information about pedometer and positioning calibration
 */

public interface CalibrationListener {

    /**
     * Called when a new invalid number of steps is detected.
     * @param steps the detected number of steps.
     */
    void onPedometerSpeedUpdate(float steps);

    /**
     * Called when a valid number of steps is detected.
     * @param meters the number of recorded meters.
     */
    void onDistanceCalibratedUpdate(float meters);

    /**
     * Called when a valid position is detected and number of meters is recorded by phone movements.
     * @param speed the speed of user movement.
     */
    void onSpeedUpdate(float speed);

    /**
     * When WiFi scans are being recorded.
     * @param wifiScans number of recorded wifi scans whilst user has been walking a certain distance.
     */
    void onWifiScanned(int wifiScans);

    /**
     * When BLE scans are being recorded.
     * @param bleScans number of recorded BLE scans whilst user has been walking a certain distance.
     */
    void onBleScanned(int bleScans);

    /**
     * When an error happens during calibration.
     * @param errorCode the detected error type whilst calibrating.
     */
    void onError(ErrorCode errorCode);
}
