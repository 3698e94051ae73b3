/*
 * Runs global location updates end to end under Robolectric, with the SDK fixture backed by a
 * local server and building data. The test itself creates ZaltarenLocationService from the intent
 * the SDK asked to start, because Robolectric only records service starts. It feeds GPS fixes and
 * GNSS satellite statuses into the shadow LocationManager and advances the main looper's clock
 * until listener callbacks arrive. It checks the delivery and server buffering of outdoor fixes,
 * the start of the nearest building's mode, indoor/outdoor switching by satellite signal strength,
 * and the errors for an empty building list and an already running positioning service.
 * Indoor/outdoor decisions are read from the EXTRA_INDOOR_OUTDOOR extra on internal broadcasts.
 */
package es.zaltaren.sdk.location;

import static es.zaltaren.sdk.location.SdkLocationFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.internal.InternalBroadcaster;
import es.zaltaren.sdk.location.engine.LocationErrors;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.v1.ZaltarenService;

/**
 * Global location mode (the default building id "-1"): outdoor GPS fixes, with the indoor mode of
 * the nearest building started automatically.
 */
@RunWith(RobolectricTestRunner.class)
public class GlobalLocationUpdatesTest {

    /**
     * Gives each test fresh data and upload directories, which are removed after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SdkLocationFixture sdk;
    private ServiceController<ZaltarenLocationService> service;
    /**
     * Collects every EXTRA_INDOOR_OUTDOOR value broadcast, in order; tests clear it before waiting
     * for a new value, so an earlier value cannot satisfy the wait.
     */
    private final List<String> environments = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        sdk.close();
        // Null when the SDK refused to start the service, as in the already-running test, so there
        // is nothing to destroy.
        if (service != null) {
            service.destroy();
        }
    }

    /** Starts global updates and plays the service host for ZaltarenLocationService. */
    private void start(LocationRequest request) throws Exception {
        // Registered before updates are requested, so no early indoor/outdoor broadcast is lost;
        // intents without the extra are ignored.
        LocalBroadcastManager.getInstance(sdk.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra(InternalBroadcaster.EXTRA_INDOOR_OUTDOOR)) {
                    environments.add(intent.getStringExtra(InternalBroadcaster.EXTRA_INDOOR_OUTDOOR));
                }
            }
        }, new IntentFilter(InternalBroadcaster.ACTION_INTERNAL));
        ZaltarenSdk.locationManager().requestLocationUpdates(request, sdk);
        shadowOf(Looper.getMainLooper()).idle();
        // The SDK must have asked to start exactly this service; the test then creates it and
        // delivers onStartCommand with flags 0 and start id 1.
        Intent started = shadowOf(sdk.app).getNextStartedService();
        assertEquals(ZaltarenLocationService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(ZaltarenLocationService.class, started).create().startCommand(0, 1);
        await(() -> sdk.statuses.contains(LocationStatus.STARTING));
    }

    private void fix(double latitude, double longitude) {
        // A GPS-provider fix with 5 m accuracy, stamped with the current wall-clock time.
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(sdk.platformLocations).simulateLocation(fix);
    }

    private void satellites(float cn0) {
        // Six GPS satellites with svids 1 to 6, all at the given C/N0, 45° elevation and azimuths
        // 60° to 360°, each flagged with ephemeris, almanac and used in fix, and no carrier
        // frequency or baseband C/N0.
        GnssStatus.Builder builder = new GnssStatus.Builder();
        for (int i = 1; i <= 6; i++) {
            builder.addSatellite(GnssStatus.CONSTELLATION_GPS, i, cn0, 45f, 60f * i, true, true, true, false, 0f, false, 0f);
        }
        shadowOf(sdk.platformLocations).simulateGnssStatus(builder.build());
    }

    /** Like await, with a fix and a satellite status each second of the looper's clock. */
    private void awaitUnder(float cn0, Callable<Boolean> condition) throws Exception {
        // Turn 0 also sends, so a fix arrives before the first wait; 2000 turns of 100 ms allow
        // 200 s of looper time before "timed out".
        for (int turn = 0; !condition.call(); turn++) {
            assertTrue("timed out", turn < 2000);
            if (turn % 10 == 0) {
                // The same coordinate as the indoor pose used later, near building 1.
                fix(40.4168, -3.7038);
                satellites(cn0);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    @Test
    public void farFromEveryBuildingTheGpsFixIsDeliveredAndBufferedWithTheNearestBuilding() throws Exception {
        // Uses the repository's test data under stubs/standin/sdk, which includes at least one
        // building.
        sdk = new SdkLocationFixture(new File("stubs/standin/sdk"), folder.newFolder());
        start(new LocationRequest.Builder().useForegroundService(true).build());
        // the service runs in the foreground, its notification on a channel of its own
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(((NotificationManager) sdk.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(notification.getChannelId()));
        fix(40.45, -3.70);
        await(() -> sdk.statuses.contains(LocationStatus.CALCULATING));
        // CALCULATING must follow STARTING directly, with no other status in between.
        assertEquals(sdk.statuses.indexOf(LocationStatus.STARTING) + 1, sdk.statuses.indexOf(LocationStatus.CALCULATING));

        await(() -> !sdk.locations.isEmpty());
        Location location = sdk.locations.get(0);
        assertTrue(location.isOutdoor());
        assertEquals(40.45, location.getCoordinate().getLatitude(), 1e-9);
        await(() -> !sdk.server.outdoorPositions.isEmpty());
        // The buffered fix is sent to the server with the nearest building's id list, [1], and the
        // fix's latitude.
        assertEquals("[1]", sdk.server.outdoorPositions.get(0).get("building_ids").toString());
        assertEquals(40.45, sdk.server.outdoorPositions.get(0).get("lat").getAsDouble(), 1e-9);
    }

    @Test
    public void nearABuildingSignalsAboveItsThresholdAreOutdoorAndWeakOnesIndoorWhereTheBuildingModeLocates() throws Exception {
        sdk = new SdkLocationFixture(new File("stubs/standin/sdk"), folder.newFolder());
        start(new LocationRequest.Builder().outdoorLocationOptions(
                new OutdoorLocationOptions.Builder().continuousMode(true).build()).build());
        // Every wait in this test keeps feeding fixes and satellites, here at 26 dB-Hz.
        awaitUnder(26f, () -> sdk.statuses.contains(LocationStatus.CALCULATING));

        // near building 1 its building mode is started
        awaitUnder(26f, () -> shadowOf(sdk.app).peekNextStartedService() != null);
        Intent indoor = shadowOf(sdk.app).getNextStartedService();
        // The building mode is ZaltarenService, started with a LocationRequest for building "1".
        assertEquals(ZaltarenService.class.getName(), indoor.getComponent().getClassName());
        LocationRequest buildingRequest = indoor.getParcelableExtra(ZaltarenService.EXTRA_LOCATION_REQUEST);
        assertEquals("1", buildingRequest.getBuildingIdentifier());
        // Robolectric does not run the started service, so it is reported as running through the
        // shadow ActivityManager for the SDK to see.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(sdk.app, ZaltarenService.class);
        shadowOf((ActivityManager) sdk.app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

        // 26 dB is outdoor by the building model's threshold (25), indoor by the default one (28)
        awaitUnder(26f, () -> environments.contains("OUTDOOR"));
        // outdoors the global fix is what is sent
        sdk.locations.clear();
        // The list was just cleared, so only a location delivered after the OUTDOOR decision
        // counts.
        awaitUnder(26f, () -> !sdk.locations.isEmpty());
        assertTrue(sdk.locations.get(0).isOutdoor());

        // the building mode's pose is sent once the weak signals say indoor
        Point point = new Point("1", "10", new Coordinate(40.4168, -3.7038), new CartesianCoordinate(30, 20));
        Location pose = new Location.Builder(System.currentTimeMillis(), "ZALTAREN_PROVIDER", point, 2f)
                .cartesianBearing(Angle.fromDegrees(0), Angle.fromDegrees(0)).build();
        // Delivers the pose on the "ZALTAREN_POSE" action under the extra key the SDK reads, in
        // place of the not-running building mode.
        LocalBroadcastManager.getInstance(sdk.app).sendBroadcast(new Intent("ZALTAREN_POSE")
                .putExtra("es.zaltaren.sdk.v1.provider.ZALTAREN_LOCATION", pose));
        environments.clear();
        // At 12 dB-Hz the signal is below both the building threshold (25) and the default
        // threshold (28), so the decision turns INDOOR.
        awaitUnder(12f, () -> environments.contains("INDOOR"));
        sdk.locations.clear();
        awaitUnder(12f, () -> !sdk.locations.isEmpty());
        assertTrue(sdk.locations.get(0).isIndoor());
        assertEquals("1", sdk.locations.get(0).getBuildingIdentifier());
        // An x of 30 shows that the delivered indoor location is the broadcast pose.
        assertEquals(30, sdk.locations.get(0).getCartesianCoordinate().getX(), 1e-9);
    }

    @Test
    public void noBuildingListGivesItsError() throws Exception {
        File data = folder.newFolder();
        // An empty buildings directory next to copied account and POI category files leaves the
        // SDK with no building list.
        new File(data, "buildings").mkdir();
        for (String name : new String[]{"accounts.json", "poi_categories.json"}) {
            Files.copy(new File("stubs/standin/sdk", name).toPath(), new File(data, name).toPath());
        }
        sdk = new SdkLocationFixture(data, folder.newFolder());
        start(new LocationRequest.Builder().build());
        await(() -> !sdk.errors.isEmpty());
        assertEquals(LocationErrors.noBuildingsError().getCode(), sdk.errors.get(0).getCode());
        // The error stops the start, so calculation is never reported.
        assertFalse(sdk.statuses.contains(LocationStatus.CALCULATING));
    }

    @Test
    public void aPositioningServiceAlreadyRunningGivesItsError() throws Exception {
        sdk = new SdkLocationFixture(new File("stubs/standin/sdk"), folder.newFolder());
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(sdk.app, ZaltarenService.class);
        // ZaltarenService is reported as running before updates are requested, so the request must
        // be refused.
        shadowOf((ActivityManager) sdk.app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        ZaltarenSdk.locationManager().requestLocationUpdates(new LocationRequest.Builder().build(), sdk);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LocationErrors.alreadyRunningError().getCode(), sdk.errors.get(0).getCode());
        // No service is started, so service stays null for tearDown.
        assertEquals(null, shadowOf(sdk.app).getNextStartedService());
    }
}
