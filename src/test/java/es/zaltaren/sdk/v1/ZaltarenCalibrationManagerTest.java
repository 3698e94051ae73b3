/*
 * These Robolectric tests cover ZaltarenCalibrationManager from end to end. They record a walk of
 * floor points with wifi scans, validate and report it, save it to disk as a delimited
 * CalibrationRecord, list and delete saved files, and upload them to a local SdkServer. setUp
 * initialises the SDK, sets the API key, builds a manager for building "1" (100 by 50 m) and
 * deletes any calibrations saved by earlier tests, so counts start at zero. Wifi scans go in
 * through the shared SensorStateHub singleton. The calibration service's queued command is run by
 * hand with runService. recordAndSave records one standard walk.
 */
package es.zaltaren.sdk.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.calibration.CalibrationListener;
import es.zaltaren.sdk.calibration.ErrorCode;
import es.zaltaren.sdk.internal.InternalComponents;
import es.zaltaren.sdk.location.fusion.SensorStateHub;
import es.zaltaren.sdk.location.fusion.SensorsController;
import es.zaltaren.sdk.location.fusion.sample.WifiSample;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.model.location.Dimensions;
import es.zaltaren.sdk.v1.proto.calibration.model.CalibrationEvent;
import es.zaltaren.sdk.v1.proto.calibration.model.CalibrationRecord;
import standin.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class ZaltarenCalibrationManagerTest {

    private Context context;
    /**
     * Callback log in the form "wifi 3", "distance 20.0" or "error CODE", which the tests search
     * for.
     */
    private final List<String> heard = new ArrayList<>();
    private ZaltarenCalibrationManager manager;

    /**
     * Only distance, wifi, BLE and error callbacks are logged. Pedometer and speed updates are
     * ignored.
     */
    private final CalibrationListener listener = new CalibrationListener() {
        @Override public void onPedometerSpeedUpdate(float steps) { }
        @Override public void onDistanceCalibratedUpdate(float meters) { heard.add("distance " + meters); }
        @Override public void onSpeedUpdate(float speed) { }
        @Override public void onWifiScanned(int wifiScans) { heard.add("wifi " + wifiScans); }
        @Override public void onBleScanned(int bleScans) { heard.add("ble " + bleScans); }
        @Override public void onError(ErrorCode errorCode) { heard.add("error " + errorCode); }
    };

    @Before
    public void setUp() {
        ZaltarenSdk.init(RuntimeEnvironment.getApplication());
        // the SDK keeps the context of its first init, and saves there
        context = InternalComponents.getAppContext();
        ZaltarenSdk.configuration().setApiKey("demo@example.com", "demo-api-key");
        Building building = new Building.Builder().identifier("1").center(new Coordinate(40.0, -3.0))
                .dimensions(new Dimensions(100, 50)).rotation(Angle.EMPTY).build();
        manager = ZaltarenDataManager.getZaltarenDataManager().getCalibrationManager(new ZaltarenBuilding(building));
        // Saved calibrations live in the app context's storage and outlast a test, so they are
        // removed before each one.
        manager.deleteCalibrations(manager.getSavedCalibrations(context));
    }

    /**
     * Publishes one wifi sample timestamped now, with the given number of access points. Levels
     * run -60, -61, and so on. BSSIDs end in "0" plus the index, so scanWifi(3) gives ...:00,
     * ...:01 and ...:02, which stay distinct for up to ten access points.
     */
    static void scanWifi(int accessPoints) {
        List<ScanResult> results = new ArrayList<>();
        for (int i = 0; i < accessPoints; i++) {
            ScanResult result = new ScanResult();
            result.BSSID = "00:11:22:33:44:0" + i;
            result.level = -60 - i;
            results.add(result);
        }
        SensorStateHub.getInstance().setWifi(new WifiSample(System.currentTimeMillis(), results));
    }

    /**
     * Pauses 5 ms so consecutive points are not added in the same millisecond. The point is always
     * on floor 2, and addPoint must accept it.
     */
    private void walkTo(float x, float y) throws InterruptedException {
        Thread.sleep(5);
        assertTrue(manager.addPoint(new ZaltarenFloorPoint(x, y, 2)));
    }

    /** Runs the calibration service's next command, as Android would, and gives the sensors' state. */
    private SensorsController.State runService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // onHandleIntent is called directly on a created service, so the command runs
        // synchronously before the sensor state is read.
        Robolectric.buildIntentService(CalibrationService.class, intent).create().get().onHandleIntent(intent);
        return InternalComponents.getSensorRegistry().state;
    }

    private List<ZaltarenCalibration> recordAndSave() throws InterruptedException {
        return recordAndSave(10);
    }

    private List<ZaltarenCalibration> recordAndSave(int floor) throws InterruptedException {
        // The standard walk starts at (10, 10), scans 2 access points, then walks to (10, 20) and
        // (20, 20): two 10 m legs, 20 m in all. Only the starting point uses the floor argument.
        manager.startNewCalibrationAt(context, new ZaltarenFloorPoint(10f, 10f, floor), true, true, true, true, listener);
        scanWifi(2);
        walkTo(10, 20);
        walkTo(20, 20);
        assertTrue(manager.stopAndSaveToDisk());
        // The list holds every calibration saved so far, not just this one.
        return manager.getSavedCalibrations(context);
    }

    /**
     * Counts the record's events that carry a position, which the tests expect to equal the number
     * of points kept.
     */
    private static int positions(CalibrationRecord.Builder record) {
        int count = 0;
        for (CalibrationEvent event : record.getEventList()) {
            count += event.hasPosition() ? 1 : 0;
        }
        return count;
    }

    @Test
    public void recordsAWalkSavesListsAndDeletesIt() throws Exception {
        manager.startNewCalibrationAt(context, new ZaltarenFloorPoint(10f, 10f, 2), true, true, true, true, listener);
        // startNewCalibrationAt only queues a service start. Running that command is what moves
        // the sensors to STARTED.
        assertEquals(SensorsController.State.STARTED, runService());
        scanWifi(2);
        walkTo(10, 20);
        scanWifi(3);
        walkTo(20, 20);

        assertTrue(manager.isCalibrating());
        assertEquals(null, manager.errorCode());
        assertTrue(manager.isValidCalibration());
        CalibrationReport report = manager.report();
        // Three points are the start plus two walked points. The distance is 10 + 10 = 20 m. The
        // access point count is 2 + 3 = 5, scan by scan, even though two BSSIDs repeat.
        assertEquals(3, report.getPoints());
        assertEquals(20f, report.getDistanceMeters(), 1e-4);
        assertEquals(5, report.getNumWifiAps());
        assertTrue(heard.contains("wifi 3"));
        assertTrue(heard.contains("distance 20.0"));

        // the last point goes, with its position in the record, and recording stops
        manager.removeLastPoint();
        assertFalse(manager.isCalibrating());
        assertEquals(2, manager.getCalibration().segments.size());
        assertEquals(2, positions(manager.getCalibration().recordBuilder));

        assertTrue(manager.stopAndSaveToDisk());
        // Running the command queued by the stop brings the sensors back to INITIALIZED.
        assertEquals(SensorsController.State.INITIALIZED, runService());
        List<ZaltarenCalibration> saved = manager.getSavedCalibrations(context);
        assertEquals(1, saved.size());
        assertEquals(2, saved.get(0).getFloorId());
        assertEquals("1", saved.get(0).getBuildingIdentifier());
        // The timestamps are compared after integer division by 1000, so only whole seconds must
        // match.
        assertEquals(manager.getCurrentCalibration().getTimestamp().getTime() / 1000,
                saved.get(0).getTimestamp().getTime() / 1000);
        try (InputStream in = new FileInputStream(saved.get(0).file)) {
            // The file holds a length-prefixed record, and parseDelimitedFrom reads the first one.
            CalibrationRecord record = CalibrationRecord.parseDelimitedFrom(in);
            // The building identifier "1" is stored as the number 1, while the floor is stored as
            // the string "2".
            assertEquals(1, record.getBuildingId());
            assertEquals("2", record.getFloorId());
            assertTrue(record.getHeader().getWifiEnabled());
            assertEquals(2, positions(record.toBuilder()));
        }

        manager.deleteCalibrations(saved);
        assertEquals(0, manager.getNumberOfSavedCalibrations(context));
    }

    @Test
    public void uploadsSavedAndSelectedCalibrationsAndReportsServerErrors() throws Exception {
        // Port 0 lets the server choose a free port, which feeds the dashboard URL. Uploaded files
        // land under target/v1-uploads.
        SdkServer server = new SdkServer(0, new File(SdkServer.DEFAULT_DATA), new File("target/v1-uploads"));
        ZaltarenLogin.setDashboardUrl("http://127.0.0.1:" + server.getPort());
        final List<Object> results = new ArrayList<>();
        ZaltarenCalibrationManager.UploadCalibrationCallback callback = new ZaltarenCalibrationManager.UploadCalibrationCallback() {
            @Override public void onUploadSuccess(List<ZaltarenCalibration> uploaded) { results.add(uploaded.size()); }
            @Override public void onUploadError(NetworkMessage error) { results.add("error " + error.getStatusCode()); }
        };
        try {
            // an uploaded calibration moves off the phone
            List<ZaltarenCalibration> saved = recordAndSave();
            manager.uploadSelectedCalibrations(context, saved, callback);
            // Await.until keeps running the main looper until the callback has reported.
            Await.until(() -> results.size() == 1);
            assertTrue(new File("target/v1-uploads/calibrations/demo@example.com/" + saved.get(0).getFilename()).exists());
            // A successful upload removes the local copy, so no saved calibration is left.
            assertEquals(0, manager.getSavedCalibrations(context).size());

            // a refused one stays
            recordAndSave();
            // With a wrong key, the upload is refused with 401 and the file stays. Restoring the
            // key and uploading again sends it, giving the second 1.
            ZaltarenSdk.configuration().setApiKey("demo@example.com", "a-wrong-key");
            manager.uploadSavedCalibrations(context, callback);
            Await.until(() -> results.size() == 2);
            ZaltarenSdk.configuration().setApiKey("demo@example.com", "demo-api-key");
            manager.uploadSavedCalibrations(context, callback);
            Await.until(() -> results.size() == 3);

            recordAndSave();
            // The server is stopped before the upload, so the request fails at the connection and
            // reports status 0.
            server.stop();
            manager.uploadSavedCalibrations(context, callback);
            Await.until(() -> results.size() == 4);
            // a lost connection is an I/O failure, code 0
            assertEquals(Arrays.asList(1, "error 401", 1, "error 0"), results);
            // Only the calibration that failed to upload remains on the phone.
            assertEquals(1, manager.getSavedCalibrations(context).size());
        } finally {
            // Stops the server even when an assertion fails; the try block may already have
            // stopped it.
            server.stop();
        }
    }

    @Test
    public void uploadsOnePostPerFloorAndTheCalibrationsWithoutABuildingApart() throws Exception {
        SdkServer server = new SdkServer(0, new File(SdkServer.DEFAULT_DATA), new File("target/v1-uploads"));
        ZaltarenLogin.setDashboardUrl("http://127.0.0.1:" + server.getPort());
        final List<Object> results = new ArrayList<>();
        try {
            // Two walks on building "1", on floors 10 and 11. The manager is then switched to
            // building "-1" for a walk on floor 1, and the list read through the new manager holds
            // all three.
            recordAndSave(10);
            List<ZaltarenCalibration> saved = recordAndSave(11);
            manager = ZaltarenCalibrationManager.getInstance(new Building.Builder().identifier("-1")
                    .center(new Coordinate(40.0, -3.0)).dimensions(new Dimensions(100, 50)).rotation(Angle.EMPTY).build());
            saved = recordAndSave(1);
            assertEquals(3, saved.size());
            manager.uploadSavedCalibrations(context, new ZaltarenCalibrationManager.UploadCalibrationCallback() {
                @Override public void onUploadSuccess(List<ZaltarenCalibration> uploaded) { results.add(uploaded.size()); }
                @Override public void onUploadError(NetworkMessage error) { results.add("error " + error.getStatusCode()); }
            });
            Await.until(() -> results.size() == 3);
            // Three posts of one calibration each: one per floor of building "1" and one for the
            // building-less calibration.
            assertEquals(Arrays.asList(1, 1, 1), results);
            for (ZaltarenCalibration calibration : saved) {
                // without a building the files go to the building named by the floor
                String folder = calibration.getBuildingIdentifier().equals("-1") ? "files/1/" : "calibrations/demo@example.com/";
                assertTrue(new File("target/v1-uploads/" + folder + calibration.getFilename()).exists());
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void aCalibrationOnABasementFloorLoadsBack() throws Exception {
        // A negative floor number survives saving and loading.
        assertEquals(-1, recordAndSave(-1).get(0).getFloorId());
    }

    @Test
    public void aCalibrationWithoutSignalsOrWithOnePointIsNotValid() throws Exception {
        // No scan happens before the point is added, so the walk fails with EMPTY_SCAN, has no
        // report and cannot be saved.
        manager.startNewCalibrationAt(context, new ZaltarenFloorPoint(10f, 10f, 2), true, true, true, true, listener);
        walkTo(10, 20);
        assertEquals(ErrorCode.EMPTY_SCAN, manager.errorCode());
        assertFalse(manager.isValidCalibration());
        assertNull(manager.report());
        assertFalse(manager.stopAndSaveToDisk());

        manager.startNewCalibrationAt(context, new ZaltarenFloorPoint(10f, 10f, 2), true, true, true, true, listener);
        // A single scan of one access point after the restart is reported as NOT_ENOUGH_SCANS, and
        // saving is still refused.
        scanWifi(1);
        assertEquals(ErrorCode.NOT_ENOUGH_SCANS, manager.errorCode());
        assertFalse(manager.stopAndSaveToDisk());

        // After cancel, the manager is no longer recording, addPoint is rejected and nothing has
        // been saved.
        manager.cancel();
        assertFalse(manager.isCalibrating());
        assertFalse(manager.addPoint(new ZaltarenFloorPoint(1f, 1f, 2)));
        assertEquals(0, manager.getSavedCalibrations(context).size());
    }
}
