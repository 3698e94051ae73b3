/*
 * Requests location updates for building "1" through the public location manager and checks what
 * follows. This covers the service start intent, the filtering of poses broadcast the way the
 * provider sends them, the forwarding of statuses and errors, the flushing of buffered positions
 * to the server, and the errors for an unknown building, disabled location and denied permission.
 * Server state is read back through the real-time API, which is polled until it answers.
 */
package es.zaltaren.sdk.location.service;

import static es.zaltaren.sdk.location.SdkLocationFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.internal.InternalComponents;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.LocationStatus;
import es.zaltaren.sdk.location.SdkLocationFixture;
import es.zaltaren.sdk.location.engine.LocationBuffer;
import es.zaltaren.sdk.location.engine.LocationErrors;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.model.location.Dimensions;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.model.location.building.MapInfo;
import es.zaltaren.sdk.model.realtime.RealTimeData;
import es.zaltaren.sdk.realtime.RealTimeListener;
import es.zaltaren.sdk.realtime.RealTimeRequest;
import es.zaltaren.sdk.utils.support.status.ErrorReporter;
import es.zaltaren.sdk.v1.ZaltarenService;

/** Location updates in one building (building mode), from ZaltarenSdk.locationManager(). */
@RunWith(RobolectricTestRunner.class)
public class BuildingLocationUpdatesTest {

    @Rule
    public TemporaryFolder uploads = new TemporaryFolder();

