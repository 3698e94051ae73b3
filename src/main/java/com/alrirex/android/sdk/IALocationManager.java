/*
 * Wires the platform sensor, location and Wi-Fi services into one EventChain that is built once in
 * the constructor, and switches those sources by listener count. The first location listener
 * starts every source, removing the last one stops them, and destroy stops them regardless of
 * count. A platform fix passes the floor-plan step, which tracks the current region, before it
 * reaches the location emitter. The listener lists are plain ArrayLists that are copied before
 * each fan-out, so a callback may add or remove listeners while it runs.
 */
package com.alrirex.android.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;

import com.alrirex.algorithm.ClientProcessingManager;
import com.alrirex.android.sdk._internal.DataUploadScheduler;
import com.alrirex.android.sdk._internal.EventChain;
import com.alrirex.android.sdk._internal.EventProcessor;
import com.alrirex.android.sdk._internal.ImuSampleProcessor;
import com.alrirex.android.sdk._internal.LocationEmitter;
import com.alrirex.android.sdk._internal.LocationEvent;
import com.alrirex.android.sdk._internal.LogProtos;
import com.alrirex.android.sdk._internal.ProcessingOptions;
import com.alrirex.android.sdk._internal.RemoteConfig;
import com.alrirex.android.sdk._internal.ScanManager;
import com.alrirex.android.sdk._internal.SensorCapabilities;
import com.alrirex.android.sdk._internal.SensorSample;
import com.alrirex.android.sdk._internal.SensorServiceFactory;
import com.alrirex.android.sdk._internal.ServiceContext;
import com.alrirex.android.sdk._internal.ThreadPools;
import com.alrirex.android.sdk._internal.WifiScanProcessor;
import com.alrirex.android.sdk._internal.WifiScanReport;
import com.alrirex.android.sensors.wifi.WifiScanSensor;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Positions the device. Fixes of the platform's GPS and network providers, Wi-Fi scans and the
 * motion sensors run through one event chain: Wi-Fi scans become per-band summaries in the
 * session log, sensor events feed the processing manager, fixes reach the location listeners,
 * and a change of the floor-plan id that a fix carries in its extras (key "floorPlanId") reaches
 * the region listeners as an exit and an enter. Listeners are called on the main thread.
 */
