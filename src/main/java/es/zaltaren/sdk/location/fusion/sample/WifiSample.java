/*
 * A Wi-Fi scan: a timestamp and a list of ScanResult entries. toProto converts it into a
 * CalibrationEvent whose WifiReadings hold one SignalReading per usable access point.
 */
package es.zaltaren.sdk.location.fusion.sample;

import android.net.wifi.ScanResult;

import java.util.List;

public class WifiSample {

    private static String TAG = WifiSample.class.getSimpleName();
    protected final long timestamp;
    protected final List<ScanResult> scans;

    public WifiSample(long timestamp, List<ScanResult> scans){
        this.timestamp = timestamp;
        // Keeps the caller's list reference rather than copying it.
        this.scans = scans;
    }
    public final long getTimestamp() {
        return timestamp;
    }

    public final List<ScanResult> getScans() {
        return scans;
    }

    public final es.zaltaren.sdk.v1.proto.calibration.model.CalibrationEvent toProto() {


        es.zaltaren.sdk.v1.proto.calibration.model.CalibrationEvent.Builder pVector = es.zaltaren.sdk.v1.proto.calibration.model.CalibrationEvent.newBuilder();
        pVector.setTimestamp(timestamp);
        es.zaltaren.sdk.v1.proto.sensor.data.WifiReadings.Builder pWifis = es.zaltaren.sdk.v1.proto.sensor.data.WifiReadings.newBuilder();
        int max = 90;
        int current = 0;

        for(ScanResult w : scans) {

            // Null entries and null BSSIDs are skipped without counting. Once 90 readings are
            // added, the rest are skipped, so the message holds at most 90.
            if( w == null || w.BSSID  == null || current >= max) continue;
            es.zaltaren.sdk.v1.proto.sensor.data.SignalReading.Builder pWifi = es.zaltaren.sdk.v1.proto.sensor.data.SignalReading.newBuilder();
            // Strips the colons and parses the BSSID as hex. For example, "00:11:22:33:44:55"
            // becomes 0x001122334455 = 73588229205. A BSSID that is not hex throws
            // NumberFormatException.
            long MAC = Long.parseLong( w.BSSID.replace(":","") , 16);
            pWifi.setId(MAC);
            // The level is stored as its absolute value, so -70 becomes 70.
            pWifi.setStrength( Math.abs(w.level));
            pWifis.addReading(pWifi);
            current++;
        }
        pVector.setWifi(pWifis);

        return pVector.build();
    }

    @Override
    public String toString() {
        return "";
    }

}
