package es.zaltaren.sdk.location.sources;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import es.zaltaren.sdk.location.LocationStatus;
import es.zaltaren.sdk.location.fusion.SensorStateHub;
import es.zaltaren.sdk.location.fusion.config.Settings2;
import es.zaltaren.sdk.location.fusion.sample.Acceleration;
import es.zaltaren.sdk.location.fusion.sample.ImuSample;
import es.zaltaren.sdk.location.fusion.sample.MagneticSample;
import es.zaltaren.sdk.location.fusion.sample.MotionSample;
import es.zaltaren.sdk.utils.support.status.ErrorReporter;
import es.zaltaren.sdk.v1.nat.InertialSensorSource;
import es.zaltaren.sdk.v1.nat.PedometerSource;

/**
 * Inertial and compass listener.
 *
 * Forwards inertial, magnetic and light sensor events as samples.
 *
 */
public final class MotionSensorListener implements SensorEventListener {

    /** Native inertial filter that provides motion samples. */
    public PedometerSource nativeFilter;

    /** Internal class name for Logcat. */
    private final String TAG = getClass().getSimpleName();

    /** Last timestamp update for the gyro event. */
    private long lastGyroTimestamp = 0;

    /** Last timestamp update for the accelerometer event. */
    private long lastAccelTimestamp = 0;

    /** Last timestamp update for the magnet event. */
    private long lastMagnetTimestamp = 0;

    /** Last available lightLevel, initialized at something != 0. */
    private float lightLevel = 2.f;

    /** True while the last motion sample was flagged as moving. */
    private boolean orientationActive = false;

    /** To control update time of the inertial sensor filter, in seconds. */
    private float elapsedSinceUpdate = 0.0f;

    /**
     * Listener constructor.
     * @param gyroAvailable true if this device supports a gyroscope.
     */
    public MotionSensorListener(final boolean gyroAvailable) {
        nativeFilter = new InertialSensorSource(gyroAvailable);
    }

    @Override
    public final void onSensorChanged(final SensorEvent sensorEvent) {
        SensorStateHub instance = SensorStateHub.getInstance();
        // Check the type of the sensor and process the event properly.
        switch (sensorEvent.sensor.getType()) {
            // Gyroscope events, calibrated or not.
            case Sensor.TYPE_GYROSCOPE_UNCALIBRATED:
            case Sensor.TYPE_GYROSCOPE:
                // The first event of each type only stores its timestamp, because dt needs a
                // previous event. Timestamps are in nanoseconds and ×1e-9 gives seconds; events
                // 20,000,000 ns apart give dt = 0.02 s.
                if (lastGyroTimestamp != 0) {
                    float dt = (sensorEvent.timestamp - lastGyroTimestamp) * 0.000000001f;
                    // Update the filter with the gyroscope events.
                    instance.setImu(new ImuSample(
                            System.currentTimeMillis(),
                            sensorEvent.values,
                            dt,
                            sensorEvent.sensor.getType()));
                }
                // Calibrated and uncalibrated gyro events share this timestamp, so if both are
                // registered, dt spans events of either type.
                lastGyroTimestamp = sensorEvent.timestamp;
                break;
            case Sensor.TYPE_ACCELEROMETER:
                if (lastAccelTimestamp != 0) {
                    float dt = (sensorEvent.timestamp - lastAccelTimestamp) * 0.000000001f;
                    instance.setAcceleration(new Acceleration(
                            System.currentTimeMillis(),
                            sensorEvent.values,
                            dt
                    ));
                    // dt adds up across accelerometer events. A motion sample is read once 0.5 s
                    // has gathered, e.g. after 25 events at 0.02 s. Any time above 0.5 is dropped
                    // when the counter is reset.
                    elapsedSinceUpdate += dt;
                    if (elapsedSinceUpdate >= 0.5) {
                        elapsedSinceUpdate = 0.0f;
                        MotionSample readSample = nativeFilter.readSample();
                        // Moving requires motion enabled in settings, gyroZ truncating to exactly
                        // 1, and a positive light level. lightLevel starts at 2 so this check can
                        // pass before any light event arrives.
                        if (Settings2.getInstance().isMotionEnabled()
                                && (int) readSample.gyroZ == 1
                                && lightLevel > 0.0f) {
                            readSample.moving = true;
                            if (!orientationActive) {
                                orientationActive = true;
                            }
                        } else {
                            readSample.moving = false;
                            if (orientationActive) {
                                orientationActive = false;
                            }
                        }
                        instance.setMotion(readSample);
                    }
                }
                lastAccelTimestamp = sensorEvent.timestamp;

                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                if (lastMagnetTimestamp != 0) {
                    float dt = (sensorEvent.timestamp - lastMagnetTimestamp) * 0.000000001f;
                    // Update the filter with the magnetic events.
                    instance.setMagnetic(new MagneticSample(
                            System.currentTimeMillis(),
                            sensorEvent.values,
                            dt,
                            sensorEvent.accuracy));
                }
                lastMagnetTimestamp = sensorEvent.timestamp;
                break;
            case Sensor.TYPE_LIGHT:
                // Only the first value of a light event is used.
                lightLevel = sensorEvent.values[0];
                break;
            default:
                break;
        }
    }

    @Override
    public final void onAccuracyChanged(final Sensor sensor, final int i) {
        switch (sensor.getType()) {
            // Only magnetometer accuracy is reported. LOW and UNRELIABLE ask for compass
            // calibration and every other level clears the request. Other sensor types have no
            // effect.
            case Sensor.TYPE_MAGNETIC_FIELD:
                switch (i) {
                    case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                    case SensorManager.SENSOR_STATUS_UNRELIABLE:
                        ErrorReporter.report(LocationStatus.COMPASS_CALIBRATION_NEEDED);
                        break;
                    default:
                        ErrorReporter.report(LocationStatus.COMPASS_CALIBRATION_NOT_NEEDED);
                        break;
                }
        }
    }
}
