/*
 * Runs the location provider under Robolectric against a local positioning server and checks what
 * it broadcasts. setUp starts the server, points CloudServer at its address, registers three local
 * broadcast receivers that record poses, location statuses and positioning modes into shared
 * lists, and builds a provider for building "7", floor "2". Each test picks an indoor provider
 * mode through start, then waits with await, which idles the main looper so queued broadcasts
 * reach the receivers. It then asserts on the lists, on the messages the server received or on the
 * provider's active server.
 */
package es.zaltaren.sdk.v1.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.internal.InternalBroadcaster;
import es.zaltaren.sdk.internal.logging.RecordingSession;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.LocationStatus;
import es.zaltaren.sdk.location.message.MessageConstants;
import es.zaltaren.sdk.location.messaging.MessageFactory;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.model.location.Dimensions;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.model.location.building.MapInfo;
import es.zaltaren.sdk.model.location.groundtruth.GroundTruthEvent;
import es.zaltaren.sdk.utils.support.status.ErrorReporter;
import es.zaltaren.sdk.v1.messages.Messages;
import es.zaltaren.sdk.v1.messages.Responses;
import es.zaltaren.sdk.v1.proto.PositioningMode;
import es.zaltaren.sdk.v1.provider.cloud.CloudServer;
import standin.PositioningServer;

@RunWith(RobolectricTestRunner.class)
public class ZaltarenLocationProviderTest {

