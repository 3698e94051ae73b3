/*
 * Runs location updates with battery saver on and drives the accelerometer with fake sensor events
 * to move the SDK's sources between STARTED and SAVING. Helpers feed half-second bursts of samples
 * while advancing the main looper clock in step, repeat such bursts until a condition holds, and
 * read the session log files to count battery-saver responses and list battery-saver status flags.
 * The test waits for a first location, holds the phone still until the sources save, checks which
 * listeners remain and how often the paused location is resent, and then shakes the phone until
 * positioning resumes.
 */
package es.zaltaren.sdk.location.motion;

import static es.zaltaren.sdk.location.SdkLocationFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.altbeacon.beacon.BeaconManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.internal.InternalComponents;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.LocationStatus;
import es.zaltaren.sdk.location.SdkLocationFixture;
import es.zaltaren.sdk.location.fusion.SensorsController;
import es.zaltaren.sdk.model.location.groundtruth.GroundTruthEvent;
import es.zaltaren.sdk.utils.support.FileUtils;
import es.zaltaren.sdk.v1.ZaltarenService;
import es.zaltaren.sdk.v1.messages.Messages;
import es.zaltaren.sdk.v1.messages.Responses;
import es.zaltaren.sdk.v1.proto.PositioningMode;

/**
 * Battery saver: a still phone pauses positioning and its sources; movement restarts them. The
 * still detector runs on the looper's clock (robolectric.properties instruments it).
 */
@RunWith(RobolectricTestRunner.class)
public class BatterySaverTest {

    @Rule
    public TemporaryFolder uploads = new TemporaryFolder();

    private SdkLocationFixture sdk;
    private SensorManager sensorManager;
    private ServiceController<ZaltarenService> service;
    /**
     * Sensor timestamps in nanoseconds; each event adds 20 ms, and the value carries over between
     * bursts so timestamps keep growing.
     */
    private long sensorTime = 1_000_000_000L;

