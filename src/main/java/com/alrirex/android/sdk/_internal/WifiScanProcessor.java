/*
 * Turns Wi-Fi scan reports into per-band summaries. Each report's results are sorted and split
 * into 2.4 GHz and 5 GHz groups in a WifiScanStats. The groups are converted into a
 * LogProtos.WifiSummary for emitWifiStats and then emptied. Every report, Wi-Fi or not, is
 * forwarded to the base processor.
 */
package com.alrirex.android.sdk._internal;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WifiScanProcessor extends EventProcessor {
    protected final WifiScanStats wifiStats;

    public WifiScanProcessor(ServiceContext service) {
        super();
        this.wifiStats = new WifiScanStats(service.clock);
    }

    @Override
    public final void processEvent(WifiScanReport report, EventChain chain) {
        // Only report types -100 and -101 are handled as Wi-Fi results.
        boolean isWifiEvent = (report.type != null) &&
                ((report.type.getValue() == -100) || (report.type.getValue() == -101));
        if (isWifiEvent) {
            List<WifiScanResult> scans = (List<WifiScanResult>) report.payload;
            if (scans != null) {
                Integer.valueOf(scans.size());
                Long.valueOf(wifiStats.lastScanTime);
                Long.valueOf(wifiStats.lastScanElapsed);
                // The scan times update even for an empty list, but not for a null payload.
                wifiStats.lastScanTime = wifiStats.clock.getTime();
                wifiStats.lastScanElapsed = SystemClock.elapsedRealtime();
                if (!scans.isEmpty()) {
                    List<WifiScanResult> sortedScans = new ArrayList(scans);
                    Collections.sort(sortedScans, WifiScanOrder.COMPARATOR);
                    for (WifiScanResult scan : sortedScans) {
                        // Results with level 0 are ignored.
                        if (scan.level != 0) {
                            int freq = scan.frequency;
                            // Example: 2437 MHz goes to the 2.4 GHz group, 5180 MHz to the 5 GHz
                            // group, and 5900 MHz to neither.
                            boolean is2Ghz = (freq >= 2412) && (freq <= 2484);
                            if (is2Ghz) {
                                wifiStats.add(wifiStats.band24Ghz, scan);
                                continue;
                            }
                            boolean is5Ghz = freq >= 5170 && freq <= 5825;
                            if (is5Ghz) {
                                wifiStats.add(wifiStats.band5Ghz, scan);
                                continue;
                            }
                            Integer.valueOf(freq);
                        }
                    }
                }
            }
            // A summary is still emitted for a null payload, carrying the previous scan time and
            // empty bands.
            LogProtos.WifiSummary summary = new LogProtos.WifiSummary();
            summary.timestamp = wifiStats.lastScanTime;
            summary.band24Ghz = WifiScanStats.toProto(wifiStats.band24Ghz);
            summary.band5Ghz = WifiScanStats.toProto(wifiStats.band5Ghz);
            // Cleared only after toProto has read them, so each summary reflects just this report.
            wifiStats.band24Ghz.clear();
            wifiStats.band5Ghz.clear();
            emitWifiStats(summary);
        }
        super.processEvent(report, chain);
    }

    /**
     * Empty hook; subclasses override it to receive each summary.
     */
    public void emitWifiStats(LogProtos.WifiSummary stats) {
    }
}
