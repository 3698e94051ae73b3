/*
 * Runs the SDK end to end under Robolectric, the way an app would. It starts a local REST server
 * on a free port and a positioning server, grants the location permissions, initialises the SDK
 * and points it at both servers. It then fetches the buildings, requests directions inside the
 * first building and streams location updates. Every asynchronous answer goes through Answer into
 * the shared static slot answer, and await empties that slot. So each request must be awaited
 * before the next one is sent. During the location phase the loop plays Android's part by creating
 * by hand each service that the SDK starts.
 */
package es.zaltaren.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collection;

import es.zaltaren.sdk.directions.DirectionsRequest;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.location.LocationListener;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.LocationStatus;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.Indication;
import es.zaltaren.sdk.model.directions.Route;
import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.utils.Handler;
import es.zaltaren.sdk.model.location.groundtruth.GroundTruth;
import es.zaltaren.sdk.model.location.groundtruth.GroundTruthEvent;
import es.zaltaren.sdk.v1.ZaltarenService;
import es.zaltaren.sdk.v1.provider.cloud.CloudServer;
import standin.PositioningServer;
import standin.SdkServer;

/**
 * The SDK as an app uses it, against the REST API and positioning stand-ins: init, base URL and
 * credentials, the buildings, directions, location updates. Not a test: run it with
 * {@code -Dtest=SdkExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    /**
     * The one slot shared by Answer and await. Null means no answer has arrived yet. Only one
     * request can be pending at a time, because a second answer would overwrite the first before
     * it is read.
     */
    private static Object answer;

    @Test
    public void run() throws Exception {
        // Port 0 lets the server take any free port. getPort then gives the real one, which goes
        // into the dashboard URL below.
        SdkServer server = new SdkServer(0, new File(SdkServer.DEFAULT_DATA), new File(SdkServer.DEFAULT_UPLOADS));
        PositioningServer positioning = PositioningServer.start(0);
        Context context = RuntimeEnvironment.getApplication();
        // the user grants the location permission
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);

        // init has to come first: before it, configuration() throws IllegalStateException, as
        // ZaltarenSdkTest checks.
        ZaltarenSdk.init(context);
        ZaltarenSdk.configuration().setDashboardURL("http://127.0.0.1:" + server.getPort());
        ZaltarenSdk.configuration().setApiKey("demo@example.com", "demo-api-key");
        // Location readings are sent to the positioning server started above instead of the
        // default address.
        CloudServer.setAddress(positioning.getAddress());

        // The handler only stores the result. await drives the main looper until the result is
        // there, and a failure becomes an AssertionError.
        ZaltarenSdk.communicationManager().fetchBuildings(new Answer<Collection<Building>>());
        Collection<Building> buildings = await();
        for (Building building : buildings) {
            System.out.println("building " + building.getIdentifier() + ": " + building.getName());
        }
        // Throws NoSuchElementException if the server returns no buildings.
        Building building = buildings.iterator().next();

        // The first argument is the building identifier "1" and the second is the floor. Both
        // points share the building centre as their geographic coordinate and differ in floor
        // ("10" and "11") and in cartesian position. So the route has to change floors.
        Point from = new Point("1", "10", building.getCenter(), new CartesianCoordinate(5, 5));
        Point to = new Point("1", "11", building.getCenter(), new CartesianCoordinate(30, 10));
        // Angle.EMPTY gives no starting heading.
        ZaltarenSdk.directionsManager().requestDirections(new DirectionsRequest.Builder()
                .from(from, Angle.EMPTY).to(to).build(), new Answer<Route>());
        Route route = await();
        for (Indication indication : route.getIndications()) {
            System.out.println("directions: " + indication.toText(context));
        }

        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                System.out.println("location: " + location);
            }

            @Override
            public void onStatusChanged(LocationStatus status) {
                System.out.println("location status: " + status);
            }

            @Override
            public void onError(Error error) {
                System.out.println("location error: " + error);
            }
        };
        // Requesting updates makes the SDK ask Android to start a location service. Nothing starts
        // it under Robolectric unless the loop below does.
        ZaltarenSdk.locationManager().requestLocationUpdates(new LocationRequest.Builder()
                .buildingIdentifier(building.getIdentifier()).build(), listener);
        android.app.Service running = null;
        // There are 500 rounds, each idling the looper and sleeping 10 ms, so at least five
        // seconds of updates. The ground-truth step fires when i % 100 == 50, that is at i = 50,
        // 150, 250, 350 and 450. It sends x = 10 + i/10, which gives 15, 25, 35, 45 and 55, with y
        // = 5 and a third value of 10.
        for (int i = 0; i < 500; i++) {
            // Android's part: start the services that the SDK asks for
            android.content.Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null) {
                // The intent's component names the service class, which is used below to build it.
                System.out.println("location service: " + service.getComponent().getClassName());
                android.app.ActivityManager.RunningServiceInfo info = new android.app.ActivityManager.RunningServiceInfo();
                info.service = service.getComponent();
                // Records the service as running in the ActivityManager shadow. Each call replaces
                // the list with this one entry.
                shadowOf((android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                        .setServices(java.util.Collections.singletonList(info));
                // Instantiates the named class, then runs onCreate and onStartCommand with flags 0
                // and start id 1. The instance is kept in running so that later rounds can bind to
                // it for ground-truth events.
                running = org.robolectric.Robolectric.buildService(
                        Class.forName(service.getComponent().getClassName()).asSubclass(android.app.Service.class),
                        service).create().startCommand(0, 1).get();
            }
            // The positioning stand-in can't locate a phone from its radio readings: a ground-truth
            // point, sent through the bound service as a calibration app does, gives it a start.
            if (i % 100 == 50 && running instanceof GroundTruth) {
                ((ZaltarenService.GroundTruthBinder) running.onBind(service)).getService()
                        .send(new GroundTruthEvent(10 + i / 10f, 5, 10));
            }
            // Runs the tasks posted to the main looper, which is where the listener above receives
            // its callbacks in this single-threaded setup.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The listener is removed first, and only then are both servers shut down.
        ZaltarenSdk.locationManager().removeUpdates(listener);
        server.stop();
        positioning.close();
    }

    /**
     * There is no timeout here, unlike SdkServerTest.waitFor: a request that never answers hangs.
     * The cast to T is unchecked, so a wrong expected type only fails later, where the value is
     * used. Clearing answer readies the slot for the next request.
     */
    private static <T> T await() throws InterruptedException {
        while (answer == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Object result = answer;
        answer = null;
        // An Error in the slot means onFailure ran, and it ends the run with the error's text.
        if (result instanceof Error) {
            throw new AssertionError(result.toString());
        }
        @SuppressWarnings("unchecked") T value = (T) result;
        return value;
    }

    /**
     * Writes either the success value or the Error into the same slot, and await tells them apart
     * with instanceof. A success value of null would leave await waiting forever.
     */
    private static final class Answer<T> implements Handler<T> {
        @Override
        public void onSuccess(T object) {
            answer = object;
        }

        @Override
        public void onFailure(Error error) {
            answer = error;
        }
    }
}
