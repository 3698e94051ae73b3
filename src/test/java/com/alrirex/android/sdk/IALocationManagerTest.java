/*
 * Drives IALocationManager under Robolectric by feeding platform input through shadows (GPS fixes,
 * sensor events, a Wi-Fi scan broadcast and package features) and checking what comes out:
 * locations collected by listener, region callbacks recorded as strings by regionListener, the
 * session log file, and fields of the manager and its algorithm. setUp runs before each test and
 * gives a device with fine location granted, GPS enabled and five sensor types. start then creates
 * the manager and attaches both listeners, so a test must call it before sending any input it
 * expects to be seen.
 */
package com.alrirex.android.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.alrirex.algorithm.ClientProcessingManager;
import com.alrirex.android.sdk._internal.SensorCapabilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class IALocationManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager =
            (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private final SensorManager sensorManager =
            (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    /**
     * Every delivered location in arrival order; tests assert its size, so an extra or duplicate
     * delivery fails them.
     */
    private final List<IALocation> locations = new ArrayList<>();
    /**
     * Region callbacks as "enter <type> <id>" or "exit <type> <id>" in call order, compared as a
     * whole list, so both order and count matter.
     */
    private final List<String> regionEvents = new ArrayList<>();
    private final IALocationListener listener = new IALocationListener() {
        @Override
        public void onLocationChanged(IALocation location) {
            locations.add(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };
    private final IARegion.Listener regionListener = new IARegion.Listener() {
        @Override
        public void onEnterRegion(IARegion region) {
            regionEvents.add("enter " + region.getType() + " " + region.getId());
        }

        @Override
        public void onExitRegion(IARegion region) {
            regionEvents.add("exit " + region.getType() + " " + region.getId());
        }
    };
    private ShadowSensorManager sensors;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        sensors = shadowOf(sensorManager);
        // Only these five types get a default sensor; sensorEvent looks sensors up by type, and
        // the capability test expects the uncalibrated gyroscope and the light sensor to be
        // absent.
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD,
                Sensor.TYPE_GYROSCOPE, Sensor.TYPE_PRESSURE, Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED}) {
            sensors.addSensor(ShadowSensor.newInstance(type));
        }
    }

    private IALocationManager start() {
        IALocationManager manager = IALocationManager.create(app);
        manager.requestLocationUpdates(IALocationRequest.create(), listener);
        manager.registerRegionListener(regionListener);
        return manager;
    }

    /**
     * Simulates a GPS fix at the given latitude with longitude -3.7 and accuracy 4; a null
     * satellites leaves the "satellites" extra out, while floorPlanId is put even when null.
     */
    private void fix(double latitude, Integer satellites, String floorPlanId) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(-3.7);
        location.setAccuracy(4f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Bundle extras = new Bundle();
        if (satellites != null) {
            extras.putInt("satellites", satellites);
        }
        extras.putString("floorPlanId", floorPlanId);
        location.setExtras(extras);
        shadowOf(locationManager).simulateLocation(location);
        // Advances the main looper by two seconds of simulated time so work the manager posts for
        // this fix runs before the test asserts.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /**
     * Reaches only listeners registered on the default sensor of that type, with accuracy 2, which
     * sensorEventsReachTheAlgorithm later reads back as biasAccuracy.
     */
    private void sensorEvent(int type, float... values) {
        Sensor sensor = sensorManager.getDefaultSensor(type);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(values).setTimestamp(System.nanoTime()).setAccuracy(2).build(), sensor);
    }

    @Test
    public void platformFixesReachTheListenerWithTheirExtras() {
        start();
        fix(40.4, 7, null);
        fix(40.5, null, null);

        assertEquals(2, locations.size());
        IALocation first = locations.get(0);
        assertEquals(40.4, first.getLatitude(), 1e-9);
        assertEquals(-3.7, first.getLongitude(), 1e-9);
        assertEquals(4f, first.getAccuracy(), 1e-6);
        // The platform "satellites" extra of 7 comes out under the SDK's own satellite-count key;
        // the second fix had none, so that key must be missing there.
        assertEquals(7, first.getExtras().getInt("com.alrirex.android.sdk.intent.extras.satelliteCount"));
        assertTrue(first.getExtras().containsKey("com.alrirex.android.sdk.intent.extras.clientTime"));
        assertFalse("no satellites, no extra", locations.get(1).getExtras()
                .containsKey("com.alrirex.android.sdk.intent.extras.satelliteCount"));
    }

    @Test
    public void aNewFloorPlanIdExitsTheOldRegionAndEntersTheNew() {
        IALocationManager manager = start();
        // The repeated plan-a fix adds no event, and plan-b yields the exit of plan-a and the
        // enter of plan-b unless the null fix already gave that exit; either way the null fix
        // enters nothing.
        fix(40.4, null, "plan-a");
        fix(40.4, null, "plan-a");
        fix(40.4, null, null);
        fix(40.4, null, "plan-b");
        // After unregistering, plan-c adds no region event, yet all five fixes still reach the
        // location listener.
        manager.unregisterRegionListener(regionListener);
        fix(40.4, null, "plan-c");

        assertEquals(Arrays.asList("enter 1 plan-a", "exit 1 plan-a", "enter 1 plan-b"), regionEvents);
        assertEquals(5, locations.size());
    }

    @Test
    public void aWifiScanIsLoggedAsAPerBandSummary() throws Exception {
        IALocationManager manager = start();
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setScanResults(Arrays.asList(
                scan("00:00:00:00:00:01", -50, 2412),
                scan("00:00:00:00:00:02", -60, 5180),
                scan("00:00:00:00:00:03", -40, 2437),
                scan("00:00:00:00:00:04", -30, 6000),
                scan("00:00:00:00:00:05", 0, 2412)));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Idling the main looper lets the scan-results receiver run and write the summary before
        // the log file is read.
        shadowOf(Looper.getMainLooper()).idle();

        String logFile = manager.threadPools.sessionLog.getActiveLogFile();
        String log = new String(Files.readAllBytes(
                new File(app.getCacheDir(), "com.alrirex.log.cache/" + logFile).toPath()));
        // The 2.4 GHz list is ordered strongest first, -40 before -50, and neither the 6000 MHz
        // result nor the level-0 one appears in either band.
        assertTrue(log, log.contains("band24Ghz=[3 -40 2437, 1 -50 2412], band5Ghz=[2 -60 5180]}"));
    }

    private static ScanResult scan(String bssid, int level, int frequency) {
        ScanResult result = new ScanResult();
        result.BSSID = bssid;
        result.level = level;
        result.frequency = frequency;
        return result;
    }

    @Test
    public void sensorEventsReachTheAlgorithm() {
        // Reads counters straight off the manager's ClientProcessingManager; time syncs are
        // limited to one per second, so the second accelerometer event in the same second adds
        // none.
        ClientProcessingManager algorithm = start().processingManager;
        sensorEvent(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.8f);
        sensorEvent(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.8f);
        assertEquals("one time sync a second", 1, algorithm.timeSyncs);
        // Moving the simulated clock just over a second lets the next accelerometer event cause
        // the second sync.
        ShadowLooper.idleMainLooper(1001, TimeUnit.MILLISECONDS);
        sensorEvent(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.8f);
        assertEquals(2, algorithm.timeSyncs);

        sensorEvent(Sensor.TYPE_GYROSCOPE, 0.1f, 0.2f, 0.3f);
        sensorEvent(Sensor.TYPE_MAGNETIC_FIELD, 20f, 0f, -40f);
        sensorEvent(Sensor.TYPE_PRESSURE, 1013f);
        for (int i = 1; i <= 10; i++) {
            sensorEvent(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED, 20f, 0f, -40f, i, i, i);
        }

        // Per-type counts: ten uncalibrated magnetic events at index 0, three accelerometer events
        // at index 2, one pressure event at index 5 and none at index 4; the gyroscope and
        // magnetic events fill indices 1 and 3.
        assertArrayEquals(new long[]{10, 1, 3, 1, 0, 1}, algorithm.sampleCounts);
        // The pressure sample keeps its single value and fills the rest of its slot with zeros.
        assertArrayEquals(new float[]{1013f, 0f, 0f}, algorithm.lastSamples[5], 0f);
        // Bias is taken from the 5th and 10th uncalibrated events only, so the last bias holds the
        // 10th event's values, 10 on each axis, with the accuracy of 2 set by sensorEvent.
        assertEquals("bias of every fifth event", 2, algorithm.biasUpdates);
        assertArrayEquals(new float[]{10f, 10f, 10f}, algorithm.deviceBias, 0f);
        assertEquals(2, algorithm.biasAccuracy);
    }

    @Test
    public void createRecordsTheSensorCapabilities() {
        // Pressure is removed, Wi-Fi reported absent and BLE present before create, which alone
        // records the capabilities into a static field without any location request.
        sensors.removeSensor(sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, false);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        IALocationManager.create(app);

        assertEquals("Sensors{hasUncalibratedMagneticField=true, hasCalibratedMagneticField=true, "
                + "hasUncalibratedGyro=false, hasCalibratedGyro=true, hasAccelerometer=true, hasWifi=false, "
                + "hasPressure=false, hasLight=false, hasBle=true, hasPassive=true, hasGPS=true, "
                + "hasNetwork=true}", SensorCapabilities.sensors.toString());
    }

    @Test
    public void destroyStopsEverySource() {
        IALocationManager manager = start();
        manager.destroy();

        // After destroy no platform location or sensor listener is left and Wi-Fi scanning is off,
        // so a later fix reaches neither listener.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        assertTrue(sensors.getListeners().isEmpty());
        assertFalse(manager.wifiSensor.scanning);
        fix(40.4, null, "plan-a");
        assertTrue(locations.isEmpty());
        assertTrue(regionEvents.isEmpty());
    }
}
