/*
 * Tests SensorsController's lifecycle and how its sources feed the SensorStateHub singleton. Start
 * registers the motion sensor listener, the Wi-Fi scan receiver and the AltBeacon binding, and
 * stop releases them. Wi-Fi scans and beacons reach the hub filtered and ordered strongest first,
 * and a beacons-only calibration leaves out the Wi-Fi receiver. Synthetic accelerometer and
 * gyroscope streams produce step distances, a heading and a moving flag. setUp provides four
 * shadow sensors, the gyroscope and BLE features, and Wi-Fi and beacon settings switched on with
 * no extra identifiers, and tearDown stops the controller after each test.
 */
package es.zaltaren.sdk.location.fusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import es.zaltaren.sdk.location.fusion.config.Settings2;
import es.zaltaren.sdk.location.fusion.sample.MotionSample;
import es.zaltaren.sdk.location.sources.SensorSet;
import es.zaltaren.sdk.v1.CalibrationService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class SensorsControllerTest {

    private Application app;
    private SensorManager sensorManager;
    private SensorsController controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // One shadow sensor of each type the controller is expected to listen to.
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE,
                Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_LIGHT}) {
            shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type));
        }
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setIsScanAlwaysAvailable(true);
        // Stops AltBeacon from checking the app manifest for its declarations, which the test
        // application does not carry.
        BeaconManager.setManifestCheckingDisabled(true);
        Settings2.setWifiEnabled(true);
        Settings2.setBeaconEnabled(true);
        // Settings2 state is static and would otherwise keep identifiers added by an earlier test.
        Settings2.getInstance().clearBeaconIdentifiers();
        controller = new SensorsController(app);
    }

    @After
    public void tearDown() {
        controller.stop();
    }

    @Test
    public void startRegistersEverySourceAndStopReleasesThem() {
        controller.start();
        SensorSet sensors = controller.sensors;
        assertEquals(SensorsController.State.STARTED, controller.state);
        ShadowSensorManager shadow = shadowOf(sensorManager);
        // The same listener object is registered for all four sensors.
        assertTrue(shadow.hasListener(sensors.listener, sensors.accelerometer));
        assertTrue(shadow.hasListener(sensors.listener, sensors.gyroscope));
        assertTrue(shadow.hasListener(sensors.listener, sensors.magnetometer));
        assertTrue(shadow.hasListener(sensors.listener, sensors.lightSensor));
        assertTrue(controller.beacons.beaconManager.isBound(controller.beacons));
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));

        controller.start();
        // A start while already STARTED must not register a second listener.
        assertEquals("a second start keeps the one listener", 1, shadow.getListeners().size());

        controller.stop();
        assertEquals(SensorsController.State.STOPPED, controller.state);
        // Stop both unregisters the listener and clears the field, and it empties the hub's
        // listener list.
        assertNull(sensors.listener);
        assertTrue(shadow.getListeners().isEmpty());
        assertTrue(SensorStateHub.getInstance().listeners.isEmpty());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));

        controller.start();
        assertEquals("it starts again after a stop", SensorsController.State.STARTED, controller.state);
    }

    private static ScanResult scan(String bssid, int level, long ageMillis) {
        ScanResult result = new ScanResult();
        result.BSSID = bssid;
        result.level = level;
        // ScanResult.timestamp is in microseconds since boot, so this places the scan ageMillis
        // milliseconds before the current elapsedRealtime.
        result.timestamp = (SystemClock.elapsedRealtime() - ageMillis) * 1000;
        return result;
    }

    @Test
    public void wifiScansReachTheHubFilteredByLevelAndAgeStrongestFirst() {
        // Moves the clock 10 s forward, so even the 5000 ms age below gives a timestamp after the
        // clock's start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Only 04 (-50, 0.5 s old) and 01 (-80, fresh) survive, in that order: the -30 and -100
        // scans are dropped by level and the 5 s old one by age.
        shadowOf(wifi).setScanResults(Arrays.asList(
                scan("00:00:00:00:00:01", -80, 0),
                scan("00:00:00:00:00:02", -30, 0),
                scan("00:00:00:00:00:03", -100, 0),
                scan("00:00:00:00:00:04", -50, 500),
                scan("00:00:00:00:00:05", -40, 5000)));

        controller.start();
        // Runs whatever start posted to the main looper; afterwards the hub holds the filtered
        // scans.
        shadowOf(Looper.getMainLooper()).idle();

        List<ScanResult> scans = SensorStateHub.getInstance().getWifi().getScans();
        assertEquals(2, scans.size());
        assertEquals("00:00:00:00:00:04", scans.get(0).BSSID);
        assertEquals("00:00:00:00:00:01", scans.get(1).BSSID);
    }

    private static Beacon beacon(String uuid, int rssi) {
        return new Beacon.Builder().setId1(uuid).setId2("1").setId3("2").setRssi(rssi).build();
    }

    @Test
    public void knownAndRequestedBeaconsReachTheHubStrongestFirst() {
        String requested = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
        // Added before start so the controller's beacon filtering can include this identifier.
        Settings2.getInstance().beaconIdentifiers.add(Identifier.parse(requested));
        controller.start();
        // Calls the controller's ranging notifier directly instead of scanning.
        RangeNotifier notifier = controller.beacons.beaconManager.getRangingNotifiers().iterator().next();

        // Two of the three reach the hub: the requested beacon at -60 first, then the one at -80;
        // the -50 beacon is dropped although it is strongest, so admission depends on the
        // identifier, not the signal.
        notifier.didRangeBeaconsInRegion(Arrays.asList(
                beacon("f7826da6-4fa2-4e98-8024-bc5b71e0893e", -80),
                beacon("11111111-2222-3333-4444-555555555555", -50),
                beacon(requested, -60)), null);
        shadowOf(Looper.getMainLooper()).idle();

        List<Beacon> beacons = new ArrayList<>(SensorStateHub.getInstance().getBeacons().getBeacons());
        assertEquals(2, beacons.size());
        assertEquals(requested, beacons.get(0).getId1().toString());
        assertEquals(-80, beacons.get(1).getRssi());
    }

    @Test
    public void aCalibrationWithBeaconsOnlyScansBeaconsOnly() {
        // A calibration started with these flags before the controller leads it to bind the beacon
        // scanner but register no Wi-Fi scan receiver.
        CalibrationService.start(app, true, false);
        controller.start();
        assertTrue(controller.beacons.beaconManager.isBound(controller.beacons));
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));
    }

    @Test
    public void accelerationAndGyroscopeGiveStepsHeadingAndTheMovingFlag() {
        controller.start();
        SensorSet sensors = controller.sensors;
        ShadowSensorManager shadow = shadowOf(sensorManager);
        // Sensor timestamps are in nanoseconds; t starts at 1 s and the 20,000,000 ns step gives
        // 50 Hz, so 450 samples cover 9 s.
        long t = 1_000_000_000L;
        // 50 Hz: 4 s walking straight, 1 s turning left by a quarter, 2 s walking, 2 s still
        for (int i = 0; i < 450; i++, t += 20_000_000L) {
            double seconds = i * 0.02;
            boolean walking = i < 200 || (i >= 250 && i < 350);
            // A 2 Hz bounce of amplitude 3 m/s² on top of gravity: 4 s gives 8 cycles and 2 s
            // gives 4, which are the step counts asserted below.
            float bounce = walking ? (float) (3 * Math.sin(2 * Math.PI * 2 * seconds)) : 0;
            // π/2 rad/s for 50 samples of 20 ms is π/2 rad, a quarter turn.
            float turn = i >= 200 && i < 250 ? (float) (Math.PI / 2) : 0;
            shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.accelerometer).setTimestamp(t)
                    .setValues(new float[]{0, 0, 9.81f + bounce}).build());
            shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.gyroscope).setTimestamp(t)
                    .setValues(new float[]{0, 0, turn}).build());
            // At i = 340 (6.8 s), inside the second walk, the sample must be moving and gyroZ must
            // be exactly 1, even though the raw gyroscope z is 0 at that point.
            if (i == 340) {
                MotionSample walkingSample = SensorStateHub.getInstance().getMotion();
                assertTrue(walkingSample.moving);
                assertEquals(1f, walkingSample.gyroZ, 0f);
            }
        }

        MotionSample motion = SensorStateHub.getInstance().getMotion();
        assertFalse("still after the walk", motion.moving);
        // After the walk, the sample's accelX, accelY and accelZ hold distances and a heading: 8
        // steps of 0.7 is 5.6 ± 0.8, 4 steps of 0.7 is 2.8 ± 0.8, and the heading is π/2 ± 0.05
        // rad.
        assertEquals("8 steps ahead", 8 * 0.7f, motion.accelX, 0.8f);
        assertEquals("4 steps to the left", 4 * 0.7f, motion.accelY, 0.8f);
        assertEquals("heading", Math.PI / 2, motion.accelZ, 0.05);
    }
}
