/*
 * Checks that the sensor sample classes become calibration events that survive protobuf
 * length-delimited writing and reading. A record holding one accelerometer, magnetometer, beacon
 * and Wi-Fi event is written twice to one buffer, then read back as two records followed by end of
 * stream, and the fields of the second copy are checked. A second case feeds a Wi-Fi sample
 * unusual scans to see which readings it keeps.
 */
package es.zaltaren.sdk.location.fusion.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.wifi.ScanResult;

import es.zaltaren.sdk.v1.proto.calibration.model.CalibrationEvent;
import es.zaltaren.sdk.v1.proto.calibration.model.CalibrationRecord;
import es.zaltaren.sdk.v1.proto.sensor.data.SignalReading;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SampleProtoTest {

    /**
     * Builds a bare ScanResult with only the BSSID and level set, the two fields these cases vary.
     */
    private static ScanResult scan(String bssid, int level) {
        ScanResult result = new ScanResult();
        result.BSSID = bssid;
        result.level = level;
        return result;
    }

    @Test
    public void samplesAreRecordedAsCalibrationEventsAndReadBackDelimited() throws IOException {
        Beacon beacon = new Beacon.Builder().setId1("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6")
                .setId2("12").setId3("345").setRssi(-70).build();
        CalibrationRecord record = CalibrationRecord.newBuilder()
                .setBuildingId(5L)
                .addEvent(new Acceleration(10L, new float[]{0.1f, 0.2f, 9.8f}, 3f).toProto())
                .addEvent(new MagneticSample(11L, new float[]{20f, -5f, 40f}, 45f, 3).toProto())
                .addEvent(new BeaconSample(12L, Arrays.asList(beacon)).toProto())
                .addEvent(new WifiSample(13L, Arrays.asList(scan("01:23:45:67:89:ab", -67))).toProto())
                .build();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writing the same record twice checks that each delimited read takes just one length
        // prefix and body, not the rest of the stream.
        record.writeDelimitedTo(out);
        record.writeDelimitedTo(out);
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        assertEquals(record, CalibrationRecord.parseDelimitedFrom(in));
        CalibrationRecord read = CalibrationRecord.parseDelimitedFrom(in);
        // parseDelimitedFrom returns null at a clean end of stream, so this third read shows that
        // only two records were written.
        assertNull("two records, then the end", CalibrationRecord.parseDelimitedFrom(in));

        assertEquals(9.8f, read.getEvent(0).getAccelerometer().getZ(), 0f);
        assertEquals(40f, read.getEvent(1).getMagnetometer().getZ(), 0f);
        SignalReading ble = read.getEvent(2).getBeacons().getReading(0);
        // A beacon with id2 12 and id3 345 is expected as reading id 120345, and its RSSI of -70
        // as a positive strength of 70.
        assertEquals(120345L, ble.getId());
        assertEquals(70, ble.getStrength());
        CalibrationEvent wifi = read.getEvent(3);
        assertEquals(13L, wifi.getTimestamp());
        // BSSID 01:23:45:67:89:ab is expected as the 48-bit number 0x0123456789ab, and level -67
        // as strength 67.
        assertEquals(0x0123456789abL, wifi.getWifi().getReading(0).getId());
        assertEquals(67, wifi.getWifi().getReading(0).getStrength());
    }

    @Test
    public void wifiKeepsAtMostNinetyReadingsAndSkipsScansWithoutBssid() {
        List<ScanResult> scans = new ArrayList<>();
        // A null entry and a scan without a BSSID come first, so the kept readings must begin
        // after them.
        scans.add(null);
        scans.add(scan(null, -50));
        for (int i = 0; i < 95; i++) {
            // Adds 95 valid scans whose last octet runs from 0 to 94, with levels from -40
            // downward; with the two skipped entries that makes 97 inputs.
            scans.add(scan(String.format("00:00:00:00:00:%02x", i), -40 - i % 50));
        }

        CalibrationEvent event = new WifiSample(1L, scans).toProto();

        // Only the first 90 valid scans are kept, in order: reading 0 is id 0 and reading 89 is id
        // 89, so ids 90 to 94 are dropped.
        assertEquals(90, event.getWifi().getReadingCount());
        assertEquals(0L, event.getWifi().getReading(0).getId());
        assertEquals(89L, event.getWifi().getReading(89).getId());
    }
}
