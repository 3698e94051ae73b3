/*
 * Builds protobuf ZaltarenMessage frames, each stamped with the device mac and the current
 * wall-clock time, and all except ping() also with buildingId. set() is the central path: it pulls
 * the latest motion, Wi-Fi and beacon snapshots from the SensorStateHub singleton, turns radio
 * scans into RadioReading lists, and wraps them with pedometer data, an optional compass reading
 * and optional ground truth. Instance state carries across set() calls: lastBleTime and
 * lastCompassTime keep a beacon sample or compass reading from being sent twice, and resetPending
 * turns the next call into a Reset message.
 */
package es.zaltaren.sdk.location.messaging;

import android.net.wifi.ScanResult;

import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.fusion.SensorStateHub;
import es.zaltaren.sdk.location.fusion.sample.BeaconSample;
import es.zaltaren.sdk.location.fusion.sample.MotionSample;
import es.zaltaren.sdk.location.fusion.sample.WifiSample;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.model.location.groundtruth.GroundTruthEvent;
import es.zaltaren.sdk.v1.messages.Messages;
import es.zaltaren.sdk.v1.messages.Messages.Command;
import es.zaltaren.sdk.v1.messages.Messages.CompassReading;
import es.zaltaren.sdk.v1.messages.Messages.Disconnect;
import es.zaltaren.sdk.v1.messages.Messages.GroundTruth;
import es.zaltaren.sdk.v1.messages.Messages.InitPositioned;
import es.zaltaren.sdk.v1.messages.Messages.PedometerReading;
import es.zaltaren.sdk.v1.messages.Messages.Ping;
import es.zaltaren.sdk.v1.messages.Messages.RadioReading;
import es.zaltaren.sdk.v1.messages.Messages.RadioReadingSet;
import es.zaltaren.sdk.v1.messages.Messages.Reset;
import es.zaltaren.sdk.v1.messages.Messages.Set;
import es.zaltaren.sdk.v1.messages.Messages.ZaltarenMessage;

import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.Beacon;

public final class MessageFactory {

    private final static String TAG = MessageFactory.class.getSimpleName();

    @Deprecated
    protected float scaleFactor = 0.0f;

    /**
     * Device identifier written as the mac of every message.
     */
    protected long mac;
    protected boolean connected;
    private boolean resetPending = false;

    /**
     * Timestamp of the last motion sample whose compass angle went into a message; only newer
     * samples add a compass reading.
     */
    private long lastCompassTime = 0L;
    private long lastPedometerTime = 0L;
    /**
     * Timestamp of the last beacon snapshot included; starts at 0 so the first non-empty snapshot
     * is sent.
     */
    private long lastBleTime = 0L;

    /**
     * Copied into each message built after it is assigned; stays 0 until a caller sets it.
     */
    public long buildingId = 0L;

    public MessageFactory(long macAddress) {
        this.mac = macAddress;
        this.connected = false;
    }

    /**
     * Unlike the other builders, leaves buildingId unset.
     */
    public final ZaltarenMessage ping() {

        return ZaltarenMessage.newBuilder()
                .setMac(this.mac)
                .setTimestamp(System.currentTimeMillis())
                .setPing(Ping.newBuilder())
                .build();
    }

    public final ZaltarenMessage command(LocationRequest.MotionMode mode) {
        final Command.Commands command;

        // Only BY_CAR maps to DRIVE; every other motion mode is sent as WALK.
        switch (mode) {
            case BY_CAR:
                command = Command.Commands.DRIVE;
                break;
            default:
                command = Command.Commands.WALK;
                break;
        }

        return ZaltarenMessage.newBuilder()
                .setMac(this.mac)
                .setTimestamp(System.currentTimeMillis())
                .setBuildingId(buildingId)
                .setCommand(Command.newBuilder()
                        .setCommand(command)
                )
                .build();
    }

    /**
     * Seeds positioning from a known location. Coordinates and bearing are narrowed to float, and
     * the floor identifier must be a decimal number or Long.parseLong throws
     * NumberFormatException. Yaw is filled even when hasCartesianBearing is false; yawConf carries
     * that flag alongside it.
     */
    public final Messages.ZaltarenMessage init(Location location) {
        return ZaltarenMessage.newBuilder()
                .setMac(this.mac)
                .setTimestamp(System.currentTimeMillis())
                .setBuildingId(buildingId)
                .setInit(InitPositioned.newBuilder()
                        .setX((float) location.getCartesianCoordinate().getX())
                        .setY((float) location.getCartesianCoordinate().getY())
                        .setFloor(Long.parseLong(location.getFloorIdentifier()))
                        .setRadius(location.getAccuracy())
                        .setYawConf(location.hasCartesianBearing())
                        .setYaw((float) location.getCartesianBearing().radians())
                )
                .build();
    }