    private SdkLocationFixture sdk;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkLocationFixture(new File("stubs/standin/sdk"), uploads.getRoot());
    }

    @After
    public void tearDown() {
        // The first test points ErrorReporter at a broadcast manager; resetting it here keeps that
        // static setting out of later tests.
        ErrorReporter.setBroadcastManager(null);
        sdk.close();
    }

    /** A pose x metres north of the building's centre. */
    private static Location pose(long time, double x, String floor) {
        // 111195 m per degree of latitude turns x metres into a latitude offset, so the geographic
        // position and the cartesian x agree; cartesian y is fixed at 10.
        Point point = new Point("1", floor, new Coordinate(40.4168 + x / 111195, -3.7038), new CartesianCoordinate(x, 10));
        return new Location.Builder(time, "ZALTAREN_PROVIDER", point, 2f)
                .cartesianBearing(Angle.fromDegrees(0), Angle.fromDegrees(0)).build();
    }

    /** What the provider does with each position it computes. */
    private void broadcastPose(Location location) {
        LocalBroadcastManager.getInstance(sdk.app).sendBroadcast(new Intent("ZALTAREN_POSE")
                .putExtra("es.zaltaren.sdk.v1.provider.ZALTAREN_LOCATION", location));
        // Idling the main looper delivers the broadcast before this returns, so the listener's
        // list can be checked right after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startInBuilding(LocationRequest.Builder request) throws Exception {
        ZaltarenSdk.locationManager().requestLocationUpdates(request.buildingIdentifier("1").build(), sdk);
        // Returns once STARTING has been reported, before any location arrives.
        await(() -> sdk.statuses.contains(LocationStatus.STARTING));
    }

    @Test
    public void buildingModeStartsTheServiceAndPosesReachTheListenerFiltered() throws Exception {
        startInBuilding(new LocationRequest.Builder().interval(5000).smallestDisplacement(2f));
        // The start intent carries the building model and the request, both for building "1".
        Intent started = shadowOf(sdk.app).getNextStartedService();
        assertEquals(ZaltarenService.class.getName(), started.getComponent().getClassName());
        MapInfo building = started.getParcelableExtra(ZaltarenService.EXTRA_BUILDING_MODEL);
        assertEquals("1", building.buildingId);
        LocationRequest request = started.getParcelableExtra(ZaltarenService.EXTRA_LOCATION_REQUEST);
        assertEquals("1", request.getBuildingIdentifier());

        // With a 5000 ms interval and a 2 m smallest displacement, each pose is compared with the
        // last one delivered: 10000 at x 5 is delivered, 12000 comes 2 s later, 16000 is 6 s later
        // but 1 m away, 22000 is on floor 11 and is delivered though only 1.5 m from x 5, and
        // 28000 is 6 s later and 2.5 m on, so it is delivered.
        broadcastPose(pose(10000, 5, "10"));
        broadcastPose(pose(12000, 20, "10"));   // too soon
        broadcastPose(pose(16000, 6, "10"));    // moved 1 m, not more than 2
        broadcastPose(pose(22000, 6.5, "11"));  // another floor
        broadcastPose(pose(28000, 9, "11"));    // moved 2.5 m
        assertEquals(3, sdk.locations.size());
        assertEquals("11", sdk.locations.get(1).getFloorIdentifier());
        assertEquals(9, sdk.locations.get(2).getCartesianCoordinate().getX(), 1e-6);

        // statuses and errors of the service's sources
        ErrorReporter.setBroadcastManager(LocalBroadcastManager.getInstance(sdk.app));
        // Statuses and errors travel by local broadcast once ErrorReporter has a manager; the
        // latest status and the first error are checked after idling.
        ErrorReporter.report(LocationStatus.USER_NOT_IN_BUILDING);
        ErrorReporter.broadcastError(LocationErrors.buildingModelError());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LocationStatus.USER_NOT_IN_BUILDING, sdk.statuses.get(sdk.statuses.size() - 1));
        assertEquals(LocationErrors.buildingModelError().getCode(), sdk.errors.get(0).getCode());
    }

    @Test
    public void removeUpdatesFlushesTheBufferedLocationsToTheServer() throws Exception {
        startInBuilding(new LocationRequest.Builder());
        // the provider buffers its positions: the first goes at once, the next waits for the interval
        InternalComponents.getLocationBuffer().addLocation(pose(1000, 5, "10"));
        await(() -> !positionsOnServer().isEmpty());
        // The second pose, 1 s after the first, stays in the buffer; after idling, the server's
        // first position is still x 5.
        InternalComponents.getLocationBuffer().addLocation(pose(2000, 7.5, "10"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, positionsOnServer().get(0), 1e-6);
        // Removing updates flushes what is buffered, so x 7.5 shows up on the server.
        ZaltarenSdk.locationManager().removeUpdates(sdk);
        await(() -> positionsOnServer().contains(7.5));
    }

    @Test
    public void aRefusedUploadGoesOutWithTheNextFlush() throws Exception {
        startInBuilding(new LocationRequest.Builder());
        // With a wrong key, the upload of the next pose is refused.
        ZaltarenSdk.configuration().setApiKey("demo@example.com", "not-the-key");
        InternalComponents.getLocationBuffer().addLocation(pose(1000, 4, "10"));
        // the refused batch is back in the buffer
        Field pending = LocationBuffer.class.getDeclaredField("pendingLocations");
        pending.setAccessible(true);
        await(() -> !((List<?>) pending.get(InternalComponents.getLocationBuffer())).isEmpty());
        ZaltarenSdk.configuration().setApiKey("demo@example.com", "demo-api-key");
        // Restoring the key does not upload anything by itself; nothing is on the server until
        // removeUpdates flushes, after which x 4 is there.
        assertEquals(0, positionsOnServer().size());
        ZaltarenSdk.locationManager().removeUpdates(sdk);
        await(() -> positionsOnServer().contains(4.0));
    }

    /** The x of the positions the real-time API gives for building 1. */
    private List<Double> positionsOnServer() throws Exception {
        // Thread-safe lists, since the listener adds to them while await polls from the test
        // thread.
        final List<Double> seen = new CopyOnWriteArrayList<>();
        final List<Object> answers = new CopyOnWriteArrayList<>();
        // Building 1, with the same centre that pose() measures from.
        Building building = new Building.Builder().center(new Coordinate(40.4168, -3.7038))
                .dimensions(new Dimensions(60, 40)).rotation(Angle.EMPTY).identifier("1").build();
        ZaltarenSdk.realtimeManager().requestRealTimeUpdates(new RealTimeRequest.Builder().building(building).build(), new RealTimeListener() {
            @Override
            public void onUserLocations(RealTimeData data) {
                for (Location location : data.getLocations()) {
                    seen.add(location.getCartesianCoordinate().getX());
                }
                answers.add(data);
            }

            @Override
            public void onError(Error error) {
                answers.add(error);
            }
        });
        // Waits for the first answer, data or error; an error leaves seen empty, which the
        // callers' await conditions treat as not yet.
        await(() -> !answers.isEmpty());
        // Stops the real-time request so that each call starts a fresh one.
        ZaltarenSdk.realtimeManager().removeRealTimeUpdates();
        return seen;
    }

    @Test
    public void unknownBuildingDisabledLocationAndMissingPermissionGiveTheirErrors() throws Exception {
        LocationRequest unknown = new LocationRequest.Builder().buildingIdentifier("404").build();
        ZaltarenSdk.locationManager().requestLocationUpdates(unknown, sdk);
        await(() -> !sdk.errors.isEmpty());
        // Building "404" is not known, so the first error is the building-not-found error.
        assertEquals(LocationErrors.buildingNotFoundError().getCode(), sdk.errors.get(0).getCode());

        // Both providers are turned off while the building is still unknown; the second error,
        // expected at once with no await, is location-disabled.
        shadowOf(sdk.platformLocations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(sdk.platformLocations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ZaltarenSdk.locationManager().requestLocationUpdates(unknown, sdk);
        assertEquals(LocationErrors.locationDisabledError().getCode(), sdk.errors.get(1).getCode());

        // With permissions denied and providers still off, the third error is the permission
        // error, and none of the three requests started the service.
        shadowOf(sdk.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ZaltarenSdk.locationManager().requestLocationUpdates(unknown, sdk);
        assertEquals(LocationErrors.locationPermissionError().getCode(), sdk.errors.get(2).getCode());
        assertNull(shadowOf(sdk.app).getNextStartedService());
    }
}
