/*
 * Turns sensor samples from SensorStateHub into comma-separated lines for a BufferedLogWriter.
 * Acceleration and gyro samples go through writeSample, while magnetic and motion samples build
 * their own lines here and call append directly. Beacon and Wi-Fi samples are ignored. A line is
 * written only when both this recorder's enabled flag and the writer's own enabled flag, which
 * startSession sets, are true.
 */
package es.zaltaren.sdk.internal.logging;

import es.zaltaren.sdk.location.fusion.SensorStateHub;
import es.zaltaren.sdk.location.fusion.config.Settings2;
import es.zaltaren.sdk.location.fusion.sample.Acceleration;
import es.zaltaren.sdk.location.fusion.sample.BeaconSample;
import es.zaltaren.sdk.location.fusion.sample.ImuSample;
import es.zaltaren.sdk.location.fusion.sample.MagneticSample;
import es.zaltaren.sdk.location.fusion.sample.MotionSample;
import es.zaltaren.sdk.location.fusion.sample.WifiSample;

/**
 * Receive callbacks from the {@link SensorStateHub} and pass the events to a
 * {@link BufferedLogWriter} instance.
 */
public class SensorRecorder implements SensorStateHub.Listener {

    private static final String tag = SensorRecorder.class.getSimpleName();
    public final SensorStateHub sensorSource;
    private final Settings2 settings;
    public final boolean enabled;
    public BufferedLogWriter logWriter;

    private SensorRecorder(SensorStateHub sensorSource, Settings2 settings,
                           BufferedLogWriter logWriter) {
        this.enabled = false;
        this.sensorSource = sensorSource;
        this.settings = settings;
        this.logWriter = logWriter;
    }

    /**
     * Takes the hub and settings singletons and a fresh writer; it neither registers with the hub
     * nor starts the writer's session.
     */
    public static SensorRecorder create() {
        return new SensorRecorder(SensorStateHub.getInstance(),
                Settings2.getInstance(), new BufferedLogWriter());
    }

    @Override
    public final void onAcceleration(Acceleration sample) {
        if (!enabled) {
            return;
        }
        // Writes a line of the form timestamp,ACC,accuracy,values..., and only while the writer
        // is enabled.
        logWriter.writeSample("ACC", sample.accuracy, sample.getValues(), sample.getTimestamp());
    }

    @Override
    public final void onImu(ImuSample sample) {
        if (!enabled) {
            return;
        }
        // Produces lines of the form timestamp,GYRO,magnitude,values...
        logWriter.writeSample("GYRO", sample.magnitude, sample.values, sample.timestamp);
    }

    @Override
    public final void onMagnetic(MagneticSample sample) {
        if (!enabled) {
            return;
        }
        BufferedLogWriter writer = logWriter;
        float magnitude = sample.magnitude;
        float[] values = sample.getValues();
        int accuracy = sample.accuracy;
        long timestamp = sample.getTimestamp();
        // append skips the writer's enabled check, so the check is repeated here. MAG lines add
        // accuracy after magnitude: for example, timestamp 5, magnitude 1.5, accuracy 3 and values
        // {0.1, 0.2} give "5,MAG,1.5,3,0.1,0.2".
        if (writer.enabled) {
            String str =
                    Long.toString(timestamp).concat(",").concat("MAG").concat(",").concat(
                            Float.toString(magnitude)).concat(",").concat(Integer.toString(accuracy));
            for (final float value : values) {
                str = str.concat(",").concat(Float.toString(value));
            }
            writer.append(str.concat("\n"));
        }
    }

    @Override
    public final void onMotion(MotionSample sample) {
        if (!enabled) {
            return;
        }

        String motionModeStr;
        // Any mode other than BY_CAR is recorded as BY_FOOT.
        switch (Settings2.getMotionMode()) {
            case BY_CAR:
                motionModeStr = "BY_CAR";
                break;
            default:
                motionModeStr = "BY_FOOT";
                break;
        }

        BufferedLogWriter writer = logWriter;
        // The column order after the mode is fixed: accelX, accelY, accelZ,
        // gyroX, gyroY, gyroZ.
        float[] values = new float[]{sample.accelX, sample.accelY, sample.accelZ,
                sample.gyroX, sample.gyroY, sample.gyroZ};
        long timestamp = sample.timestamp;
        if (writer.enabled) {
            // Lines read timestamp,PEDOMETER,mode followed by the six values, with no accuracy or
            // magnitude column.
            String str =
                    Long.toString(timestamp).concat(",").concat("PEDOMETER").concat(",").concat(
                            motionModeStr);
            for (final float value : values) {
                str = str.concat(",").concat(Float.toString(value));
            }
            writer.append(str.concat("\n"));
        }
    }

    @Override
    public final void onBeacons(BeaconSample sample) {
        // ignored
    }

    @Override
    public final void onWifi(WifiSample sample) {
        // ignored
    }

    /**
     * Unregisters from the hub, then flush writes whatever is buffered and disables the writer;
     * without a prior startSession, the buffer is cleared without being written.
     */
    public final synchronized void stop() {
        if (!enabled) {
            return;
        }
        sensorSource.removeListener(this);
        logWriter.flush();
    }
}
