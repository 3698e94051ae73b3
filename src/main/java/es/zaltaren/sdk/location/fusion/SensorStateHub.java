/*
 * Holds the latest sample of each sensor kind (acceleration, magnetic, IMU, beacons, motion,
 * Wi-Fi) in one process-wide hub and passes each new sample on to registered listeners. A producer
 * calls a setter, which stores the sample and then calls the matching Listener method on every
 * listener, all under the hub's monitor. Consumers either register a Listener or poll the getters,
 * which take the same monitor. Listener registration goes through a separate synchronized list, so
 * adding or removing never waits for the hub's lock.
 */
package es.zaltaren.sdk.location.fusion;

import android.net.wifi.ScanResult;

import es.zaltaren.sdk.location.fusion.sample.Acceleration;
import es.zaltaren.sdk.location.fusion.sample.BeaconSample;
import es.zaltaren.sdk.location.fusion.sample.ImuSample;
import es.zaltaren.sdk.location.fusion.sample.MagneticSample;
import es.zaltaren.sdk.location.fusion.sample.MotionSample;
import es.zaltaren.sdk.location.fusion.sample.WifiSample;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.altbeacon.beacon.Beacon;

public class SensorStateHub {

    private static final String TAG = SensorStateHub.class.getSimpleName();

    /**
     * Each callback receives exactly the object that was passed to the matching setter, not a
     * copy.
     */
    public interface Listener {
        void onAcceleration(Acceleration latestAcceleration);

        void onMagnetic(MagneticSample m);

        void onImu(ImuSample m);

        void onBeacons(BeaconSample m);

        void onMotion(MotionSample m);

        void onWifi(WifiSample m);
    }


    /**
     * Created when the class loads, and getInstance returns this object every time.
     */
    private static final SensorStateHub INSTANCE = new SensorStateHub();

    /**
     * Placeholders with timestamp 0, zero-filled vectors and empty lists, so a getter called
     * before the first setter returns a sample rather than null.
     */
    private MotionSample motion = new MotionSample(0, new float[6]);
    private MagneticSample magnetic = new MagneticSample(new float[3]);
    private Acceleration acceleration = new Acceleration(new float[3]);
    private ImuSample imu = new ImuSample(new float[6]);
    private BeaconSample beacons = new BeaconSample(0, new ArrayList<Beacon>());
    private WifiSample wifi = new WifiSample(0, new ArrayList<ScanResult>());

    /**
     * The synchronized list makes add and remove atomic. The setters iterate a snapshot taken
     * atomically from the list, so a change to the list takes effect from the next sample.
     */
    final List<Listener> listeners;

    SensorStateHub() {
        this.listeners = Collections.synchronizedList(new ArrayList<Listener>());
    }

    public static SensorStateHub getInstance() {
        return INSTANCE;
    }

    public final void addListener(Listener l) {
        listeners.add(l);
    }

    /**
     * Listeners run while this hub's lock is held, so a slow listener delays every other setter
     * and getter.
     */
    public final synchronized void setAcceleration(Acceleration a) {
        this.acceleration = a;
        // The field is assigned before any listener runs, so if a listener throws, the new sample
        // is still stored and the listeners after it in the snapshot are skipped for this sample.
        for (Listener listener : listeners.toArray(new Listener[0])) {
            listener.onAcceleration(a);
        }
    }

    public final synchronized void setBeacons(BeaconSample b) {
        this.beacons = b;
        for (Listener listener : listeners.toArray(new Listener[0])) {
            listener.onBeacons(b);
        }
    }

    public final synchronized void setImu(ImuSample imu) {
        this.imu = imu;
        for (Listener listener : listeners.toArray(new Listener[0])) {
            listener.onImu(imu);
        }
    }


    public final synchronized void setMagnetic(MagneticSample m) {
        this.magnetic = m;
        for (Listener l : listeners.toArray(new Listener[0])) {
            l.onMagnetic(m);
        }
    }

    public final synchronized void setMotion(MotionSample m) {
        this.motion = m;
        for (Listener l : listeners.toArray(new Listener[0])) {
            l.onMotion(m);
        }
    }

    public final synchronized void setWifi(WifiSample m) {
        this.wifi = m;
        for (Listener l : listeners.toArray(new Listener[0])) {
            l.onWifi(m);
        }
    }

    /**
     * Reading under the same monitor as the setters ensures the caller sees the reference most
     * recently stored by another thread.
     */
    public final synchronized BeaconSample getBeacons() {
        return beacons;
    }

    public final void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public final synchronized MotionSample getMotion() {
        return motion;
    }

    public final synchronized WifiSample getWifi() {
        return wifi;
    }

}
