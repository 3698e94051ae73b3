/*
 * Converts platform Wi-Fi scan results into a WifiScanReport by copying each result's BSSID, level
 * and frequency. context and listener are public fields that the owner sets after construction.
 */
package com.alrirex.android.sdk._internal;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the radio's scan results into reports and hands them to its listener.
 */
public final class ScanManager {
    public Context context;
    public Listener listener;

    public interface Listener {
        void onScanReport(int scanType, WifiScanReport report);
    }

    public WifiScanReport createReport(int scanType, List<ScanResult> results) {
        List<WifiScanResult> scans = new ArrayList<>(results.size());
        for (ScanResult result : results) {
            scans.add(new WifiScanResult(result.BSSID, result.level, result.frequency));
        }
        // The report is stamped with milliseconds since boot, including deep sleep, taken when the
        // report is built rather than from the results' own timestamps.
        return new WifiScanReport(scanType, SystemClock.elapsedRealtime(), scans);
    }
}
