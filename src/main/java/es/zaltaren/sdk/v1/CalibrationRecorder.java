/*
 * Records a calibration walk. The recorder subscribes to SensorStateHub when it is built, and each
 * accepted call to recordPosition closes the current segment at the given map point and opens a
 * new one. Sensor callbacks add their samples to the open CalibrationStep and, as protobuf events,
 * to one CalibrationRecord builder. Samples are kept only while recording is true and at least one
 * position exists, but beacon and wifi callbacks always feed the timeout trackers and the
 * listener. saveCalibration drops the still-open segment, checks that some wifi or BLE result
 * exists and writes the record as one length-delimited message to a .calib file. The static upload
 * methods read those files back, split them by building and floor, and post each group through the
 * shared CommunicationService.
 */
package es.zaltaren.sdk.v1;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Handler;

import es.zaltaren.sdk.calibration.CalibrationListener;
import es.zaltaren.sdk.calibration.ErrorCode;
import es.zaltaren.sdk.communication.fetch.CommunicationService;
import es.zaltaren.sdk.communication.fetch.PostRequester;
import es.zaltaren.sdk.communication.net.service.ResourceLocator;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.location.fusion.SensorStateHub;
import es.zaltaren.sdk.location.fusion.config.Settings2;
import es.zaltaren.sdk.location.fusion.sample.Acceleration;
import es.zaltaren.sdk.location.fusion.sample.BeaconSample;
import es.zaltaren.sdk.location.fusion.sample.ImuSample;
import es.zaltaren.sdk.location.fusion.sample.MagneticSample;
import es.zaltaren.sdk.location.fusion.sample.MotionSample;
import es.zaltaren.sdk.location.fusion.sample.WifiSample;
import es.zaltaren.sdk.model.location.BeaconFilter;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.utils.support.BeaconIdentifierUtils;
import es.zaltaren.sdk.utils.support.FileUtils;
import es.zaltaren.sdk.v1.proto.IdentifierMessage;
import es.zaltaren.sdk.v1.proto.calibration.model.CalibrationEvent;
import es.zaltaren.sdk.v1.proto.calibration.model.CalibrationHeader;
import es.zaltaren.sdk.v1.proto.calibration.model.CalibrationRecord;
import es.zaltaren.sdk.v1.proto.calibration.model.MotionData;
import es.zaltaren.sdk.v1.proto.calibration.model.PositionData;
import es.zaltaren.sdk.v1.proto.calibration.model.Vector3;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.altbeacon.beacon.Beacon;

public class CalibrationRecorder implements SensorStateHub.Listener {

    private static final String TAG = CalibrationRecorder.class.getSimpleName();
    /**
     * Created when the class is initialized, so upload retries are posted to the looper of that
     * thread.
     */
    private final static Handler mainHandler = new Handler();
    /**
     * One step per accepted position; the last entry is still open, with endTime 0, and receives
     * every new sample.
     */
    final ArrayList<CalibrationStep> segments = new ArrayList<>();
    final ZaltarenCalibration calibration;
    /**
     * Start of the current pedometer speed window; 0 means no motion sample has been stored yet.
     */
    long lastSpeedTime;
    /**
     * Scaled distance gathered within the current one-second speed window.
     */
    float stepDistance;
    /**
     * Previous motion coordinate; it is set together with lastSpeedTime, so it is never null when
     * distanceTo reads it.
     */
    CartesianCoordinate lastCoordinate;
    /**
     * Running sum of the straight-line lengths of closed segments, reported through
     * onDistanceCalibratedUpdate.
     */
    float totalDistance;
    /**
     * Both trackers receive every scan, whether or not recording is on; when both report a
     * timeout, recordPosition ends the session.
     */
    TimeoutTracker<ScanResult> wifiScanner;
    TimeoutTracker<Beacon> beaconScanner;
    CalibrationListener listener;
    /**
     * Used to flip the y axis of incoming positions into Cartesian orientation.
     */
    private float mapHeight;
    /**
     * Taken from the gyroX field of the previous motion sample, so each sample is stored with the
     * scale of the one before it and the first with 0.
     */
    private float stepScale;
    private boolean recordMagnetometer;
    private boolean recordAccelerometer;
    /**
     * Invoked once both scanners time out, after the recorder has detached itself.
     */
    private Stoppable stoppable;
    /**
     * Shared by every instance and every static upload; it must be set through setCommunicator
     * before any upload runs.
     */
    private static CommunicationService communicator;