public class IALocationManager {
    /**
     * 30 s between Wi-Fi scans, passed to wifiSensor.start when the first listener arrives.
     */
    static final long WIFI_SCAN_INTERVAL_MILLIS = 30000L;
    /**
     * Extras key read from each platform fix; its value drives the region changes in onFloorPlan.
     */
    static final String EXTRA_FLOOR_PLAN_ID = "floorPlanId";
    /**
     * All of these share sensorListener; a type the device lacks is skipped when registering.
     */
    private static final int[] SENSOR_TYPES = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD,
            Sensor.TYPE_GYROSCOPE, Sensor.TYPE_PRESSURE, Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED};
    /**
     * Each provider is requested only if the LocationManager lists it, since requesting an unknown
     * provider throws IllegalArgumentException.
     */
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER};

    final Context context;
    final ServiceContext service = new ServiceContext();
    final RemoteConfig remoteConfig;
    final ClientProcessingManager processingManager;
    final ThreadPools threadPools;
    final EventChain chain;
    final WifiScanSensor wifiSensor;
    private final SensorManager sensorManager;
    private final LocationManager locationManager;
    private final List<IALocationListener> listeners = new ArrayList<>();
    private final List<IARegion.Listener> regionListeners = new ArrayList<>();
    /**
     * The floor-plan region last entered; null until a fix carries a floor-plan id, and
     * onFloorPlan only replaces it, never clears it.
     */
    private IARegion region;

    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Values are cloned because the platform may reuse the event's array for later events;
            // the report carries the sensor type and the event's nanosecond timestamp.
            chain.dispatch(new WifiScanReport(event.sensor.getType(), event.timestamp,
                    new SensorSample(event.values.clone(), event.timestamp, event.accuracy)));
        }

        // Accuracy still reaches the chain through each event's accuracy field, so this callback
        // has nothing to do.
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Bundle extras = location.getExtras();
            // containsKey is checked first because getInt returns 0 for a missing key; a fix
            // without the key gets a null count rather than a false 0.
            Integer satellites = extras != null && extras.containsKey("satellites")
                    ? extras.getInt("satellites") : null;
            String floorPlanId = extras != null ? extras.getString(EXTRA_FLOOR_PLAN_ID) : null;
            // Unlike sensor reports, a fix is stamped with Location.getTime, its wall-clock time
            // in milliseconds.
            chain.dispatch(new WifiScanReport(WifiScanReport.TYPE_LOCATION, location.getTime(),
                    new LocationEvent(location.getLatitude(), location.getLongitude(),
                            location.getAccuracy(), satellites, floorPlanId)));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Status changes skip the chain and go straight to the listeners; iterating a copy
            // lets a listener remove itself during the call without a
            // ConcurrentModificationException.
            for (IALocationListener listener : new ArrayList<>(listeners)) {
                listener.onStatusChanged(provider, status, extras);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Private, so every instance comes through create.
     */
    private IALocationManager(Context context) {
        this.context = context;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Built from an empty JSON object; destroy later reads its uploadBundle.
        remoteConfig = SensorServiceFactory.createRemoteConfig(new JSONObject());
        service.context = context;
        service.clock = SensorServiceFactory.getDefaultState();
        threadPools = new ThreadPools(context);
        processingManager = SensorServiceFactory.createProcessingManager(new ProcessingOptions());
        List<String> providers = locationManager.getAllProviders();
        // This is a static field, so each construction overwrites what earlier managers recorded
        // about the device's sensors, radios and providers.
        SensorCapabilities.sensors = new SensorCapabilities.Sensors(
                sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED) != null,
                sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null,
                sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null,
                context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI),
                sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null,
                context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE),
                providers.contains(LocationManager.PASSIVE_PROVIDER),
                providers.contains(LocationManager.GPS_PROVIDER),
                providers.contains(LocationManager.NETWORK_PROVIDER));
        // Each step hands a report on by calling super.processEvent. Because the floor-plan step
        // runs onFloorPlan before that call, region exit and enter callbacks for a fix always
        // finish before LocationEmitter receives it.
        chain = new EventChain(
                new WifiScanProcessor(service) {
                    @Override
                    public void emitWifiStats(LogProtos.WifiSummary stats) {
                        // Each summary goes into the session log as the text of its toString.
                        threadPools.sessionLog.write(stats.toString());
                    }
                },
                new ImuSampleProcessor(processingManager, service.clock),
                new EventProcessor() {
                    @Override
                    public void processEvent(WifiScanReport report, EventChain chain) {
                        // Reports without a location pass through untouched; the cast to
                        // LocationEvent follows the same rule that SdkUtils.toLocation uses.
                        if (report.hasLocation()) {
                            onFloorPlan(((LocationEvent) report.payload).floorPlanId);
                        }
                        // Without this call, every report would stop at this step and no location
                        // would reach the listeners.
                        super.processEvent(report, chain);
                    }
                },
                new LocationEmitter(service.clock) {
                    @Override
                    public void emitLocation(IALocation... locations) {
                        // Every listener receives the whole batch, in order, before the next
                        // listener receives any of it.
                        for (IALocationListener listener : new ArrayList<>(listeners)) {
                            for (IALocation location : locations) {
                                listener.onLocationChanged(location);
                            }
                        }
                    }
                });
        ScanManager scanManager = new ScanManager();
        scanManager.context = context;
        // Wi-Fi reports enter the same chain as sensor and location reports; scanType is dropped
        // here.
        scanManager.listener = new ScanManager.Listener() {
            @Override
            public void onScanReport(int scanType, WifiScanReport report) {
                chain.dispatch(report);
            }
        };
        wifiSensor = new WifiScanSensor(-100, wifiManager, scanManager);
    }

    /**
     * Passing the application context means the manager, which stays registered with system
     * services, does not keep a shorter-lived Activity alive.
     */
    public static IALocationManager create(Context context) {
        return new IALocationManager(context.getApplicationContext());
    }

    /**
     * Adds the listener; the first one starts Wi-Fi scans, the motion sensors and the platform
     * location providers.
     */
    public void requestLocationUpdates(IALocationRequest request, IALocationListener listener) {
        // A duplicate is ignored, so the same listener never gets two calls per fix.
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        // Only the step from zero to one listener starts the sources; later listeners just join
        // the fan-out.
        if (listeners.size() > 1) {
            return;
        }
        wifiSensor.start(WIFI_SCAN_INTERVAL_MILLIS);
        for (int type : SENSOR_TYPES) {
            Sensor sensor = sensorManager.getDefaultSensor(type);
            if (sensor != null) {
                // One listener serves every type; onSensorChanged tells them apart by
                // event.sensor.getType.
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
            }
        }
        for (String provider : PROVIDERS) {
            if (locationManager.getAllProviders().contains(provider)) {
                // A minimum time of 1000 ms and a minimum distance of 0 give updates about once a
                // second whether or not the device moves, delivered on the main looper.
                locationManager.requestLocationUpdates(provider, 1000L, 0f, locationListener,
                        Looper.getMainLooper());
            }
        }
    }

    /** Drops the listener; with the last one, the sources that requestLocationUpdates started stop. */
    public void removeLocationUpdates(IALocationListener listener) {
        // An unknown listener changes nothing, and removing one while others remain keeps the
        // sources running; only removing the last one stops them.
        if (!listeners.remove(listener) || !listeners.isEmpty()) {
            return;
        }
        wifiSensor.stop();
        sensorManager.unregisterListener(sensorListener);
        locationManager.removeUpdates(locationListener);
    }

    public void registerRegionListener(IARegion.Listener listener) {
        // The guard means each listener hears each region change once.
        if (!regionListeners.contains(listener)) {
            regionListeners.add(listener);
        }
    }

    public void unregisterRegionListener(IARegion.Listener listener) {
        regionListeners.remove(listener);
    }

    /**
     * Stops every source and drops the listeners. When the remote config carries upload settings,
     * the session logs are then uploaded.
     */
    public void destroy() {
        wifiSensor.stop();
        sensorManager.unregisterListener(sensorListener);
        locationManager.removeUpdates(locationListener);
        // Marks as stopped the ServiceContext that WifiScanProcessor was given.
        service.stopped = true;
        // The lists are emptied after the sources stop, so a later requestLocationUpdates counts
        // as the first one and starts them again.
        listeners.clear();
        regionListeners.clear();
        if (remoteConfig.uploadBundle != null) {
            DataUploadScheduler.scheduleUpload(threadPools, context, remoteConfig.uploadBundle, true);
        }
    }

    private void onFloorPlan(String floorPlanId) {
        // Nothing happens for a fix without an id or on the current floor plan, so listeners hear
        // only changes; for fixes with ids "A", "A", "B", they get enter A, then nothing, then
        // exit A and enter B.
        if (floorPlanId == null || (region != null && floorPlanId.equals(region.getId()))) {
            return;
        }
        // The first floor plan has no predecessor, so only onEnterRegion fires; after that, each
        // listener gets the exit of the old region before the enter of the new one.
        IARegion exited = region;
        region = new IARegion(IARegion.TYPE_FLOOR_PLAN, floorPlanId);
        for (IARegion.Listener listener : new ArrayList<>(regionListeners)) {
            if (exited != null) {
                listener.onExitRegion(exited);
            }
            listener.onEnterRegion(region);
        }
    }
}
