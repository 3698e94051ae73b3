package es.zaltaren.sdk.location.sources;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import es.zaltaren.sdk.location.LocationStatus;
import es.zaltaren.sdk.location.fusion.config.Settings2;
import es.zaltaren.sdk.utils.support.status.ErrorReporter;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

/**
 * Scanner for Bluetooth beacons.
 *
 */
public class BeaconScanner implements BeaconConsumer {

    /** Our log-cat user. */
    static final String TAG = BeaconScanner.class.getSimpleName();

    /**
     * A region with null identifiers matches every beacon; filtering by known ids happens later in
     * BeaconRangeNotifier.
     */
    private static final Region region =
            new Region("region_id_1", null, null, null);

    /**
     * Beacon identifiers that are always accepted, besides the configured ones.
     */
    static final Identifier[] beaconIds = {
                    Identifier.parse("f7826da6-4fa2-4e98-8024-bc5b71e0893e"),
                    Identifier.parse("73697475-6D73-6974-756D-736974756D15")
            };

    /** Reference to the beacon manager instance inside the provided context. */
    public BeaconManager beaconManager;

    /**
     * True if the bluetooth adapter was disabled when the scanner was started.
     */
    public boolean bluetoothEnabledByUs = false;

    /** Reference to the bluetooth adapter. */
    public BluetoothAdapter bluetoothAdapter;

    /** True if BLE is available on this device. */
    public boolean available = false;

    /** Handler scheduler. */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /** Reference to the notifier for beacon events. */
    private final RangeNotifier rangeNotifier = new BeaconRangeNotifier(this);

    /** Runnable to force the ble state to be enabled. */
    private final Runnable keepBluetoothOnRunnable = new Runnable() {
        @Override
        public final void run() {
            // Turns the adapter back on whenever it is found off, then reschedules itself every
            // 5000 ms until stop() removes it.
            if (!bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.enable();
            }
            handler.postDelayed(keepBluetoothOnRunnable, 5000);
        }
    };

    /**
     * Periodically restarts the bluetooth adapter and the beacon service binding.
     */
    private final Runnable restartScanRunnable = new Runnable() {
        @Override
        public final void run() {
            // Unbinding stops ranging before the adapter is cycled; binding again leads to
            // onBeaconServiceConnect, which restarts ranging. This repeats every 4 minutes (240000
            // ms).
            beaconManager.unbind(BeaconScanner.this);
            bluetoothAdapter.disable();
            bluetoothAdapter.enable();
            beaconManager.bind(BeaconScanner.this);
            handler.postDelayed(this, 4 * 60 * 1000);
        }
    };

    /** Context to send to bind to system components. */
    private Context context;

    /**
     * Creates the beacon scanner.
     * @param context to bind to system services.
     */
    public BeaconScanner(final Context context) {
        this.context = context;
        beaconManager = BeaconManager.getInstanceForApplication(context);

        // BLE scanning needs API 18 (JELLY_BEAN_MR2). Below that, or with no adapter, available
        // stays false and start() and stop() return at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            available = false;
            ErrorReporter.report(LocationStatus.BLE_NOT_AVAILABLE);
        } else {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                available = false;
                ErrorReporter.report(LocationStatus.BLE_NOT_AVAILABLE);
            } else {
                available = true;

                // beaconManager is one instance per application, so the parser list it holds
                // outlives this scanner.
                if (!beaconManager.isBound(this)) {
                    // iBeacon frame layout.
                    beaconManager.getBeaconParsers().add(new BeaconParser().
                        setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
                }

                // 1500 ms scanning followed by a 1500 ms pause gives a ranging callback about
                // every 3 s in the foreground.
                beaconManager.setForegroundScanPeriod(1500);
                beaconManager.setForegroundBetweenScanPeriod(1500);
            }
        }
    }

    /**
     * Starts the beacon scanner.
     */
    public final synchronized void start() {
        if (!Settings2.getInstance().isWifiEnabled() || !available) {
            return;
        }

        // Records whether the adapter was off before this scanner began; keepBluetoothOnRunnable
        // then switches it on.
        bluetoothEnabledByUs = !bluetoothAdapter.isEnabled();
        handler.post(this.keepBluetoothOnRunnable);

        if (!beaconManager.isBound(this)) {
            beaconManager.bind(this);
        } else {
            onBeaconServiceConnect();
        }
        handler.postDelayed(restartScanRunnable, 4 * 60 * 1000);
    }

    /**
     * Stops the beacon scanner.
     */
    public final synchronized void stop() {
        if (!available) {
            return;
        }

        try {
            // A RemoteException is ignored, and the scheduled runnables below are still removed.
            // The service binding is left in place.
            beaconManager.stopRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
        }

        handler.removeCallbacks(keepBluetoothOnRunnable);
        handler.removeCallbacks(restartScanRunnable);
    }

    @Override
    public void onBeaconServiceConnect() {
        // Runs each time the binding completes, including after every restart cycle.
        beaconManager.addRangeNotifier(rangeNotifier);
        try {
            beaconManager.startRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
        }
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i) {
        return context.bindService(intent, serviceConnection, i);
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        context.unbindService(serviceConnection);
    }

    @Override
    public Context getApplicationContext() {
        return context;
    }
}