    @Before
    public void setUp() throws Exception {
        // the sensors are looked up when the SDK is initialised
        Application app = RuntimeEnvironment.getApplication();
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Registers the four sensor types on the shadow sensor manager; this must happen before
        // the fixture below initialises the SDK, which looks them up.
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_LIGHT}) {
            shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type));
        }
        // Device capabilities for the sources; the gyroscope listener checks later depend on a
        // gyroscope being declared.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE, true);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setIsScanAlwaysAvailable(true);
        BeaconManager.setManifestCheckingDisabled(true);
        sdk = new SdkLocationFixture(new File("stubs/standin/sdk"), uploads.getRoot());
    }

    @After
    public void tearDown() {
        // Closes the fixture, then destroys the service only if the test got as far as building
        // it.
        sdk.close();
        if (service != null) {
            service.destroy();
        }
    }

    /** Half a second of accelerometer events at 50 Hz; a still phone reads gravity alone. */
    private void accelerate(boolean moving) throws Exception {
        Sensor accelerometer = InternalComponents.getSensorRegistry().sensors.accelerometer;
        // 25 events 20 ms apart make 0.5 s of sensor time at 50 Hz.
        for (int i = 0; i < 25; i++, sensorTime += 20_000_000L) {
            // When moving, x alternates between 0 and 1.5 on each event; when still, x stays 0 and
            // only gravity on z is read.
            float shake = moving ? (i % 2) * 1.5f : 0;
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setTimestamp(sensorTime).setValues(new float[]{shake, 0, 9.81f}).build());
            // After every fifth event (100 ms of sensor time) the main looper is also advanced 100
            // ms, keeping the clock the still detector runs on in step with the timestamps.
            if (i % 5 == 4) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(2);
            }
        }
    }

    /** Feeds the accelerometer until the condition holds. */
    private void awaitWhile(boolean moving, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // The condition is checked before each burst, so a condition that already holds feeds
        // nothing; after 100 bursts without it (50 s of sensor time) the test fails.
        for (int turn = 0; !condition.call(); turn++) {
            assertTrue("timed out", turn < 100);
            accelerate(moving);
        }
    }

    /** The records of the session log: the responses, or the other messages. */
    private List<Object> sessionLog(boolean responses) throws Exception {
        List<Object> records = new ArrayList<>();
        for (File file : FileUtils.getAppDataDir(sdk.app, "logs/tmp").listFiles()) {
            // The flag picks the response files (suffix match) or the message files from every
            // file in the session's logs/tmp.
            if (file.getName().endsWith("_loc.proto.sim") == responses) {
                try (InputStream in = new FileInputStream(file)) {
                    Object record;
                    // Delimited records are parsed until parseDelimitedFrom returns null at end of
                    // stream.
                    while ((record = responses ? Responses.Response.parseDelimitedFrom(in)
                            : Messages.ZaltarenMessage.parseDelimitedFrom(in)) != null) {
                        records.add(record);
                    }
                }
            }
        }
        return records;
    }

    private int batterySaverResponses() throws Exception {
        int count = 0;
        for (Object response : sessionLog(true)) {
            // Counts only responses whose provider is BATTERY_SAVER.
            count += ((Responses.Response) response).getProvider() == PositioningMode.BATTERY_SAVER ? 1 : 0;
        }
        return count;
    }

    private List<Boolean> batterySaverStatuses() throws Exception {
        List<Boolean> statuses = new ArrayList<>();
        for (Object message : sessionLog(false)) {
            Messages.ZaltarenMessage status = (Messages.ZaltarenMessage) message;
            // Only messages that carry a battery-saver status add to the list, in file order.
            if (status.hasBatterySaver()) {
                statuses.add(status.getBatterySaver().getEnabled());
            }
        }
        return statuses;
    }

    @Test
    public void stillnessPausesPositioningAndItsSourcesAndMovementRestartsThem() throws Exception {
        ZaltarenSdk.locationManager().requestLocationUpdates(new LocationRequest.Builder().buildingIdentifier("1")
                .useBatterySaver(true).indoorProvider(LocationRequest.IndoorProvider.INPHONE).build(), sdk);
        await(() -> sdk.statuses.contains(LocationStatus.STARTING));
        // The next started service is the one the request started; the faked running-services list
        // reports ZaltarenService as running, and the service is then created and started with
        // that intent.
        Intent started = shadowOf(sdk.app).getNextStartedService();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(sdk.app, ZaltarenService.class);
        shadowOf((ActivityManager) sdk.app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        service = Robolectric.buildService(ZaltarenService.class, started).create().startCommand(0, 1);
        GroundTruthEvent whereTheUserStands = new GroundTruthEvent(12, 8, 10);
        // Sends the same ground truth until send accepts it, then waits for a first location to
        // reach the listener.
        await(() -> service.get().send(whereTheUserStands));
        await(() -> !sdk.locations.isEmpty());

        SensorsController sources = InternalComponents.getSensorRegistry();
        assertEquals(SensorsController.State.STARTED, sources.state);
        // Feeds still bursts until the sources enter SAVING.
        awaitWhile(false, () -> sources.state == SensorsController.State.SAVING);
        // the accelerometer alone stays on
        assertTrue(shadowOf(sensorManager).hasListener(sources.sensors.listener, sources.sensors.accelerometer));
        assertFalse(shadowOf(sensorManager).hasListener(sources.sensors.listener, sources.sensors.gyroscope));
        // So far there is exactly one status, with battery saver enabled.
        assertEquals(Collections.singletonList(true), batterySaverStatuses());
        // the provider is paused; its last location is sent again every 18.5 s
        await(() -> batterySaverResponses() == 1);
        // Clears the locations so that the check after the pause sees only what arrives while
        // paused.
        sdk.locations.clear();
        // 37 still bursts make 18.5 s of sensor and looper time, one resend interval, which should
        // bring the second battery-saver response.
        for (int i = 0; i < 37; i++) {
            accelerate(false);
        }
        await(() -> batterySaverResponses() == 2);
        // While paused, the resent location shows up only as a logged response and does not reach
        // the listener.
        assertTrue(sdk.locations.isEmpty());

        // Shaking bursts until STARTED again; the gyroscope listener returns, and a disabled
        // status follows the enabled one.
        awaitWhile(true, () -> sources.state == SensorsController.State.STARTED);
        assertTrue(shadowOf(sensorManager).hasListener(sources.sensors.listener, sources.sensors.gyroscope));
        assertEquals(java.util.Arrays.asList(true, false), batterySaverStatuses());
        // Sends the ground truth again to get a fresh location after positioning resumes.
        service.get().send(whereTheUserStands);
        await(() -> !sdk.locations.isEmpty());
        assertEquals("1", sdk.locations.get(0).getBuildingIdentifier());
    }
}
