package es.zaltaren.sdk.location.sources;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;

/**
 * Set of different sensors available in the system.
 *
 */
public class SensorSet {

    private static final String TAG = SensorSet.class.getSimpleName();

    /** Gyroscope sensor. */
    public final Sensor gyroscope;

    /** Magnetometer sensor. */
    public final Sensor magnetometer;

    /** Accelerometer sensor. */
    public final Sensor accelerometer;

    /** Light sensor. */
    public final Sensor lightSensor;

    /**
     * Indicates if there's a gyroscope available in the system.
     */
    public boolean hasGyroscope = false;

    /**
     * Native services for the Android OS that give access to the physical sensors.
     */
    public final SensorManager sensorManager;
    /** Listener for inertial and magnetic sensors. */
    public MotionSensorListener listener;

    public static void reset() {
    }

    /**
     * Creates the sensor set.
     * @param context to access sensor manager.
     */
    public SensorSet(Context context) {
        // hasGyroscope comes from the declared system feature, not from the sensor lookup below,
        // so it can be true while gyroscope is null or the other way round.
        hasGyroscope = context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_SENSOR_GYROSCOPE);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        // getDefaultSensor returns null when the device has no sensor of that type, so any of
        // these fields may be null and callers must check before registering them.
        gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
    }


}
