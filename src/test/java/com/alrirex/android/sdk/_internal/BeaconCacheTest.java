/*
 * Tests BeaconCache.addScan, which accepts or rejects single BLE sightings, and the grouping of
 * accepted ones into log protos. Named beacons go through nameSamples and toNameProtos,
 * service-data beacons through beaconSamples and toBeaconProtos. The helpers build BleScan
 * objects: named ones carry an identity and data ones one service-data entry. The config fields
 * baseTimeSeconds, scanConfig and uuidConfigs are set directly on the cache between calls.
 */
package com.alrirex.android.sdk._internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.ParcelUuid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BeaconCacheTest {
    private static final ParcelUuid EDDYSTONE = ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb");
    private static final ParcelUuid OTHER = ParcelUuid.fromString("0000fe9a-0000-1000-8000-00805f9b34fb");
    /**
     * Starts from the default state, under which named scans are accepted and no UUID filters are
     * set.
     */
    private final BeaconCache cache = new BeaconCache(SensorServiceFactory.getDefaultState());

    private static BleScan scan(String address, int rssi, long timestamp) {
        BleScan scan = new BleScan();
        scan.address = address;
        scan.rssi = rssi;
        scan.timestamp = timestamp;
        return scan;
    }

    private static BleScan named(String address, int rssi, long timestamp, int channel) {
        BleScan scan = scan(address, rssi, timestamp);
        scan.identity = new BeaconIdentity();
        scan.identity.name = "door";
        scan.identity.power = -59;
        scan.identity.signal = 3;
        scan.identity.channel = channel;
        return scan;
    }

    private static BleScan withData(String address, int rssi, ParcelUuid uuid, byte... data) {
        BleScan scan = scan(address, rssi, 1000000L);
        Map<ParcelUuid, byte[]> serviceData = new HashMap<>();
        serviceData.put(uuid, data);
        scan.serviceData = serviceData;
        return scan;
    }

    @Test
    public void namedSightingsOfOneBeaconAppendToOneSampleWithSecondOffsets() {
        // Offsets are whole seconds from this base, cut toward zero: reading timestamps as
        // milliseconds, 1005500 gives 5 and 998500 gives -1.
        cache.baseTimeSeconds = 1000;
        assertTrue(cache.addScan(named("00:00:00:00:00:0a", -67, 1005500L, 37)));
        assertTrue(cache.addScan(named("00:00:00:00:00:0a", -70, 998500L, 37)));
        // The same beacon on channel 38 starts a second sample rather than joining the channel 37
        // one.
        assertTrue(cache.addScan(named("00:00:00:00:00:0a", -80, 1001000L, 38)));
        assertFalse("no MAC address", cache.addScan(named("beacon", -60, 1001000L, 37)));

        LogProtos.NamedBeaconGroup[] groups = BeaconCache.toNameProtos(cache.nameSamples);
        assertEquals(1, groups.length);
        assertEquals("door", groups[0].name);
        assertEquals("another channel is another sample", 2, groups[0].samples.length);
        assertEquals(2, cache.count());
        LogProtos.NamedBeaconSample sample = groups[0].samples[0].channel == 37
                ? groups[0].samples[0] : groups[0].samples[1];
        // The id comes from the address, with 00:00:00:00:00:0a giving 10, and power and RSSI are
        // kept as positive magnitudes: -59 becomes 59, and -67 and -70 become 67 and 70.
        assertEquals(10L, sample.beaconId);
        assertEquals(59, sample.power);
        assertArrayEquals(new int[]{67, 70}, sample.rssiValues);
        assertArrayEquals(new int[]{5, -1}, sample.timeOffsets);

        // An empty BeaconConfig turns named scans off, so the same sighting is now refused.
        cache.scanConfig = new ConfigProtos.BeaconConfig();
        assertFalse("named scans off", cache.addScan(named("00:00:00:00:00:0a", -67, 1005500L, 37)));
    }

    @Test
    public void serviceDataPassesTheUuidFiltersAndIsLoggedUnderTheFilterId() {
        // With no UUID filters any service UUID is accepted, but a scan with empty data is
        // refused.
        assertTrue("no filters take every UUID", cache.addScan(withData("00:00:00:00:00:01", -60, OTHER, (byte) 7)));
        assertFalse("empty data", cache.addScan(withData("00:00:00:00:00:01", -60, OTHER)));
        // Unfiltered, the group id is checked against the fixed bytes below; filtered groups later
        // take the filter's id instead.
        LogProtos.BeaconGroup unfiltered = cache.toBeaconProtos(cache.beaconSamples)[0];
        assertArrayEquals(new byte[]{0, 0, (byte) 0xfe, (byte) 0x9a, 0, 0, 0x10, 0,
                (byte) 0x80, 0, 0, (byte) 0x80, 0x5f, (byte) 0x9b, 0x34, (byte) 0xfb}, unfiltered.id);

        ConfigProtos.BeaconConfig.UuidFilter filter = new ConfigProtos.BeaconConfig.UuidFilter();
        filter.id = new byte[]{42};
        // Filter type 2 accepts data whose first byte is 0, as the two accepted scans and the one
        // refused scan below show.
        filter.filterType = 2;
        cache.uuidConfigs = new HashMap<>();
        cache.uuidConfigs.put(EDDYSTONE, filter);
        // Clears the unfiltered sample so the later grouping holds only filtered sightings.
        cache.beaconSamples.clear();
        assertTrue(cache.addScan(withData("00:00:00:00:00:02", -60, EDDYSTONE, (byte) 0, (byte) 1)));
        assertTrue(cache.addScan(withData("00:00:00:00:00:02", -65, EDDYSTONE, (byte) 0, (byte) 1)));
        assertFalse("type 2 takes data starting with 0", cache.addScan(withData("00:00:00:00:00:02", -60, EDDYSTONE, (byte) 16)));
        assertFalse("unlisted UUID", cache.addScan(withData("00:00:00:00:00:02", -60, OTHER, (byte) 0)));

        // Both accepted sightings share address and UUID, so they form one sample with RSSI 60 and
        // 65 under filter id 42; address 00:00:00:00:00:02 gives beaconId 2.
        LogProtos.BeaconGroup[] groups = cache.toBeaconProtos(cache.beaconSamples);
        assertEquals(1, groups.length);
        assertArrayEquals(new byte[]{42}, groups[0].id);
        assertEquals(1, groups[0].samples.length);
        assertArrayEquals(new int[]{60, 65}, groups[0].samples[0].rssiValues);
        assertEquals(2L, groups[0].samples[0].beaconId);
    }
}
