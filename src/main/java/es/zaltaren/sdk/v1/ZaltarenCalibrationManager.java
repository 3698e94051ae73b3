package es.zaltaren.sdk.v1;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Build;

import es.zaltaren.sdk.calibration.CalibrationListener;
import es.zaltaren.sdk.calibration.ErrorCode;
import es.zaltaren.sdk.internal.InternalComponents;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.location.BeaconFilter;
import es.zaltaren.sdk.v1.util.Slugifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.altbeacon.beacon.Beacon;

/**
 * Records calibrations of a building and manages the calibrations saved on the phone.
 */
public class ZaltarenCalibrationManager implements CalibrationRecorder.Stoppable {

    /**
     * Manage the recording, validation and storage filesystem of calibration files.
     */
    protected CalibrationRecorder calibration = null;

    private String deviceModel = "notprovided";

    private float buildingWidth = 0;
    private float buildingHeight = 0;
    private String buildingIdentifier = "-1";

    // Factories
    public ZaltarenCalibrationManager(Building building) {
        // The device slug is fixed at construction and passed to every recorder this manager
        // starts.
        deviceModel = Slugifier.slugify(Build.MODEL);

        // Dimensions are narrowed to float for the recorder.
        buildingWidth = (float)building.getDimensions().getWidth();
        buildingHeight = (float)building.getDimensions().getHeight();

        buildingIdentifier = building.getIdentifier();
    }

    /**
     * Returns a new manager on every call, so no state is shared between calls.
     */
    public static ZaltarenCalibrationManager getInstance(Building building) {
        return new ZaltarenCalibrationManager(building);
    }

    /**
     * Adds a new point of information to the calibration. Only works if the calibration process has been initated with
     * {@link #startNewCalibrationAt(Context, ZaltarenFloorPoint, boolean, boolean, boolean, boolean, CalibrationListener, List)}
     * or {@link #startNewCalibrationAt(Context, ZaltarenFloorPoint, boolean, boolean, boolean, boolean, CalibrationListener)}.
     *
     * @param point Point to add to the calibration.
     * @return Flag that is true if the point was successfully added to the calibration record.
     */
    public boolean addPoint(ZaltarenFloorPoint point) {
        // False when no calibration has been started.
        return calibration != null && calibration.recordPosition(point);
    }

    /**
     * Cancels an ongoing calibration and discards it.
     */
    public void cancel() {
        // The listener is cleared so the discarded recorder no longer holds the caller's listener.
        if (calibration != null) {
            calibration.stopRecording();
            calibration.listener = null;
        }
        // stop() also stops the service when there is no calibration. The reference is dropped
        // only after stop() has used it.
        stop();
        calibration = null;
    }

    /**
     * Deletes a previously selected list of calibrations from the disk.
     * @param calibrations List of files to delete.
     */
    public void deleteCalibrations(List<ZaltarenCalibration> calibrations) {
        CalibrationRecorder.deleteCalibrationFiles(calibrations);
    }

    /**
     * Retrieves if the calibration has any issues that may render it not fit to be saved or uploaded.
     * @return null if no issue was found.
     */
    public ErrorCode errorCode() {
        if (calibration != null) {
            // TIMEOUT is returned only when both scanners timed out. The checks run in order, so
            // TIMEOUT takes precedence over EMPTY_SCAN, and EMPTY_SCAN over NOT_ENOUGH_SCANS.
            if (calibration.beaconScanner.isTimedOut() && calibration.wifiScanner.isTimedOut()) {
                return ErrorCode.TIMEOUT;
            }

            if (CalibrationRecorder.hasNoSignals(calibration.segments)) return ErrorCode.EMPTY_SCAN;
            // We need at least 2 segments to proceed
            if (calibration.segments.size() < 2) return ErrorCode.NOT_ENOUGH_SCANS;
        }

        // Also null when no calibration was ever started.
        return null;
    }

    /**
     * Returns the currently recording calibration.
     *
     * @return A reference to the current recording calibration, or null if no recording is ongoing.
     */
    public CalibrationRecorder getCalibration() {
        return calibration;
    }

    /**
     * Name of the file of the current calibration.
     *
     * @return Name of the current calibration, or "unknown" if there is none.
     */
    @Deprecated
    public String getCalibrationName() {
        if (calibration != null) {
            // The file name comes from the recorder's inner ZaltarenCalibration.
            return calibration.calibration.getFilename();
        }
        return "unknown";
    }