    /**
     * Filled by the receivers in setUp and read by the tests; CopyOnWriteArrayList lets a test
     * iterate a list while a receiver appends to it.
     */
    private final List<Location> poses = new CopyOnWriteArrayList<>();
    private final List<Object> statuses = new CopyOnWriteArrayList<>();
    private final List<String> modes = new CopyOnWriteArrayList<>();
    private ZaltarenLocationProvider provider;
    private PositioningServer server;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ZaltarenSdk.init(context);
        ZaltarenSdk.configuration().setApiKey("user@example.com", "key");
        server = PositioningServer.start(0);
        // The provider's cloud traffic goes to the address this server reports; the hybrid test
        // later reads the port back from that address.
        CloudServer.setAddress(server.getAddress());

        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
        // ErrorReporter gets the same LocalBroadcastManager the receivers listen on, so the
        // statuses it sends land in statuses.
        ErrorReporter.setBroadcastManager(broadcasts);
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                poses.add((Location) intent.getParcelableExtra("es.zaltaren.sdk.v1.provider.ZALTAREN_LOCATION"));
            }
        }, new IntentFilter("ZALTAREN_POSE"));
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getSerializableExtra(ErrorReporter.EXTRA_LOCATION_STATUS));
            }
        }, new IntentFilter(ErrorReporter.ACTION_SENSOR_ERROR));
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Intents of this action without a positioning mode extra are skipped, so modes
                // holds only mode names, in the order they arrived.
                String mode = intent.getStringExtra(InternalBroadcaster.EXTRA_POSITIONING_MODE);
                if (mode != null) {
                    modes.add(mode);
                }
            }
        }, new IntentFilter(InternalBroadcaster.ACTION_INTERNAL));

        // Identifier "7" matches mapInfo's buildingId and the buildingIdentifier that start
        // requests; the tests expect poses to come back with building "7" and floor "2".
        Building building = new Building.Builder().center(new Coordinate(40.0, -3.0))
                .dimensions(new Dimensions(100, 50)).rotation(Angle.EMPTY).identifier("7").build();
        MapInfo.Builder mapInfo = new MapInfo.Builder();
        mapInfo.buildingId = "7";
        mapInfo.floorId = "2";
        // initialize gets the same broadcast manager as the receivers, and the provider it returns
        // is the one every test drives.
        provider = new ZaltarenLocationProvider(context, new MessageFactory(1),
                new RecordingSession(context, "2"), new MessageConstants())
                .initialize(building, mapInfo.build(), context, broadcasts);
    }

    @After
    public void tearDown() throws Exception {
        // Stops the provider first, then closes whatever server the test left in the field, which
        // the hybrid test replaces with a new one.
        provider.stopUpdates(true);
        server.close();
    }

    /**
     * The tests read provider.activeServer right after this call, so they expect the active server
     * to be chosen by the time it returns.
     */
    private void start(LocationRequest.IndoorProvider mode) {
        provider.requestLocationUpdates(new LocationRequest.Builder().buildingIdentifier("7")
                .indoorProvider(mode).build(), true);
    }

    /**
     * Checks condition, fails with "timed out" once 10 s have passed, otherwise idles the
     * Robolectric main looper so posted broadcasts and callbacks run, then sleeps 20 ms and checks
     * again.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Throws IndexOutOfBoundsException on an empty list, so each test awaits a pose before calling
     * it.
     */
    private Location lastPose() {
        return poses.get(poses.size() - 1);
    }

    @Test
    public void cloudPositionsFromTheServerBecomeBroadcastLocations() throws Exception {
        start(LocationRequest.IndoorProvider.CLOUD);
        // The test expects this event back as the pose, with x 12, y 8 and floor "2", and expects
        // it to reach the server.
        provider.activeServer.groundTruthEvent = new GroundTruthEvent(12, 8, 2);

        await(() -> !poses.isEmpty());
        assertEquals(12, lastPose().getCartesianCoordinate().getX(), 1e-4);
        assertEquals(8, lastPose().getCartesianCoordinate().getY(), 1e-4);
        assertEquals("2", lastPose().getFloorIdentifier());
        assertEquals("7", lastPose().getBuildingIdentifier());
        assertTrue(modes.contains("CLOUD"));
        boolean gtReceived = false;
        // Passes if any received message carries ground truth and names CLOUD as its provider; |=
        // keeps a match once one is found.
        for (Messages.ZaltarenMessage message : server.received) {
            gtReceived |= message.hasGt() && message.getProvider() == PositioningMode.CLOUD;
        }
        assertTrue(gtReceived);
    }

    @Test
    public void inPhoneTheEngineOnThePhoneAnswers() throws Exception {
        start(LocationRequest.IndoorProvider.INPHONE);
        provider.activeServer.groundTruthEvent = new GroundTruthEvent(3, 4, 2);

        await(() -> !poses.isEmpty());
        assertEquals(3, lastPose().getCartesianCoordinate().getX(), 1e-4);
        assertTrue(modes.contains("PHONE"));
        // An empty server log shows the phone mode answered without sending anything to the
        // server.
        assertTrue(server.received.isEmpty());
    }

    @Test
    public void hybridFallsBackToThePhoneWhenTheCloudIsLostAndReturnsWhenItIsBack() throws Exception {
        start(LocationRequest.IndoorProvider.HYBRID);
        provider.activeServer.groundTruthEvent = new GroundTruthEvent(12, 8, 2);
        await(() -> !poses.isEmpty());
        assertEquals("CLOUD", provider.activeServer.getDescriptor().name());

        String address = server.getAddress();
        // Closing the server is the loss of the cloud that the provider has to notice.
        server.close();
        // the phone starts from the last cloud location
        await(() -> provider.activeServer.getDescriptor().name().equals("PHONE") && modes.get(modes.size() - 1).equals("PHONE"));
        assertEquals(12, lastPose().getCartesianCoordinate().getX(), 1e-4);

        // Restarts a server on the old port, the part of the address after ':', since CloudServer
        // still points there; the test ends once the provider is back on CLOUD.
        server = PositioningServer.start(Integer.parseInt(address.substring(address.indexOf(':') + 1)));
        await(() -> provider.activeServer.getDescriptor().name().equals("CLOUD"));
    }

    @Test
    public void withoutNetworkHybridStartsOnThePhoneAndCloudReportsTheLoss() throws Exception {
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE));
        // The connected network info is kept so it can be restored at 186 after the active network
        // is set to null.
        NetworkInfo connected = ((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        start(LocationRequest.IndoorProvider.HYBRID);
        // With no network at the start, hybrid is expected to pick the phone at once, without
        // waiting.
        assertEquals("PHONE", provider.activeServer.getDescriptor().name());
        provider.stopUpdates(true);

        // no server answers: the statuses come only from the network
        server.close();
        network.setActiveNetworkInfo(connected);
        start(LocationRequest.IndoorProvider.CLOUD);
        // Runs what the start posted, so the statuses it causes are cleared next and only those
        // that follow the network loss are counted.
        shadowOf(Looper.getMainLooper()).idle();
        statuses.clear();
        network.setActiveNetworkInfo(null);
        // Advances the main looper's clock by 5 s, giving the provider time to report the lost
        // network.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // the stopped phone server may still hand in a last answer (CALCULATING): only the loss is counted
        assertEquals(1, java.util.Collections.frequency(statuses, LocationStatus.NO_CONNECTION));
    }

    @Test
    public void outOfBuildingAndInvalidResponsesGiveTheirStatuses() throws Exception {
        // no server answers: the responses come only from here
        server.close();
        start(LocationRequest.IndoorProvider.CLOUD);
        // Responses are fed straight to onResponse; this out-of-building one from the active CLOUD
        // server is expected to give USER_NOT_IN_BUILDING.
        provider.onResponse(Responses.Response.newBuilder().setProvider(PositioningMode.CLOUD)
                .setOutofbuilding(Responses.OutOfBuilding.newBuilder()).build());
        // a response of the server that is not active is dropped
        provider.onResponse(Responses.Response.newBuilder().setProvider(PositioningMode.INPHONE)
                .setOutofbuilding(Responses.OutOfBuilding.newBuilder()).build());
        provider.onResponse(Responses.Response.newBuilder().setProvider(PositioningMode.CLOUD)
                .setInvalid(Responses.Invalid.newBuilder()).build());

        // Exactly two statuses are expected, since the INPHONE response is dropped, and the list
        // comparison also checks their order.
        await(() -> statuses.size() == 2);
        assertEquals(java.util.Arrays.asList(LocationStatus.USER_NOT_IN_BUILDING, LocationStatus.CALCULATING), statuses);
    }
}
