/*
 * Collects the access points of one Wi-Fi event into 2.4 GHz and 5 GHz lists, and turns such a
 * list into log samples. The clock and the two scan times are public fields for callers to set and
 * read; nothing in this class updates them.
 */
package com.alrirex.android.sdk._internal;

import java.util.ArrayList;
import java.util.List;

/**
 * The scans of one Wi-Fi event split by band, and the time of the last scan.
 */
public final class WifiScanStats {
    public final StorageFactory clock;
    public long lastScanTime;
    public long lastScanElapsed;
    public final List<WifiScanResult> band24Ghz = new ArrayList<>();
    public final List<WifiScanResult> band5Ghz = new ArrayList<>();

    public WifiScanStats(StorageFactory clock) {
        this.clock = clock;
    }

    public void add(List<WifiScanResult> band, WifiScanResult scan) {
        band.add(scan);
    }

    public static LogProtos.WifiSample[] toProto(List<WifiScanResult> scans) {
        LogProtos.WifiSample[] samples = new LogProtos.WifiSample[scans.size()];
        // Sample i matches scan i, so the output keeps the list's order; an empty list gives an
        // empty array.
        for (int i = 0; i < samples.length; i++) {
            WifiScanResult scan = scans.get(i);
            samples[i] = new LogProtos.WifiSample();
            // The BSSID is stored as the number MacAddresses.toLong makes of it, not as text.
            samples[i].bssid = MacAddresses.toLong(scan.bssid);
            samples[i].level = scan.level;
            samples[i].frequency = scan.frequency;
        }
        return samples;
    }
}
