/*
 * Base for Wi-Fi scan receivers that turn scan results into reports for a ScanManager's listener.
 * start sets the volatile scanning flag and registers the instance for scan-results broadcasts
 * through the manager's context. stop clears the flag and unregisters. dispatchResults forwards
 * results only while the flag is set. start and stop each return false and do nothing when the
 * flag already has the state they would set.
 */
package com.alrirex.android.sensors.wifi;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.alrirex.android.sdk._internal.ScanManager;
import com.alrirex.android.sdk._internal.WifiScanReport;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractWifiScanSensor extends BroadcastReceiver {


    protected final int scanType;
    public Handler handler;
    public final WifiManager wifiManager;
    public volatile boolean scanning;
    protected final ScanManager manager;

    public AbstractWifiScanSensor(int scanType,
                                  WifiManager wifiManager,
                                  ScanManager manager) {

        this.scanType = scanType;
        this.wifiManager = wifiManager;
        this.manager = manager;
        // The handler is bound to the main thread's looper, whatever thread constructs the sensor.
        this.handler = new Handler(Looper.getMainLooper());
    }

    public final void dispatchResults(List<ScanResult> results) {

        // Results that arrive after stop are dropped, so no report reaches the listener once
        // scanning is off.
        if(!scanning) {
            return;
        }

        // A null list is replaced with an empty one, so createReport always receives a list and an
        // empty scan is still passed on.
        if(results == null) {
            results = new ArrayList<>(0);
        }

        WifiScanReport report = manager.createReport(scanType, results);
        // createReport may return null; in that case the listener is not called for this scan.
        if(report != null)  {
            manager.listener.onScanReport(scanType, report);
        }
    }

    public boolean start(long scanIntervalMillis) {

        if(scanning) {
            return false;
        }

        // The flag is set before registering, so broadcasts delivered right after registration
        // pass the check in dispatchResults.
        scanning = true;

        manager.context.registerReceiver(this,
                new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        return true;
    }

    public boolean stop() {

        if(!scanning) {
            return false;
        }

        scanning = false;

        // The flag is cleared first, so any results dispatched during unregistration are ignored.
        manager.context.unregisterReceiver(this);
        return true;
    }

    public final class ScanStats {
        public int timesReceived;
        public long startTime;
        public long minInterval;
        public long maxInterval;
        public float averageFrequency;
        public int timesScanned;
        public long lastReceivedMillis;
        public int maxResults;
        public int minResults;

        @Override
        public final String toString() {
            return "ScanStats{" +
                    "timesReceived=" + timesReceived +
                    ", startTime=" + startTime +
                    ", minInterval=" + minInterval +
                    ", maxInterval=" + maxInterval +
                    ", averageFrequency=" + averageFrequency +
                    ", timesScanned=" + timesScanned +
                    ", lastReceivedMillis=" + lastReceivedMillis +
                    ", maxResults=" + maxResults +
                    ", minResults=" + minResults +
                    '}';
        }
    }
}