    /**
     * The current calibration.
     *
     * @return Current calibration, or null if there is none.
     */
    public ZaltarenCalibration getCurrentCalibration() {
        if (calibration != null) return calibration.calibration;
        return null;
    }

    /**
     * Retrieves the number of calibrations saved in the file system of the phone.
     *
     * @param context This method requires the context for accessing the storage elements of the phone.
     * @return Number of stored calibrations.
     */
    @Deprecated
    public int getNumberOfSavedCalibrations(Context context) {
        return CalibrationRecorder.loadCalibrations(context).size();
    }

    /**
     * Returns the available calibrations in the file system of the phone.
     *
     * @param context This method requires the context for accessing the storage elements of the phone.
     * @return A list of stored calibrations.
     */
    public List<ZaltarenCalibration> getSavedCalibrations(Context context) {
        return CalibrationRecorder.loadCalibrations(context);
    }

    /**
     * @return Flag that is true if the calibration is currently running.
     */
    public boolean isCalibrating() {
        return calibration != null && calibration.recording;
    }

    /**
     * Check for the validity of a calibration to be stored on disk.
     *
     * @return True if the calibration may be saved or uploaded.
     */
    public boolean isValidCalibration() {
        return calibration != null && calibration.hasEnoughData();
    }

    /**
     * Removes the last recorded point of the calibration.
     */
    public void removeLastPoint() {
        if (calibration != null) {

            // Removing a segment always stops recording, and it is not restarted here.
            if (calibration.segments.size() > 0) {

                // Stop recording
                calibration.stopRecording();

                // Remove last segment
                calibration.segments.remove(calibration.segments.size()-1);
            }

            // Remove last entry with 'gt' from records
            if (calibration.recordBuilder.getEventCount() > 0) {
                if (calibration.recording) {
                    // Stop recording
                    calibration.stopRecording();
                }

                // Remove the last gt element.
                for (int i=calibration.recordBuilder.getEventCount()-1; i>=0; i--) {
                    // Scans from the newest record back and removes only the latest GT record.
                    // Records of other categories stay.
                    if (calibration.recordBuilder.getEvent(i).hasPosition()) {
                        // Stops after one removal, so earlier points keep their GT records.
                        calibration.recordBuilder.removeEvent(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Retrieves the calibration report, which includes general stats such as the number of recorded points at a given
     * instant, the approximate recorded distance and several numbers about near emitters.
     *
     * @return A calibration report, or null if the calibration is not valid.
     */
    public CalibrationReport report() {
        // Null until the recorder has enough data. points is the segment count, for example 5
        // segments -> getPoints() == 5.
        return (calibration == null || !calibration.hasEnoughData()) ? null
                : new CalibrationReport(
                        calibration.totalDistance, 
                        calibration.segments.size(),
                        calibration.countWifiResults(),
                        calibration.countBleResults() );
    }

    /**
     * Starts a calibration.
     *
     * @param context Needed to launch the recording service.
     * @param startingPoint Point where the calibration is being started.
     * @param beaconListener Whether beacons are recorded.
     * @param wifiListener Whether WiFi signals are recorded.
     * @param inertialListener Whether inertial sensors are recorded.
     * @param magneticListener Whether the magnetic sensor is recorded.
     */
    public void startNewCalibrationAt(Context context, ZaltarenFloorPoint startingPoint,
                                      boolean beaconListener, boolean wifiListener,
                                      boolean inertialListener, boolean magneticListener) {
        // Same as the next overload with no calibration listener.
        startNewCalibrationAt(context, startingPoint, beaconListener, wifiListener,
                inertialListener, magneticListener, null);
    }

    /**
     * Starts a calibration.
     *
     * @param context Needed to launch the recording service.
     * @param startingPoint Point where the calibration is being started.
     * @param beaconListener Whether beacons are recorded.
     * @param wifiListener Whether WiFi signals are recorded.
     * @param inertialListener Whether inertial sensors are recorded.
     * @param magneticListener Whether the magnetic sensor is recorded.
     * @param calibrationListener Listener notified of the calibration events.
     */
    public void startNewCalibrationAt(Context context, ZaltarenFloorPoint startingPoint,
                                      boolean beaconListener, boolean wifiListener,
                                      boolean inertialListener, boolean magneticListener,
                                      CalibrationListener calibrationListener) {
        // An empty filter list is passed when no beacon filters are given.
        startNewCalibrationAt(context, startingPoint, beaconListener, wifiListener,
                inertialListener, magneticListener, calibrationListener,
                Collections.<BeaconFilter>emptyList());
    }

    /**
     * Starts a calibration.
     *
     * @param context Needed to launch the recording service.
     * @param startingPoint Point where the calibration is being started.
     * @param beaconListener Whether beacons are recorded.
     * @param wifiListener Whether WiFi signals are recorded.
     * @param inertialListener Whether inertial sensors are recorded.
     * @param magneticListener Whether the magnetic sensor is recorded.
     * @param calibrationListener Listener notified of the calibration events.
     * @param beaconFilters Filters for the beacons to calibrate.
     */
    public void startNewCalibrationAt(Context context, ZaltarenFloorPoint startingPoint,
                                      boolean beaconListener, boolean wifiListener,
                                      boolean inertialListener, boolean magneticListener,
                                      CalibrationListener calibrationListener,
                                      List<BeaconFilter> beaconFilters) {

        // Trackers with a timeout of 60 seconds
        long beaconTimeout = 60000;
        long wifiTimeout = 60000;
        TimeoutTracker<Beacon> beaconUsageTracker =
                new TimeoutTracker<Beacon>(new ArrayList<Long>(), beaconTimeout);
        TimeoutTracker<ScanResult> wifiUsageTracker =
                new TimeoutTracker<ScanResult>(new ArrayList<Long>(), wifiTimeout);

        // Start the calibration service
        CalibrationService.start(context, beaconListener, wifiListener);


        // init the recorder
        calibration = new CalibrationRecorder(
                deviceModel,
                buildingIdentifier,
                startingPoint.getFloor(),
                buildingWidth,
                buildingHeight,
                beaconFilters,
                inertialListener, magneticListener,
                beaconUsageTracker, wifiUsageTracker, this);
        // Any previous recorder in calibration is replaced. State is set before the first point is
        // added, so addPoint runs on a fresh recording with zero distance and no last coordinate.
        calibration.recording = true;
        calibration.listener = calibrationListener;
        calibration.lastSpeedTime = 0;
        calibration.lastCoordinate = null;
        calibration.totalDistance = 0;
        calibration.stepDistance = 0;
        calibration.beaconScanner.reset();
        calibration.wifiScanner.reset();

        // Add first point
        calibration.recordPosition(startingPoint);
    }

    /**
     * Stops the recording of the current calibration and stops the calibration service.
     */
    @Override
    public void stop() {
        // The service is stopped even when there is no calibration. The recorder is kept, so it
        // can still be saved, reported or inspected afterwards.
        if (calibration != null) {
            calibration.stopRecording();
        }

        // Uses the application context because this method receives none.
        CalibrationService.stop(InternalComponents.getAppContext());
    }

    /**
     * Stops the recording of the current calibration, saves it in the storage of the phone and stops the
     * calibration service.
     *
     * @return If the current calibration has been stored successfully.
     */
    public boolean stopAndSaveToDisk() {
        // Stays false when no calibration exists. The service is stopped either way, after the
        // save attempt.
        boolean success = false;
        if (calibration != null) {
            Context context = InternalComponents.getAppContext();
            calibration.stopRecording();
            success = calibration.saveCalibration(context);
        }

        stop();

        return success;
    }

    /**
     * Uploads all the saved calibrations to the server.
     *
     * @param context usually the activity from where the method is called.
     * @param calibrationCallback callback notified of the result of the upload.
     */
    public void uploadSavedCalibrations(Context context, final UploadCalibrationCallback calibrationCallback) {
        CalibrationRecorder.uploadAllCalibrations(context, calibrationCallback);
    }

    /**
     * Uploads the selected calibrations to the server.
     *
     * @param context usually the activity from where the method is called.
     * @param calibrations the calibrations to be uploaded.
     * @param calibrationCallback callback notified of the result of the upload.
     */
    public void uploadSelectedCalibrations(Context context, List<ZaltarenCalibration> calibrations, UploadCalibrationCallback calibrationCallback) {
        CalibrationRecorder.uploadCalibrations(context, calibrations, calibrationCallback);
    }

    /**
     * Callback for uploading the calibrations to the server.
     */
    public interface UploadCalibrationCallback {

        /**
         * Called when the upload has been successful.
         *
         * @param uploadedCalibrations List of uploaded calibrations.
         */
        void onUploadSuccess(final List<ZaltarenCalibration> uploadedCalibrations);

        /**
         * Called when an error occurs while uploading a calibration file to the server.
         *
         * @param error the error.
         */
        void onUploadError(final NetworkMessage error);
    }
}
