/*
 * One beacon scan result: a timestamp and a collection of AltBeacon Beacons. toProto converts it
 * into a CalibrationEvent whose BeaconReadings hold one SignalReading per beacon, in the
 * collection's iteration order.
 */
package es.zaltaren.sdk.location.fusion.sample;

import java.util.Collection;

import org.altbeacon.beacon.Beacon;

public class BeaconSample {

    private static String TAG = BeaconSample.class.getSimpleName();
    protected final long timestamp;
    protected final Collection<Beacon> beacons;

    public BeaconSample(long timestamp, Collection<Beacon> beacons){
        this.timestamp = timestamp;
        // Keeps the caller's collection reference, so later changes to that collection appear in
        // the sample and in toProto.
        this.beacons = beacons;
    }
    public final long getTimestamp() {
        return timestamp;
    }

    public final Collection<Beacon> getBeacons() {
        return beacons;
    }

    public final es.zaltaren.sdk.v1.proto.calibration.model.CalibrationEvent toProto() {

        es.zaltaren.sdk.v1.proto.calibration.model.CalibrationEvent.Builder pVector = es.zaltaren.sdk.v1.proto.calibration.model.CalibrationEvent.newBuilder();
        pVector.setTimestamp(timestamp);
        es.zaltaren.sdk.v1.proto.sensor.data.BeaconReadings.Builder pBeacons = es.zaltaren.sdk.v1.proto.sensor.data.BeaconReadings.newBuilder();

        for(Beacon b : beacons) {
            es.zaltaren.sdk.v1.proto.sensor.data.SignalReading.Builder pBeacon = es.zaltaren.sdk.v1.proto.sensor.data.SignalReading.newBuilder();
            // The second and third identifiers are packed into one id as id2 × 10000 + id3. For
            // example, id2 = 12 and id3 = 345 give 120345.
            long MAC = 10000 * b.getId2().toInt() + b.getId3().toInt();
            pBeacon.setId(MAC);
            // RSSI is stored as its absolute value, so -67 becomes 67.
            pBeacon.setStrength( Math.abs(b.getRssi()));

            pBeacons.addReading(pBeacon.build());
        }
        pVector.setBeacons(pBeacons.build());
        return pVector.build();
    }

    @Override
    public String toString() {
        return "";
    }
}
