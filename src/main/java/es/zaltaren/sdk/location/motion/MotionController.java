/*
 * Switches the positioning stack between full sensing and a low-power still mode as MotionListener
 * callbacks arrive. onStill stops the location provider's updates, stops Wi-Fi and beacon
 * scanning, unregisters the magnetometer, gyroscope and light sensor, marks the SensorsController
 * SAVING and starts LocationSender replaying the provider's last location; onMovement undoes each
 * step. The state field turns a repeated callback of the same kind into a no-op, and each real
 * transition logs a status message to the RecordingSession.
 */
package es.zaltaren.sdk.location.motion;

import es.zaltaren.sdk.internal.logging.RecordingSession;
import es.zaltaren.sdk.location.fusion.SensorsController;
import es.zaltaren.sdk.location.sources.SensorSet;
import es.zaltaren.sdk.location.message.ZaltarenMessageBuilder;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.v1.provider.ZaltarenLocationProvider;

/**
 * Will decide when to start and stop location requests, given input coming from StillStateAdapter
 */
public class MotionController implements MotionListener {

    private final static String TAG = MotionController.class.getSimpleName();

    private Building building;

    private SensorsController locationSource;
    private ZaltarenLocationProvider wifiSource;

    private ZaltarenMessageBuilder analyzer;
    private LocationSender sender;
    private RecordingSession reporter;

    /**
     * Starts as MOVEMENT, so the first onMovement does nothing and the first onStill acts.
     */
    private MotionState state;

    public MotionController(SensorsController locationSource,
                            ZaltarenLocationProvider wifiSource,
                            LocationSender sender,
                            RecordingSession reporter,
                            ZaltarenMessageBuilder analyzer,
                            Building building) {

        this.locationSource  = locationSource;
        this.wifiSource      = wifiSource;
        this.sender          = sender;
        this.reporter        = reporter;
        this.analyzer        = analyzer;
        this.building        = building;
        state = MotionState.MOVEMENT;

    }

    @Override
    public final void onStill() {

        if (state.equals(MotionState.STILL)) {
            return;
        }

        // With no location to replay, state stays MOVEMENT, so a later onStill tries again.
        if (wifiSource.location == null) {
            return;
        }

        state = MotionState.STILL;

        wifiSource.stopUpdates(true);

        SensorsController sensors = locationSource;
        // Sensors are released only when STARTED; setting SAVING records that this class released
        // them, which onMovement checks before restoring.
        if (sensors.state.equals(SensorsController.State.STARTED)) {
            sensors.wifi.stop();
            sensors.beacons.stop();
            SensorSet reader = sensors.sensors;
            // Null sensors are skipped here and again when onMovement re-registers.
            if (reader.magnetometer != null) {
                reader.sensorManager.unregisterListener(reader.listener, reader.magnetometer);
            }
            if (reader.gyroscope != null) {
                reader.sensorManager.unregisterListener(reader.listener, reader.gyroscope);
            }
            if (reader.lightSensor != null) {
                reader.sensorManager.unregisterListener(reader.listener, reader.lightSensor);
            }
            sensors.state = SensorsController.State.SAVING;
        }

        // The sender keeps reporting the provider's last location while sensing is off.
        sender.start(wifiSource.location);
        // true marks the still status; onMovement logs false.
        reporter.log(ZaltarenMessageBuilder.buildStatusMessage(this.building, true));
    }

    @Override
    public final void onMovement() {

        if (state.equals(MotionState.MOVEMENT)) {
            return;
        }

        state = MotionState.MOVEMENT;

        // The replayed location stops before live sensing resumes.
        sender.stop();

        SensorsController sensors = locationSource;
        // Only a controller in SAVING is restarted, so one already STARTED is not registered
        // twice.
        if (sensors.state.equals(SensorsController.State.SAVING)) {
            sensors.wifi.start();
            sensors.beacons.start();
            SensorSet reader = sensors.sensors;
            // sampling periods in microseconds; 3 is SensorManager.SENSOR_DELAY_NORMAL
            if (reader.magnetometer != null) {
                // 100000 µs is 10 samples per second; the gyroscope's 5000 µs is 200 per second.
                reader.sensorManager.registerListener(reader.listener, reader.magnetometer, 100000);
            }
            if (reader.gyroscope != null) {
                reader.sensorManager.registerListener(reader.listener, reader.gyroscope, 5000);
            }
            if (reader.lightSensor != null) {
                reader.sensorManager.registerListener(reader.listener, reader.lightSensor, 3);
            }
            sensors.state = SensorsController.State.STARTED;
        }

        // Resumes provider updates with the provider's own stored request.
        wifiSource.requestLocationUpdates(wifiSource.request, true);
        reporter.log(ZaltarenMessageBuilder.buildStatusMessage(this.building, false));
    }

    /**
     * Only the sender stops; state and sensors are left as they are, so a controller in STILL
     * still restores sensing on the next onMovement.
     */
    @Override
    public final void onStop() {
        sender.stop();
    }

    private enum MotionState {
        STILL,
        MOVEMENT
    }
}
