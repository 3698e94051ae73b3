/*
 * Checks that with dead reckoning on, the cloud provider holds back the server's pose and instead
 * broadcasts locations the tracker derives from it step by step. The SDK is initialised with an
 * API key, and the cloud address points at a positioning server that is closed at once. The only
 * server pose is therefore the one handed to provider.onResponse directly. Synthetic accelerations
 * pushed into SensorStateHub make the steps. A LocalBroadcastManager receiver on ZALTAREN_POSE
 * collects the Location extras, and the main looper is idled before each assertion so queued
 * broadcasts are delivered.
 */
package es.zaltaren.sdk.v1.nat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.internal.logging.RecordingSession;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.fusion.SensorStateHub;
import es.zaltaren.sdk.location.fusion.sample.Acceleration;
import es.zaltaren.sdk.location.message.MessageConstants;
import es.zaltaren.sdk.location.messaging.MessageFactory;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.model.location.Dimensions;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.model.location.building.MapInfo;
import es.zaltaren.sdk.v1.messages.Responses;
import es.zaltaren.sdk.v1.proto.PositioningMode;
import es.zaltaren.sdk.v1.provider.ZaltarenLocationProvider;
import es.zaltaren.sdk.v1.provider.cloud.CloudServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PositioningServer;

@RunWith(RobolectricTestRunner.class)
public class DeadReckoningTrackerTest {

    /** One step, as MotionSensorListener hands accelerations on (dt in accuracy). */
    private static void step() {
        // 25 samples 0.02 s apart span 0.5 s, one full cycle of a 2 Hz bounce of amplitude 3
        // around gravity, which the test counts as a single step.
        for (int i = 0; i < 25; i++) {
            float bounce = (float) (3 * Math.sin(2 * Math.PI * 2 * i * 0.02));
            SensorStateHub.getInstance().setAcceleration(
                    new Acceleration(i, new float[]{0, 0, 9.81f + bounce}, 0.02f));
        }
    }

    @Test
    public void stepsMoveTheServerPoseAndArriveAsLocations() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ZaltarenSdk.init(context);
        ZaltarenSdk.configuration().setApiKey("user@example.com", "key");
        // no positioning server answers: the server's pose comes from here
        PositioningServer server = PositioningServer.start(0);
        CloudServer.setAddress(server.getAddress());
        server.close();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
        final List<Location> poses = new CopyOnWriteArrayList<>();
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                poses.add((Location) intent.getParcelableExtra("es.zaltaren.sdk.v1.provider.ZALTAREN_LOCATION"));
            }
        }, new IntentFilter("ZALTAREN_POSE"));
        Building building = new Building.Builder().center(new Coordinate(40.0, -3.0))
                .dimensions(new Dimensions(100, 50)).rotation(Angle.EMPTY).identifier("7").build();
        MapInfo.Builder mapInfo = new MapInfo.Builder();
        mapInfo.buildingId = "7";
        mapInfo.floorId = "2";
        InertialSensorSource sensors = new InertialSensorSource(true);
        ZaltarenLocationProvider provider = new ZaltarenLocationProvider(context, new MessageFactory(1),
                new RecordingSession(context, "2"), new MessageConstants())
                .initialize(building, mapInfo.build(), context, broadcasts);
        // useDeadReckoning(true) is what the assertion below relies on to keep the server's pose
        // from being broadcast directly.
        provider.requestLocationUpdates(new LocationRequest.Builder().buildingIdentifier("7")
                .indoorProvider(LocationRequest.IndoorProvider.CLOUD).useDeadReckoning(true).build(), true);

        // A converged CLOUD positioning for building 7, level 2, at (12, 8). No yaw is set, so it
        // is 0 and steps advance along x.
        provider.onResponse(Responses.Response.newBuilder().setProvider(PositioningMode.CLOUD)
                .setPositioning(Responses.Positioning.newBuilder().setBuilding(7).setLevel(2).setConverged(true)
                        .setPose(Responses.Pose.newBuilder().setX(12).setY(8))).build());
        // Idling the main looper delivers any queued broadcast, so an empty list means none was
        // sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("with dead reckoning the server's pose is not broadcast", poses.isEmpty());

        // Each step is followed by 120 ms, longer than the tracker's 100 ms period, so every
        // step's pose passes separately.
        for (int i = 0; i < 3; i++) {
            step();
            // the tracker passes one pose per 100 ms
            Thread.sleep(120);
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, poses.size());
        Location last = poses.get(2);
        // x grows by 0.7 per step from the server's 12, giving 14.1, while y stays at 8 and the
        // floor stays the server's level 2.
        assertEquals(12 + 3 * 0.7, last.getCartesianCoordinate().getX(), 0.01);
        assertEquals(8, last.getCartesianCoordinate().getY(), 0.01);
        assertEquals("2", last.getFloorIdentifier());
        provider.stopUpdates(true);
        sensors.stop();
    }
}