    /**
     * When resetPending is set, returns a bare Reset message and clears the flag without reading
     * any sensors or the event; otherwise returns a Set message built from the current sensor
     * snapshots, with the event attached as ground truth when it is non-null.
     */
    public final Messages.ZaltarenMessage set(GroundTruthEvent event) {
        if (resetPending) {
            resetPending = false;

            return ZaltarenMessage.newBuilder()
                    .setMac(this.mac)
                    .setTimestamp(System.currentTimeMillis())
                    .setBuildingId(buildingId)
                    .setReset(Reset.newBuilder())
                    .build();
        } else {
            // A list left null means that radio block is omitted from the Set, not sent empty.
            List<RadioReading> wifiReadings = null;
            List<RadioReading> bleReadings = null;

            final MotionSample motion = SensorStateHub.getInstance().getMotion();
            final WifiSample wifi = SensorStateHub.getInstance().getWifi();

            // Wi-Fi scans are added on every call while the snapshot has any, with no timestamp
            // check, so the same scan can appear in several messages.
            if (wifi.getScans().size() > 0) {
                wifiReadings = new ArrayList<RadioReading>();

                for (ScanResult scanResult : wifi.getScans()) {
                    // Caps the list at 90 readings; later scan results in iteration order are
                    // dropped.
                    if (wifiReadings.size() >= 90) {
                        break;
                    }
                    // The BSSID's hex pairs become one number: "00:00:00:00:01:0a" loses its
                    // colons to "00000000010a", parsed base 16 as 266. A BSSID that is not hex
                    // throws NumberFormatException.
                    long id = Long.parseLong(scanResult.BSSID.replace(":", ""), 16);
                    // Signal level is a negative dBm value; only its magnitude is sent, so -67
                    // becomes 67.
                    int rssi = Math.abs(scanResult.level);
                    wifiReadings.add(RadioReading.newBuilder()
                            .setMac(id)
                            .setRssi(rssi)
                            .build());
                }
            }

            final BeaconSample beacons = SensorStateHub.getInstance().getBeacons();

            // Beacons are sent only when the snapshot is newer than the last one included and
            // non-empty; an empty snapshot leaves lastBleTime unchanged.
            if (lastBleTime < beacons.getTimestamp() && !beacons.getBeacons().isEmpty()) {
                bleReadings = new ArrayList<RadioReading>();

                for (Beacon beacon: beacons.getBeacons()) {
                    if (bleReadings.size() >= 90) {
                        break;
                    }
                    // Combines the second and third beacon identifiers as id2 * 10000 + id3 in int
                    // arithmetic before widening to long; id2 12 and id3 345 give 120345.
                    long id = beacon.getId2().toInt() * 10000 + beacon.getId3().toInt();
                    int rssi = Math.abs(beacon.getRssi());
                    bleReadings.add(RadioReading.newBuilder()
                            .setMac(id)
                            .setRssi(rssi)
                            .build());
                }

                // Recording the snapshot's timestamp keeps the same beacons out of the next
                // message.
                lastBleTime = beacons.getTimestamp();
            }

            ZaltarenMessage.Builder message = ZaltarenMessage.newBuilder();
            message.setMac(this.mac).
                    setTimestamp(System.currentTimeMillis()).
                    setBuildingId(buildingId);

            // The pedometer block is filled on every Set from the motion snapshot as mapped here:
            // accelX, accelY, accelZ and gyroX feed x, y, yaw and motionProb.
            Set.Builder setBuilder = Set.newBuilder().
                    setPedometer(PedometerReading.newBuilder().
                            setX(motion.accelX).
                            setY(motion.accelY).
                            setYaw(motion.accelZ).
                            setMotionProb(motion.gyroX));

            if (wifiReadings != null)
                setBuilder.setWifi(RadioReadingSet.newBuilder().
                        setTimestamp(wifi.getTimestamp()).
                        addAllReadings(wifiReadings));

            if (bleReadings != null)
                setBuilder.setBle(RadioReadingSet.newBuilder().
                        setTimestamp(beacons.getTimestamp()).
                        addAllReadings(bleReadings));

            // Compass is added only while the motion snapshot reports moving and its timestamp is
            // newer than the last compass sent; the angle comes from gyroY.
            if (motion.moving && lastCompassTime < motion.timestamp) {
                setBuilder.setCompass(CompassReading.newBuilder().
                        setAngle(motion.gyroY));
                lastCompassTime = motion.timestamp;
            }

            // Ground truth goes on the outer message, not inside the Set block.
            if (event != null)
                message.setGt(GroundTruth.newBuilder()
                        .setX(event.getX())
                        .setY(event.getY())
                        .setFloorID(event.getFloorId())
                        .build());

            message.setSet(setBuilder);

            return message.build();
        }

    }

    public final ZaltarenMessage disconnect() {
        return ZaltarenMessage.newBuilder()
                .setMac(this.mac)
                .setBuildingId(buildingId)
                .setTimestamp(System.currentTimeMillis())
                .setDisconnect(Disconnect.newBuilder())
                .build();
    }

}
