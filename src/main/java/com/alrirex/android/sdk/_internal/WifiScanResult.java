package com.alrirex.android.sdk._internal;

/**
 * One access point of a scan: its BSSID, level in dBm and frequency in MHz.
 */
public final class WifiScanResult {
    public final String bssid;
    public final int level;
    public final int frequency;

    public WifiScanResult(String bssid, int level, int frequency) {
        this.bssid = bssid;
        this.level = level;
        this.frequency = frequency;
    }
}