    /**
     * Collects every archived event in arrival order; saveCalibration builds and writes it once.
     */
    CalibrationRecord.Builder recordBuilder;

    /**
     * Starts false; samples are archived and positions accepted only while it is true.
     */
    boolean recording;

    /**
     * Builds the record header, publishes the beacon identifiers to the shared Settings2 instance
     * and subscribes to sensor callbacks; buildingId must parse as a long, or Long.parseLong
     * throws.
     */
    protected CalibrationRecorder(String macAddress, String buildingId, int floorId,
                                  float mapWidthMeters, float mapHeightMeters, List<BeaconFilter> beaconFilters,
                                  boolean recordMagnetometer, boolean recordAccelerometer,
                                  TimeoutTracker<Beacon> beaconScanner,
                                  TimeoutTracker<ScanResult> wifiScanner,
                                  Stoppable stoppable) {
        // Strips colons and upper-cases, so "0a:1b" becomes "0A1B"; this form is used both for the
        // calibration and for the header device id.
        macAddress = macAddress.replace(":", "").toUpperCase();
        calibration = new ZaltarenCalibration(macAddress, buildingId, floorId, new Date());
        mapHeight = mapHeightMeters;
        this.beaconScanner = beaconScanner;
        this.wifiScanner = wifiScanner;
        this.recordMagnetometer = recordMagnetometer;
        this.recordAccelerometer = recordAccelerometer;
        this.stoppable = stoppable;

        recordBuilder = CalibrationRecord.newBuilder().setBuildingId(Long.parseLong(buildingId)).setFloorId(String.valueOf(floorId))
                .setStartTime(System.currentTimeMillis())
                .setWidth(mapWidthMeters)
                .setHeight(mapHeightMeters);

        // Must follow the builder's creation above, because it sets the header on recordBuilder.
        configureRecordBuilder(macAddress, beaconFilters, recordMagnetometer);

        Settings2.getInstance().beaconIdentifiers = BeaconIdentifierUtils.toIdentifiers(beaconFilters);

        // Registration comes last, so callbacks arrive only after every field above is set.
        SensorStateHub.getInstance().addListener(this);
    }

