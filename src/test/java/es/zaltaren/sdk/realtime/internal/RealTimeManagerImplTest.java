/*
 * This test posts one location to the SDK's server through the communication client, then
 * subscribes to real-time updates for the first fetched building. The first poll must return that
 * location with its time, cartesian position, floor and bearing. Advancing the main looper by one
 * poll time must bring exactly one more poll. After removeRealTimeUpdates, nothing stays scheduled
 * and the poll count stops at two. The listener fills an AtomicReference and an AtomicInteger,
 * which the test thread reads.
 */
package es.zaltaren.sdk.realtime.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import es.zaltaren.sdk.SdkServerTest;
import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.internal.InternalComponents;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.model.realtime.RealTimeData;
import es.zaltaren.sdk.realtime.RealTimeListener;
import es.zaltaren.sdk.realtime.RealTimeManager;
import es.zaltaren.sdk.realtime.RealTimeRequest;

public class RealTimeManagerImplTest extends SdkServerTest {

    @Test
    public void postedLocationsComeBackAsRealTimeUntilRemoved() throws Exception {
        // EMAIL and API_KEY come from SdkServerTest. The key must be set before any server call.
        ZaltarenSdk.configuration().setApiKey(EMAIL, API_KEY);
        Result<Collection<Building>> buildings = new Result<>();
        ZaltarenSdk.communicationManager().fetchBuildings(buildings);
        // await gives the fetched buildings, and the first one becomes the subscription's target.
        Building building = buildings.await().iterator().next();

        // Building "1", floor "10", cartesian (12, 7) and cartesian bearing 90. The poll results
        // are checked against each of these values.
        Location sent = new Location.Builder(1505741978000L, "TEST",
                new Point("1", "10", new Coordinate(40.4169, -3.7037), new CartesianCoordinate(12, 7)), 2f)
                .cartesianBearing(Angle.fromDegrees(90), Angle.fromDegrees(0)).build();
        Result<Object> posted = new Result<>();
        InternalComponents.getCommunicationClient().sendLocations(Collections.singletonList(sent), posted);
        // Waiting here makes sure the server holds the location before the first poll asks for it.
        posted.await();

        // The listener writes these and the test thread reads them, so atomics make the writes
        // visible between threads.
        final AtomicReference<RealTimeData> received = new AtomicReference<>();
        final AtomicInteger polls = new AtomicInteger();
        RealTimeManager realTime = ZaltarenSdk.realtimeManager();
        // A 50 ms poll time matches the 50 ms the looper is advanced by below.
        realTime.requestRealTimeUpdates(new RealTimeRequest.Builder().building(building).pollTime(50).build(),
                new RealTimeListener() {
                    @Override
                    public void onUserLocations(RealTimeData data) {
                        polls.incrementAndGet();
                        received.set(data);
                    }

                    @Override
                    public void onError(Error error) {
                        // Any error the manager reports fails the test by throwing from the
                        // callback.
                        throw new AssertionError(error.toString());
                    }
                });
        assertTrue(realTime.isRunning());
        waitFor(received);

        Location location = received.get().getLocations().get(0);
        assertEquals(sent.getTime(), location.getTime());
        assertEquals(new CartesianCoordinate(12, 7), location.getCartesianCoordinate());
        assertEquals("10", location.getFloorIdentifier());
        assertEquals(90, location.getCartesianBearing().degrees(), 1e-9);

        // The main looper's clock moves only when told: one poll time brings the next poll.
        ShadowLooper looper = org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper());
        // Clearing the reference lets the next waitFor tell the second poll's data from the first.
        received.set(null);
        looper.idleFor(Duration.ofMillis(50));
        waitFor(received);
        // The two polls are the first one and the one brought on by the 50 ms advance.
        assertEquals(2, polls.get());

        realTime.removeRealTimeUpdates();
        assertFalse(realTime.isRunning());
        // A full second is 20 poll times. If a poll were still scheduled, a task would be pending
        // and the count would pass 2.
        looper.idleFor(Duration.ofSeconds(1));
        assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());
        assertEquals(2, polls.get());
    }
}
