/*
 * Drives periodic Wi-Fi scans. start posts a task on the inherited handler that asks the radio for
 * a scan and reposts itself after the interval, until scanning is cleared or stop removes it. Each
 * scan-results broadcast is handed on through dispatchResults.
 */
package com.alrirex.android.sensors.wifi;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.alrirex.android.sdk._internal.ScanManager;

/**
 * Asks the radio for a scan at each interval while scanning, and dispatches the results of every
 * scan the radio reports.
 */
public final class WifiScanSensor extends AbstractWifiScanSensor {
    private long scanIntervalMillis;
    private final Runnable scanTask = new Runnable() {
        @Override
        public void run() {
            // Checked on every run, so the loop ends once scanning is cleared.
            if (scanning) {
                wifiManager.startScan();
                handler.postDelayed(this, scanIntervalMillis);
            }
        }
    };

    public WifiScanSensor(int scanType, WifiManager wifiManager, ScanManager manager) {
        super(scanType, wifiManager, manager);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        dispatchResults(wifiManager.getScanResults());
    }

    @Override
    public boolean start(long scanIntervalMillis) {
        if (!super.start(scanIntervalMillis)) {
            return false;
        }
        // Set before the first post, so the first run reposts itself with this interval.
        this.scanIntervalMillis = scanIntervalMillis;
        handler.post(scanTask);
        return true;
    }

    @Override
    public boolean stop() {
        // Removed before super.stop, so no queued run asks for another scan.
        handler.removeCallbacks(scanTask);
        return super.stop();
    }
}
