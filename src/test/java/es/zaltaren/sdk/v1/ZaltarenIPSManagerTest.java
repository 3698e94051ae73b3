/*
 * Runs indoor positioning end to end under Robolectric. An SdkServer serves the building data, and
 * a PositioningServer takes the provider's messages and answers with poses. ZaltarenIPSManager's
 * pose receiver and sensor error listener collect the results into copy-on-write lists.
 * Robolectric does not run started services by itself, so runAndroid replays every start and stop
 * the SDK requested, creating or destroying ZaltarenService and updating ActivityManager's running
 * list, while polling the test's condition. Poses are driven by ground truth sent through the
 * service's binder, and start() sends one at (12, 8) on floor 10, then waits for the first pose.
 */
package es.zaltaren.sdk.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import cz.msebera.android.httpclient.Header;
import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.LocationStatus;
import es.zaltaren.sdk.location.fusion.config.Settings2;
import es.zaltaren.sdk.model.location.groundtruth.GroundTruthEvent;
import es.zaltaren.sdk.utils.support.status.ErrorReporter;
import es.zaltaren.sdk.v1.messages.Messages;
import es.zaltaren.sdk.v1.provider.cloud.CloudServer;
import standin.PositioningServer;
import standin.SdkServer;

/**
 * Indoor positioning from ZaltarenIPSManager through the location manager, ZaltarenService, the
 * provider and the positioning server stand-in, back to the pose receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class ZaltarenIPSManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write so that callbacks can append while the test thread reads the list.
     */
    private final List<ZaltarenLocation> poses = new CopyOnWriteArrayList<>();
    private final List<ZaltarenError> errors = new CopyOnWriteArrayList<>();
    private SdkServer sdkServer;
    private PositioningServer positioningServer;
    private ServiceController<ZaltarenService> service;
    private Intent serviceIntent;
    private ZaltarenIPSManager ips;
    private ZaltarenBuilding building;

    @Before
    public void setUp() throws Exception {
        sdkServer = new SdkServer(0, new File(SdkServer.DEFAULT_DATA), new File("target/v1-uploads"));
        positioningServer = PositioningServer.start(0);
        // Granted on the shadow application so that permission checks made during start see
        // ACCESS_FINE_LOCATION as held.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        ZaltarenLogin.setDashboardUrl("http://127.0.0.1:" + sdkServer.getPort());
        ZaltarenDataManager manager = ZaltarenLogin.login(app, "demo@example.com", "demo-api-key");
        // The CLOUD provider sends to this address, which the first test checks through
        // getPositioningaddress.
        CloudServer.setAddress(positioningServer.getAddress());

        final ZaltarenBuilding[] found = new ZaltarenBuilding[1];
        manager.fetchBuildings(new ZaltarenResponseHandler<ZaltarenBuilding>() {
            @Override public void onListReceived(List<ZaltarenBuilding> list) { found[0] = list.get(0); }
            @Override public void onErrorReceived(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) { }
        });
        Await.until(() -> found[0] != null);
        building = found[0];

        ips = new ZaltarenIPSManager(app);
        ips.setPoseReceiver(new ZaltarenPoseReceiver() {
            @Override public void onPoseReceived(ZaltarenLocation pose) { poses.add(pose); }
            @Override public void onInvalidPoseReceived(ZaltarenLocation rawLocation) { }
        });
        ips.setSensorErrorListener(new ZaltarenSensorErrorListener() {
            @Override public void onError(ZaltarenError error) { errors.add(error); }
        });
    }

    @After
    public void tearDown() throws Exception {
        // stop only asks Android to stop the service. runAndroid must process that request, until
        // service is null, before the servers close.
        ips.stop();
        runAndroid(() -> service == null);
        sdkServer.stop();
        positioningServer.close();
    }

    /** Android's part: runs the services that the SDK starts and stops, until the condition holds. */
    private void runAndroid(Callable<Boolean> condition) throws Exception {
        Await.until(() -> {
            // every stop asked for so far comes before a start that is still to come
            while (shadowOf(app).getNextStoppedService() != null) {
                // A stop request while no controller exists is simply consumed.
                if (service != null) {
                    service.destroy();
                    service = null;
                    // Keeps ActivityManager's running-service list in step, so a query no longer
                    // lists ZaltarenService.
                    setRunning(false);
                }
            }
            Intent started = shadowOf(app).getNextStartedService();
            // Only ZaltarenService starts are run; other started services are taken off the queue
            // and dropped.
            if (started != null && started.getComponent().getClassName().equals(ZaltarenService.class.getName())) {
                // Kept because it carries the LocationRequest the SDK passed, and because onBind
                // needs it in sendGroundTruth.
                serviceIntent = started;
                setRunning(true);
                // create and then startCommand with flags 0 and start id 1, as Android delivers a
                // first start.
                service = Robolectric.buildService(ZaltarenService.class, started).create().startCommand(0, 1);
            }
            return condition.call();
        });
    }

    /**
     * Replaces the shadow's service list with either ZaltarenService alone or an empty list.
     */
    private void setRunning(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, ZaltarenService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(running ? Collections.singletonList(info) : Collections.<ActivityManager.RunningServiceInfo>emptyList());
    }

    /** Ground truth through the bound service, as a calibration app sends it. */
    private boolean sendGroundTruth(float x, float y, long floor) {
        // Returns false while no service exists, so runAndroid keeps polling until the service is
        // up and accepts the event.
        return service != null && ((ZaltarenService.GroundTruthBinder) service.get().onBind(serviceIntent))
                .getService().send(new GroundTruthEvent(x, y, floor));
    }

    private void start() throws Exception {
        ips.start(building, new ZaltarenPositioningOptions.Builder()
                .setZaltarenLocationProvider(ZaltarenPositioningOptions.ZaltarenLocationProvider.CLOUD).build());
        // Two waits: first until the newly started service accepts ground truth, then until a pose
        // from it comes back.
        runAndroid(() -> sendGroundTruth(12, 8, 10));
        runAndroid(() -> !poses.isEmpty());
    }

    @Test
    public void posesFromThePositioningServerReachThePoseReceiver() throws Exception {
        start();
        ZaltarenLocation pose = poses.get(0);
        assertEquals(12f, pose.x, 1e-3);
        assertEquals(8f, pose.y, 1e-3);
        assertEquals("10", pose.getExtras().getString("floor"));
        assertTrue(ips.isRunning());
        assertEquals(positioningServer.getAddress(), ips.getPositioningaddress());
        boolean groundTruthReceived = false;
        // Scans every message the positioning server received for a ground-truth part with x 12,
        // which shows the event went out over the connection.
        for (Messages.ZaltarenMessage message : positioningServer.received) {
            groundTruthReceived |= message.hasGt() && message.getGt().getX() == 12f;
        }
        assertTrue(groundTruthReceived);

        ips.stop();
        // Waits for the service to be destroyed before isRunning is checked.
        runAndroid(() -> service == null);
        assertFalse(ips.isRunning());
    }

    @Test
    public void posesSnapToTheRouteBeingFollowed() throws Exception {
        start();
        // A route of one segment from (10,10) to (20,10) on floor 10.
        ips.adjustLocationToRoute(Arrays.asList(new ZaltarenFloorPoint(10f, 10f, 10), new ZaltarenFloorPoint(20f, 10f, 10)));
        assertTrue(ips.isAdjustingLocation());
        poses.clear();
        // Ground truth at (11, 8.5) lies 1.5 off the segment: x is kept and y snaps to the
        // segment's 10.
        runAndroid(() -> sendGroundTruth(11, 8.5f, 10));
        runAndroid(() -> !poses.isEmpty() && poses.get(poses.size() - 1).x == 11f);
        assertEquals(10f, poses.get(poses.size() - 1).y, 1e-3);

        // 2 m off the segment, 8 m past its start, the pose snaps too; ping is the time since the last pose
        runAndroid(() -> sendGroundTruth(18, 8, 10));
        runAndroid(() -> poses.get(poses.size() - 1).x == 18f);
        assertEquals(10f, poses.get(poses.size() - 1).y, 1e-3);
        assertTrue(poses.get(poses.size() - 1).ping > 0);
        ips.stopAdjustingLocation();
        assertFalse(ips.isAdjustingLocation());
    }

    @Test
    public void changingBuildingOrSensorsRestartsTheServiceWithTheNewRequest() throws Exception {
        // useBle returns false before start and true once running, when the changed request
        // restarts the service.
        assertFalse(ips.useBle(false));
        start();
        assertTrue(ips.useBle(false));
        // runAndroid replaces serviceIntent on each start it runs, so this holds only after the
        // restart carrying useBle false has been run.
        runAndroid(() -> !((LocationRequest) serviceIntent.getParcelableExtra(ZaltarenService.EXTRA_LOCATION_REQUEST)).useBle());
        assertFalse(ips.usingBLE());
        assertTrue(ips.usingWifi());
        // the restarted service sets the scanners' flags, which they read crosswise: BeaconScanner
        // scans while isWifiEnabled, WifiScanner while isBeaconEnabled
        runAndroid(() -> !Settings2.isWifiEnabled());
        assertTrue(Settings2.isBeaconEnabled());

        assertTrue(ips.useWifi(false));
        runAndroid(() -> !((LocationRequest) serviceIntent.getParcelableExtra(ZaltarenService.EXTRA_LOCATION_REQUEST)).useWifi());

        // changeBuilding returns true even for the same building. The next pose then reports floor
        // 11 from ground truth at (3,4).
        assertTrue(ips.changeBuilding(building));
        poses.clear();
        runAndroid(() -> sendGroundTruth(3, 4, 11));
        runAndroid(() -> !poses.isEmpty());
        assertEquals("11", poses.get(0).getExtras().getString("floor"));
    }

    @Test
    public void sensorStatusesReachTheErrorListener() throws Exception {
        start();
        // Statuses are reported straight through ErrorReporter. BLE_NOT_AVAILABLE reaches the
        // listener as BT_NOT_AVAILABLE, and USER_NOT_IN_BUILDING keeps its name with type WARNING,
        // in reporting order.
        ErrorReporter.report(LocationStatus.BLE_NOT_AVAILABLE);
        ErrorReporter.report(LocationStatus.USER_NOT_IN_BUILDING);
        runAndroid(() -> errors.size() >= 2);
        assertEquals(ZaltarenError.BT_NOT_AVAILABLE, errors.get(0).errorId);
        assertEquals(ZaltarenError.USER_NOT_IN_BUILDING, errors.get(1).errorId);
        assertEquals("WARNING", errors.get(1).type);
    }
}
