package es.zaltaren.sdk.location.sources;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import es.zaltaren.sdk.location.fusion.SensorStateHub;
import es.zaltaren.sdk.location.fusion.config.Settings2;
import es.zaltaren.sdk.location.fusion.sample.WifiSample;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Scanner for Wifi.
 *
 * Obtains samples of available wireless networks in the environment.
 *
 */
public final class WifiScanner extends BroadcastReceiver {

    /** Indicator of the current scan state. */
    private boolean scanning = false;

    /** Our log-cat user. */
    private static final String TAG = WifiScanner.class.getSimpleName();

    /** Interface to Android WifiManager. */
    private WifiManager wifiManager;

    /** Long term state receiver from the wifi manager. */
    private WifiStateReceiver stateReceiver;

    /** CPU lock allows scans to occur even when screen is locked. */
    private WifiManager.WifiLock wifiLock;

    /** Stores the time of the last scan obtained. */
    private long lastScanMillis;

    /** Interval between two scans, the decision to scan depends on time elapsed since last scan. */
    private int scanIntervalMs = 2000;

    /** Handler used to schedule a scan instead of using sleep. */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /** Android context reference to access system services, etc. */
    private final Context context;

    /**
     * Creates the wifi scanner.
     * @param context to bind system services.
     */
    public WifiScanner(final Context context) {
        this.context = context;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // A scan-only lock keeps scans running while the screen is off; it is acquired in start()
        // and released in stop().
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_SCAN_ONLY, "WifiLock");
        this.stateReceiver = new WifiStateReceiver();
    }

    /**
     * After air plane mode check if Wifi is enabled and ask for scans.
     */
    private void prepareScan() {
        // Does nothing unless scanning and the isBeaconEnabled setting are both true, so a state
        // broadcast arriving late cannot start new scans.
        if (scanning && Settings2.getInstance().isBeaconEnabled()) {

            boolean airPlaneMode;
            // The airplane mode setting moved from Settings.System to Settings.Global in API 17;
            // both reads treat a missing value as off.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                airPlaneMode = Settings.System.getInt(
                        context.getContentResolver(),
                        Settings.System.AIRPLANE_MODE_ON, 0) != 0;
            } else {
                airPlaneMode = Settings.Global.getInt(
                        context.getContentResolver(),
                        Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
            }

            boolean scanAlwaysEnabled = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Ask the user to allow scans while Wi-Fi is off.
                scanAlwaysEnabled = wifiManager.isScanAlwaysAvailable();

                // Opens a system dialog as a new task, since the context may not be an activity.
                // It is shown again on every call while the user declines, but never in airplane
                // mode.
                if (!scanAlwaysEnabled && !airPlaneMode) {
                    Intent intent = new Intent(WifiManager.ACTION_REQUEST_SCAN_ALWAYS_AVAILABLE);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }

            if (scanAlwaysEnabled || wifiManager.isWifiEnabled()) {
                startScan();
            } else {
                // Enabling Wi-Fi is asynchronous, so the scan is requested after a 1000 ms delay
                // instead of immediately.
                wifiManager.setWifiEnabled(true);
                handler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        startScan();
                    }
                }, 1000);
            }
        }
    }

    /** Warn the wifi to perform a scan. */
    private void startScan() {
        lastScanMillis = System.currentTimeMillis();
        wifiManager.startScan();
    }

    /**
     * Listen to wifi scans.
     */
    public final synchronized void start() {
        if (scanning) {
            return;
        }
        if (Settings2.getInstance().isBeaconEnabled()) {
            // Scan interval depends on the configuration.
            scanIntervalMs = Settings2.getInstance().isWifiEnabled() ? 2000 : 950;
            scanning = true;
            wifiLock.acquire();
            context.registerReceiver(this, new IntentFilter(
                    WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            context.registerReceiver(stateReceiver, new IntentFilter(
                    WifiManager.WIFI_STATE_CHANGED_ACTION));
            prepareScan();
        }
    }

    /**
     * Stop wifi listen events.
     */
    public final synchronized void stop() {
        if (!scanning) {
            return;
        }
        // Any exception is ignored. If one is thrown here, scanning stays true and later
        // start() calls return early.
        try {
            context.unregisterReceiver(this);
            context.unregisterReceiver(stateReceiver);
            if (wifiLock.isHeld()) {
                wifiLock.release();
            }
            scanning = false;
        } catch (Exception e) {
        }
    }

    /**
     * Receiver of the results.
     * @param context registered in the usage of the system services.
     * @param intent defining the results elements.
     */
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        long currentTimeMillis = System.currentTimeMillis();
        // lastScanMillis is set when the request is sent, so this covers the scan time plus any
        // delay before it.
        long timeSinceLastScan = currentTimeMillis - lastScanMillis;

        long currentTimeBoot = SystemClock.elapsedRealtime();

        // results are a list of Access Point scans already filled by the android driver manager.

        final List<ScanResult> results = wifiManager.getScanResults();
        ArrayList<ScanResult> laggedWifis = new ArrayList<>();
        // Filter results out of the time scope.
        for (ScanResult result : results) {

            // age of the result in milliseconds
            long timestampms = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // ScanResult.timestamp is in microseconds since boot, and /1000 gives ms. With a
                // boot time of 100,000 ms and a timestamp of 98,500,000 µs, the age is 1500 ms.
                // Below API 17 the age stays 0, so every result passes the age check.
                timestampms = (currentTimeBoot - (result.timestamp / 1000));
            }

            boolean tooOld = timestampms > scanIntervalMs;
            // Keeps only levels strictly between -100 and -30 dBm: -45 is kept, while -30 and -100
            // are dropped.
            boolean distantSignal = result.level >= -30 || result.level <= -100;
            boolean keep = !tooOld && !distantSignal;
            if (keep) {
                laggedWifis.add(result);
            }
        }
        Collections.sort(laggedWifis, new WifiRssiComparator(this));

        SensorStateHub.getInstance().setWifi(
                new WifiSample(currentTimeMillis, laggedWifis));

        // Schedule the next scan
        final long timeToNextScan = scanIntervalMs - timeSinceLastScan;
        if (scanning) {
            if (timeSinceLastScan > scanIntervalMs || timeToNextScan <= 0) {
                // Schedule immediately.
                startScan();
            } else {
                // Wait for the rest of the interval.
                handler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        startScan();
                    }
                }, timeToNextScan);
            }
        }
    }

    /**
     * Private BroadcastReceiver that listens for changes in the Wi-Fi state and
     * prepares a new scan while scanning.
     */
    private final class WifiStateReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(final Context context, final Intent intent) {
            if (scanning && Settings2.getInstance().isBeaconEnabled()) {
                prepareScan();
            }
        }
    }

}