    /**
     * Wraps each .calib file in the app's calibrations directory in a ZaltarenCalibration;
     * File.listFiles guarantees no order, so neither does the result.
     */
    static List<ZaltarenCalibration> loadCalibrations(final Context context) {
        final File[] files = FileUtils.getAppDataDir(context, "calibrations").listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String name) {
                return name.endsWith(".calib");
            }
        });
        final List<ZaltarenCalibration> chainedFiles = new ArrayList<>();
        for (File f : files) {
            ZaltarenCalibration cal = new ZaltarenCalibration(f);
            chainedFiles.add(cal);
        }
        return chainedFiles;
    }

    /**
     * Uploads every .calib file found in the calibrations directory, split first by building and
     * then by floor.
     */
    static void uploadAllCalibrations(final Context context, final ZaltarenCalibrationManager.UploadCalibrationCallback callback) {
        final File[] localFiles = FileUtils.getAppDataDir(context, "calibrations").listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String name) {
                return name.endsWith(".calib");
            }
        });
        final List<ZaltarenCalibration> calibrations = new ArrayList<>();
        for (File f : localFiles) {
            ZaltarenCalibration cal = new ZaltarenCalibration(f);
            calibrations.add(cal);
        }
        uploadByBuilding(context, calibrations, callback);
    }

    /**
     * Uploads only the given calibrations whose getFilename equals the name of a .calib file now
     * on disk; a null or empty list returns at once and no callback fires.
     */
    static void uploadCalibrations(final Context context,
                                   List<ZaltarenCalibration> calFiles, final ZaltarenCalibrationManager.UploadCalibrationCallback callback) {
        if (calFiles == null || calFiles.isEmpty()) {
            return;
        }
        String[] localFiles = FileUtils.getAppDataDir(context, "calibrations").list(new FilenameFilter() {
            @Override
            public boolean accept(File file, String name) {
                return name.endsWith(".calib");
            }
        });

        List<ZaltarenCalibration> calibrations = new ArrayList<>();
        // The nested scan keeps the on-disk order, and a calibration listed twice in calFiles is
        // added twice.
        for (String fileName : localFiles) {
            for (ZaltarenCalibration cal : calFiles) {
                if (cal.getFilename().equals(fileName)) {
                    calibrations.add(cal);
                }
            }
        }
        uploadByBuilding(context, calibrations, callback);
    }

    /**
     * Groups calibrations by floor in order of first appearance, so [1,1,2,1] yields two groups
     * and each floor is uploaded once.
     */
    private static void uploadByFloor(final Context context, final List<ZaltarenCalibration> calibrations, Boolean allCalibrations, final ZaltarenCalibrationManager.UploadCalibrationCallback callback) {
        List<Integer> floors = new ArrayList<>();
        for (ZaltarenCalibration cal : calibrations) {
            int floor = cal.getFloorId();
            if (!floors.contains(floor)) {
                floors.add(floor);
            }
        }
        // i counts processed floors, so more_data is true for every floor but the last: floors [1,
        // 2, 3] send true, true, false.
        int i = 0;
        for (final int floor : floors) {
            i++;
            final List<ZaltarenCalibration> floorCalibrations = new ArrayList<>();
            final List<File> files = new ArrayList<>();
            for (ZaltarenCalibration cal : calibrations) {
                if (cal.getFloorId() == floor) {
                    floorCalibrations.add(cal);
                    files.add(cal.file);
                }
            }
            // Calibrations with a building are posted per floor with the first calibration's
            // building id; the others go through the file upload, keyed by the floor value.
            if (allCalibrations) {
                uploadFloorCalibrations(context, Integer.valueOf(calibrations.get(0).getBuildingIdentifier()), floor,
                        i != floors.size(),
                        files, floorCalibrations, callback);
            } else {
                uploadBuildingCalibrations(context, floor, files, floorCalibrations, callback);
            }
        }
    }

    /**
     * Replaces the service for all later uploads, including pending retries, because those read
     * the field when they run.
     */
    public static synchronized void setCommunicator(CommunicationService communicator) {
        CalibrationRecorder.communicator = communicator;
    }

    /**
     * Fills the header with the device id, the OS and SDK version strings, the sensor flags and
     * one identifier per beacon filter UUID.
     */
    private void configureRecordBuilder(String macAddress, List<BeaconFilter> beaconFilters, boolean recordMagnetometer) {
        CalibrationHeader.Builder header = CalibrationHeader.newBuilder()
                .setDeviceId(macAddress)
                .setOsVersion("Android " + Build.VERSION.RELEASE + " API " + Build.VERSION.SDK_INT)
                .setSdkVersion("Android 2.9.0 (build 20170918_133938)");

        header.setBeaconEnabled(Settings2.getInstance().isWifiEnabled());
        header.setWifiEnabled(Settings2.getInstance().isBeaconEnabled());
        header.setMagnetometerEnabled(recordMagnetometer);
        for (BeaconFilter f : beaconFilters) {
            header.addBeaconIdentifier(IdentifierMessage.newBuilder().setIdentifier(f.getUuid()).build());
        }

        recordBuilder.setHeader(header.build());
    }

    /**
     * Deletes each calibration's file when it is non-null and exists; calibrations without a file
     * are skipped.
     */
    static void deleteCalibrationFiles(List<ZaltarenCalibration> calibrations) {
        for (ZaltarenCalibration cal : calibrations) {
            File f = cal.file;
            if (f != null && f.exists()) {
                f.delete();
            }
        }
    }

    /**
     * Sends all files in one call through the communicator; on success each file is copied to
     * external storage under calibrations/uploaded before onUploadSuccess runs.
     */
    private static void uploadBuildingCalibrations(final Context context, final int buildingId, final List<File> files,
                                                   final List<ZaltarenCalibration> calibrations,
                                                   final ZaltarenCalibrationManager.UploadCalibrationCallback callback) {
        es.zaltaren.sdk.utils.Handler<byte[]> callback1 = new es.zaltaren.sdk.utils.Handler<byte[]>() {
            @Override
            public void onSuccess(byte[] data) {

                for (ZaltarenCalibration cal : calibrations) {
                    try {
                        FileUtils.copyToExternal(cal.file, "calibrations/uploaded");
                    } catch (IOException e) {
                        // the uploaded copy is optional
                    }
                }
                callback.onUploadSuccess(calibrations);
            }

            @Override
            public void onFailure(final Error error) {
                try {
                    // For error code 3001 the same upload runs again after 10 seconds, yet the
                    // error is still reported below, so the callback can see an error followed by
                    // a later success.
                    if (error.getCode() == 3001) {
                        //Try it again in 10 seconds
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                uploadBuildingCalibrations(context, buildingId, files, calibrations, callback);
                            }
                        }, 10000);
                    }
                } catch (Exception e) {
                    // retry scheduling failures are ignored
                }
                NetworkMessage.Params params = new NetworkMessage.Params();
                params.code = error.getCode();
                params.message = error.getMessage();
                NetworkMessage message = new NetworkMessage(params);
                callback.onUploadError(message);
            }

        };
        communicator.uploadFiles(buildingId, files, callback1);
    }

    /**
     * Posts one floor's files as multipart under the field name file[], with building_id, floor_id
     * and more_data parameters; success and failure are handled as in uploadBuildingCalibrations,
     * including the 10-second retry on code 3001.
     */
    private static void uploadFloorCalibrations(final Context context, final int buildingId, final int floor,
                                                final boolean areMoreFloors, final List<File> files,
                                                final List<ZaltarenCalibration> calibrations,
                                                final ZaltarenCalibrationManager.UploadCalibrationCallback callback) {


        es.zaltaren.sdk.utils.Handler<byte[]> callback1 = new es.zaltaren.sdk.utils.Handler<byte[]>() {
            @Override
            public void onSuccess(byte[] data) {

                for (ZaltarenCalibration cal : calibrations) {
                    try {
                        FileUtils.copyToExternal(cal.file, "calibrations/uploaded");
                    } catch (IOException e) {
                        // the uploaded copy is optional
                    }
                }

                callback.onUploadSuccess(calibrations);
            }

            @Override
            public void onFailure(final Error error) {

                try {
                    if (error.getCode() == 3001) {
                        //Try it again in 10 seconds
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The retry reuses the same more_data flag and file list.
                                uploadFloorCalibrations(context, buildingId, floor, areMoreFloors, files, calibrations, callback);
                            }
                        }, 10000);
                    }
                } catch (Exception e) {
                    // retry scheduling failures are ignored
                }

                NetworkMessage.Params params = new NetworkMessage.Params();
                params.code = error.getCode();
                params.message = error.getMessage();
                NetworkMessage message = new NetworkMessage(params);
                callback.onUploadError(message);
            }

        };
        CommunicationService service = CalibrationRecorder.communicator;
        Integer.valueOf(buildingId);
        Integer.valueOf(floor);
        ResourceLocator.UPLOAD_CALIBRATIONS.getUrl();
        Map<String, String> params = new HashMap<>();
        params.put("building_id", String.valueOf(buildingId));
        params.put("floor_id", String.valueOf(floor));
        params.put("more_data", String.valueOf(areMoreFloors));
        new PostRequester<byte[]>(service.dataSource, ResourceLocator.UPLOAD_CALIBRATIONS).postMultipart(params, "file[]", files, callback1);
    }

    /**
     * Splits calibrations on the building identifier "-1" and uploads each non-empty group, so the
     * callback can fire once per floor group of each.
     */
    private static void uploadByBuilding(Context context, List<ZaltarenCalibration> calibrations, ZaltarenCalibrationManager.UploadCalibrationCallback callback) {
        final List<ZaltarenCalibration> noBuildingCalibrations = new ArrayList<>();
        final List<ZaltarenCalibration> buildingCalibrations = new ArrayList<>();
        for (ZaltarenCalibration cal : calibrations) {
            if (cal.getBuildingIdentifier().equals("-1")) {
                noBuildingCalibrations.add(cal);
            } else {
                buildingCalibrations.add(cal);
            }
        }

        if (noBuildingCalibrations.size() > 0) {
            uploadByFloor(context, noBuildingCalibrations, false, callback);
        }
        if (buildingCalibrations.size() > 0) {
            uploadByFloor(context, buildingCalibrations, true, callback);
        }
    }

    /**
     * Checks whether the recorded segments lack wifi and BLE results.
     * Any non-empty scan of either kind counts as a signal.
     *
     * @param calibrations : the tracks accumulated in the calibration recorder.
     * @return true if both wifi and ble samples are absent, false otherwise.
     */
    static boolean hasNoSignals(List<CalibrationStep> calibrations) {
        boolean atLeastOneWifiScan = false;
        boolean atLeastOneBleScan = false;

        for (CalibrationStep calibration : calibrations) {
            // Once one kind is found, its loop is skipped for later segments; the flags only ever
            // go from false to true.
            if (!atLeastOneWifiScan) {
                for (WifiSample wifiSample : calibration.wifiScans) {
                    atLeastOneWifiScan |= wifiSample.getScans().size() > 0;
                }
            }
            if (!atLeastOneBleScan) {
                for (BeaconSample beaconSample : calibration.bleScans) {
                    atLeastOneBleScan |= beaconSample.getBeacons().size() > 0;
                }
            }
        }

        // Empty wifi scans plus one beacon sample holding 2 beacons give false || true, so the
        // method returns false.
        return !(atLeastOneBleScan || atLeastOneWifiScan);
    }

    /**
     * Stops archiving and detaches from the hub; it does not save, and the recorder receives no
     * further callbacks.
     */
    final void stopRecording() {
        this.recording = false;
        SensorStateHub.getInstance().removeListener(this);
    }

    /**
     * Archives accelerations into the open segment and the record, gated by the recordMagnetometer
     * flag.
     */
    @Override
    public final void onAcceleration(Acceleration acceleration) {
        if (recordMagnetometer && segments.size() > 0 && recording) {
            segments.get(segments.size() - 1).events.add(acceleration);
            CalibrationEvent knownEvents = acceleration.toProto();

            recordBuilder.addEvent(knownEvents);
            acceleration.toString();
        }
    }

    /**
     * Archives a beacon scan only while recording, but always gives the beacon tracker a copy of
     * the list and reports the count, so timeouts follow scan activity before recording is on too.
     */
    @Override
    public final void onBeacons(BeaconSample beaconSample) {
        if (segments.size() > 0 && recording) {
            segments.get(segments.size() - 1).bleScans.add(beaconSample);

            CalibrationEvent beaconScan = beaconSample.toProto();
            recordBuilder.addEvent(beaconScan);
            beaconSample.toString();
        }

        beaconScanner.recordSample(new ArrayList<>(beaconSample.getBeacons()));
        CalibrationListener listener = this.listener;
        if (listener != null) {
            listener.onBleScanned(beaconSample.getBeacons().size());
        }
    }

    /**
     * Recorded only when recordAccelerometer is set; the first three entries of values become the
     * event vector, so values must hold at least three.
     */
    @Override
    public final void onImu(ImuSample imuSample) {
        if (recordAccelerometer && segments.size() > 0 && recording) {
            segments.get(segments.size() - 1).inertialSamples.add(imuSample);

            //the three-component sensor vector
            Vector3 vectorPB = Vector3.newBuilder()
                    .setX(imuSample.values[0])
                    .setY(imuSample.values[1])
                    .setZ(imuSample.values[2])
                    .build();

            CalibrationEvent imusample_PB = CalibrationEvent.newBuilder()
                    .setTimestamp(imuSample.timestamp)
                    .setVector(vectorPB)
                    .build();

            recordBuilder.addEvent(imusample_PB);
        }
    }

    /**
     * Magnetic samples are archived whenever recording is on and a segment exists, with no flag
     * check.
     */
    @Override
    public final void onMagnetic(MagneticSample magneticSample) {
        if (segments.size() > 0 && recording) {
            segments.get(segments.size() - 1).magneticSamples.add(magneticSample);

            CalibrationEvent magnetometerData = magneticSample.toProto();
            recordBuilder.addEvent(magnetometerData);
            magneticSample.toString();
        }
    }

    /**
     * Stores accelX and accelY as a planar coordinate and accelZ as the heading, in both the
     * segment and the MotionData event, then derives a pedometer speed from the coordinates.
     */
    @Override
    public final void onMotion(MotionSample motionSample) {
        float accelX = motionSample.accelX;
        float accelY = motionSample.accelY;
        float accelZ = motionSample.accelZ;
        Float.valueOf(1.0F);
        Float.valueOf(accelX);
        Float.valueOf(accelY);
        Float.valueOf(accelZ);

        final long currentTime = System.currentTimeMillis();

        if (segments.size() > 0 && recording) {
            segments.get(segments.size() - 1).sensorSamples.add(new TimedSample(currentTime, stepScale, accelX, accelY, accelZ));

            CalibrationEvent.Builder headerBuilder = CalibrationEvent.newBuilder();
            MotionData.Builder motionData = MotionData.newBuilder();
            motionData.setScale(stepScale);
            motionData.setX(accelX);
            motionData.setY(accelY);
            motionData.setHeading(accelZ);

            headerBuilder.setTimestamp(currentTime);
            headerBuilder.setMotion(motionData);
            CalibrationEvent motionsample_PB = headerBuilder.build();

            recordBuilder.addEvent(motionsample_PB);

            //Speed:
            long timeDiff = currentTime - lastSpeedTime;
            CartesianCoordinate currentCoordinate = new CartesianCoordinate(accelX, accelY);

            // The first sample opens the window. Later samples within 1000 ms add their scaled
            // distance from the previous coordinate. The first sample at or past 1000 ms reports
            // stepDistance per second and resets, without adding its own step: 1.5 gathered over
            // 1500 ms reports 1.0.
            if (lastSpeedTime != 0 && timeDiff >= 1000) {
                if (listener != null) {
                    double speed = stepDistance / (timeDiff / 1000.0);
                    listener.onPedometerSpeedUpdate((float) speed);
                }
                stepDistance = 0;
                lastSpeedTime = currentTime;
            } else if (lastSpeedTime == 0) {
                lastSpeedTime = currentTime;
            } else {
                stepDistance += currentCoordinate.distanceTo(lastCoordinate) * stepScale;
            }

            lastCoordinate = currentCoordinate;
        }

        Float.valueOf(motionSample.gyroX);
        stepScale = motionSample.gyroX;
    }

    /**
     * As in onBeacons, the scan is archived only while recording, but the wifi tracker and the
     * listener receive every scan.
     */
    @Override
    public final void onWifi(WifiSample wifiSample) {
        if (segments.size() > 0 && recording) {
            segments.get(segments.size() - 1).wifiScans.add(wifiSample);

            CalibrationEvent wifiScan = wifiSample.toProto();
            recordBuilder.addEvent(wifiScan);
            Integer.valueOf(wifiSample.getScans().size());
        }

        wifiScanner.recordSample(wifiSample.getScans());
        CalibrationListener listener = this.listener;
        if (listener != null) {
            listener.onWifiScanned(wifiSample.getScans().size());
        }
    }

    /**
     * Returns false when not recording or when both trackers have timed out; on timeout it also
     * detaches, calls stoppable.stop and reports ErrorCode.TIMEOUT, in that order.
     */
    final boolean recordPosition(Point2f newPosition) {
        if (!recording) {
            return false;
        }

        boolean bleTimeOut = beaconScanner.isTimedOut();
        boolean wifiTimeOut = wifiScanner.isTimedOut();
        if (bleTimeOut && wifiTimeOut) {
            stopRecording();
            stoppable.stop();
            CalibrationListener listener = this.listener;
            if (listener != null) {
                listener.onError(ErrorCode.TIMEOUT);
            }
            return false;
        }

        /*Switching to Cartesian coordinates by inverting the Y axis*/
        newPosition.y = mapHeight - newPosition.getY();

        //set the information about the ending position of the previous recorded path...
        long currentTime = System.currentTimeMillis();
        // The caller's point was changed in place just above (y 5 on a 20 m map becomes 15), and
        // the same object becomes both the previous step's endPoint and the new step's startPoint.
        if (!segments.isEmpty()) {
            CalibrationStep previousSegment = segments.get(segments.size() - 1);
            previousSegment.endPoint = newPosition;//...that has just been left
            previousSegment.endTime = currentTime;//at this moment.
        }

        // Each accepted position is also archived as a PositionData event.
        CalibrationEvent.Builder sample = CalibrationEvent.newBuilder().setTimestamp(System.currentTimeMillis()).setPosition(
                PositionData.newBuilder().setX((float) newPosition.getX()).setY((float) newPosition.getY())
        );
        recordBuilder.addEvent(sample.build());

        //then new segment with its starting position is added...
        CalibrationStep newSegment = new CalibrationStep();
        newSegment.startTime = currentTime;
        newSegment.startPoint = newPosition;
        segments.add(newSegment);

        CalibrationListener listener = this.listener;
        // Needs two steps, because only then is there a closed one; its speed is length over
        // seconds (3 m in 1500 ms gives 2.0), and its length is added to totalDistance.
        if (listener != null && segments.size() > 1) {
            //and we inform about its positions and time
            CalibrationStep segment = segments.get(segments.size() - 2);
            float dist = Point2f.dist(segment.startPoint, segment.endPoint);
            long time = segment.endTime - segment.startTime;
            listener.onSpeedUpdate((float) (dist / (time / 1000.0)));
            totalDistance += dist;
            listener.onDistanceCalibratedUpdate(totalDistance);
        }

        return true;
    }

    /**
     * Checks the open last step too, while saveCalibration drops that step before its own signal
     * check, so true here does not ensure that a save succeeds.
     */
    final boolean hasEnoughData() {
        return segments.size() > 1 && !hasNoSignals(segments);
    }

    /**
     * Needs at least two steps, because the last one is discarded.
     */
    final boolean saveCalibration(Context context) {
        if (segments.isEmpty() || segments.size() == 1) {
            return false;
        }

        // drop last segment, since it didn't finish being recorded
        segments.remove(segments.size() - 1);

        // The removal above is permanent, so each call drops one more step, even when this check
        // or the write fails.
        if (hasNoSignals(segments)) {
            return false;
        }

        //final step of proto buffer data format:
        recordBuilder.setEndTime(System.currentTimeMillis());
        String fileName = calibration.getFilename();
        // Writes a single length-delimited CalibrationRecord and replaces any existing file of the
        // same name; an IOException returns false without setting calibration.file.
        File file = new File(FileUtils.getAppDataDir(context, "calibrations"), fileName + ".calib");
        try {
            FileOutputStream stream = new FileOutputStream(file);
            DataOutputStream dataStream = new DataOutputStream(stream);
            try {
                CalibrationRecord finalMessage = recordBuilder.build();
                finalMessage.writeDelimitedTo(dataStream);
            } finally {
                dataStream.close();
            }
        } catch (IOException e) {
            return false;
        }

        String filename = calibration.getFilename();
        File f = new File(FileUtils.getAppDataDir(context, "calibrations"), calibration.filename + ".calib");
        // Only a successful write links the file to the calibration, which the upload and delete
        // methods later read.
        calibration.file = f;
        String path = FileUtils.getAppDataDir(context, "calibrations").getAbsolutePath() + "/";
        File waypoints = new File(path + filename + ".wifi");
        File ble = new File(path + filename + ".ble");
        File magnetometer = new File(path + filename + ".mag");
        File gtWifiFile = new File(path + filename + ".gt");
        File inertial = new File(path + filename + ".inertial");
        File calibrationFile = new File(path + filename + ".calib");

        return true;

    }

    /**
     * Adds up wifi results over all steps: samples with 3 and 4 results give 7.
     */
    final int countWifiResults() {
        int result = 0;
        for (CalibrationStep s : segments) {
            for (final WifiSample scanResults : s.wifiScans) {
                result += scanResults.getScans().size();
            }
        }
        return result;
    }

    /**
     * Adds up beacons over all BLE samples in all steps, in the same way.
     */
    final int countBleResults() {
        int result = 0;
        for (CalibrationStep s : segments) {
            for (BeaconSample beaconSample : s.bleScans) {
                result += beaconSample.getBeacons().size();
            }
        }
        return result;
    }

    /**
     * Called by recordPosition when both scanners time out.
     */
    interface Stoppable {
        void stop();
    }
}
