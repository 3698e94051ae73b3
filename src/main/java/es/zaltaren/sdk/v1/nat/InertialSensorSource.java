/*
 * Feeds inertial samples from the shared sensor hub into the native pedometer and exposes the
 * pedometer's computed data as motion samples. The constructor creates a native pedometer in foot
 * mode and sets its mode from the configured motion mode. It then registers with the hub, and
 * stop() unregisters. Accelerometer, gyroscope and magnetometer callbacks forward their values to
 * native code. Beacon, motion and Wi-Fi samples are ignored.
 */
package es.zaltaren.sdk.v1.nat;

import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.fusion.SensorStateHub;
import es.zaltaren.sdk.location.fusion.config.Settings2;
import es.zaltaren.sdk.location.fusion.sample.Acceleration;
import es.zaltaren.sdk.location.fusion.sample.BeaconSample;
import es.zaltaren.sdk.location.fusion.sample.ImuSample;
import es.zaltaren.sdk.location.fusion.sample.MagneticSample;
import es.zaltaren.sdk.location.fusion.sample.MotionSample;
import es.zaltaren.sdk.location.fusion.sample.WifiSample;

public class InertialSensorSource implements SensorStateHub.Listener, PedometerSource {

    private static final String TAG = InertialSensorSource.class.getSimpleName();
    private NativePedometer pedometer;
    private MotionType motionType;

    public InertialSensorSource(boolean useArt) {
        pedometer = NativePedometer.getInstance();
        pedometer.newPedometer(useArt, NativePedometer.footMotionCode);
        Settings2.getInstance();
        final LocationRequest.MotionMode mode = Settings2.getMotionMode();
        MotionType type;
        // Only BY_CAR in the settings maps to car motion; every other motion mode becomes BY_FOOT.
        // For example, a mode of BY_CAR leads to setMotionMode with the car code '1'.
        switch (mode) {
            case BY_CAR:
                type = MotionType.BY_CAR;
                break;
            default:
                type = MotionType.BY_FOOT;
        }
        this.motionType = type;
        this.motionType = type;

        switch (motionType) {
            case BY_CAR:
                pedometer.setMotionMode(NativePedometer.carMotionCode);
                break;
            case BY_FOOT:
                pedometer.setMotionMode(NativePedometer.footMotionCode);
                break;
        }
        // Registration comes after the native pedometer is created and its mode is set. No hub
        // sample can reach it before then.
        SensorStateHub.getInstance().addListener(this);
    }

    @Override
    public final void stop() {
        // Only detaches from the hub. No native pedometer call is made here.
        SensorStateHub.getInstance().removeListener(this);
    }

    @Override
    public final void onAcceleration(Acceleration sample) {
        float[] values = sample.getValues();
        float ts = sample.accuracy;
        pedometer.sendAcc(values, ts);
    }

    @Override
    public final void onBeacons(BeaconSample sample) {
        //do nothing
    }

    @Override
    public final void onImu(ImuSample sample) {
        float[] values = sample.values;
        float accuracy = sample.magnitude;
        pedometer.sendGyro(values, accuracy);
    }

    @Override
    public final void onMagnetic(MagneticSample sample) {
        float[] values = sample.getValues();
        float accuracy = sample.magnitude;
        int magnitude = sample.accuracy;
        pedometer.sendMagneticField(values, magnitude, accuracy);
    }

    @Override
    public final void onMotion(MotionSample sample) {
        //do nothing
    }

    @Override
    public final void onWifi(WifiSample sample) {
        // not handled
    }

    @Override
    public final MotionSample readSample() {
        // Each read pulls the latest native data and stamps it with the current wall-clock time,
        // not with a sensor time.
        final float[] data = pedometer.getData();
        return new MotionSample(System.currentTimeMillis(), data);
    }

}
