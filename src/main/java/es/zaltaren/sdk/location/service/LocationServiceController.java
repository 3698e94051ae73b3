package es.zaltaren.sdk.location.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import es.zaltaren.sdk.communication.fetch.CommunicationService;
import es.zaltaren.sdk.location.LocationListener;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.LocationStatus;
import es.zaltaren.sdk.location.engine.LocationErrors;
import es.zaltaren.sdk.location.fusion.config.Settings2;
import es.zaltaren.sdk.model.URL;
import es.zaltaren.sdk.model.location.building.MapInfo;
import es.zaltaren.sdk.utils.support.BeaconIdentifierUtils;
import es.zaltaren.sdk.utils.support.ForegroundNotifier;
import es.zaltaren.sdk.utils.support.ParameterBag;
import es.zaltaren.sdk.v1.ZaltarenService;

import java.util.HashMap;
import java.util.List;

import org.altbeacon.beacon.Identifier;

/**
 * Runs one location request at a time through ZaltarenService. requestTime is the token for the
 * current run, and 0 means no request is active.
 */
public class LocationServiceController {

    static final String TAG = LocationServiceController.class.getSimpleName();

    final Context context;
    private final CommunicationService communicator;

    LocationPoseReceiver statusReceiver;

    LocationEventReceiver errorReceiver;

    long requestTime;

    private Handler handler;
    private Runnable timeoutTask;

    public LocationServiceController(Context context, CommunicationService communicator) {
        this.context = context;
        this.communicator = communicator;
        this.handler = new Handler();
    }

    /**
     * startTime is the token captured when the fetch began. A reply that belongs to a stopped run
     * or to an older start() is dropped by the check below.
     */
    private void onBuildingReceived(MapInfo buildingModelMapInfo, long startTime, LocationListener listener, LocationRequest request) {
        // Check if stop() was requested while waiting for the building info to be available:
        if (requestTime != startTime) return;

        // Check if the building is correctly calibrated:
        if (URL.EMPTY.equals(buildingModelMapInfo.thumbUrl)) {
            listener.onError(LocationErrors.buildingNotCalibratedError());
            return;
        }

        Intent intent = new Intent(context, ZaltarenService.class);
        intent.putExtra("es.zaltaren.sdk.EXTRA_BUILDING_MODEL", buildingModelMapInfo);
        intent.putExtra("es.zaltaren.sdk.EXTRA_LOCATION_REQUEST", request);
        context.startService(intent);

        // The receivers are kept in fields so stop() can unregister these exact instances.
        // isRunning() treats a null statusReceiver as not running.
        statusReceiver = new LocationPoseReceiver(listener);
        errorReceiver = new LocationEventReceiver(listener);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        broadcastManager.registerReceiver(statusReceiver, new IntentFilter("ZALTAREN_POSE"));
        broadcastManager.registerReceiver(errorReceiver, new IntentFilter("es.zaltaren.sdk.utils.error.ACTION_SENSOR_ERROR"));

        listener.onStatusChanged(LocationStatus.STARTING);
    }

    /**
     * Synchronized to avoid race conditions with two concurrent calls.
     * E.g., a callback indicating the service could not be started, and a call to stop().
     */
    public final synchronized void stop() {
        handler.removeCallbacks(timeoutTask);
        if (requestTime == 0) return; // do nothing if not running.
        // Clearing the token first makes any building callback still pending for this run return
        // early in onBuildingReceived.
        requestTime = 0;

        handler.removeCallbacks(timeoutTask);
        // Drops the beacon filters installed by the start task, so the next request begins without
        // them.
        Settings2.getInstance().clearBeaconIdentifiers();

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        broadcastManager.unregisterReceiver(statusReceiver);
        broadcastManager.unregisterReceiver(errorReceiver);
        statusReceiver = null;
        errorReceiver = null;

        stopLocationService();
    }

    private void stopLocationService() {
        Intent intent = new Intent(context, ZaltarenService.class);
        context.stopService(intent);
    }


    /**
     * Synchronized to avoid race conditions with two concurrent calls.
     * E.g., a callback indicating the service could not be started, and a call to start().
     */
    public final synchronized void start(final LocationRequest request, final LocationListener listener, boolean useTwoEpochs) {
        // Either fine or coarse permission is enough. With neither, the listener gets a permission
        // error and nothing is started.
        boolean fineIsAllowed = ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarseIsAllowed = ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (!(fineIsAllowed || coarseIsAllowed)) {
            listener.onError(LocationErrors.locationPermissionError());
            return;
        }

        // isGpsEnabled also accepts the network provider, so this fails only when both providers
        // are off or the query throws.
        if (!isGpsEnabled()) {
            listener.onError(LocationErrors.locationDisabledError());
            return;
        }

        // A ZaltarenService that is already running is stopped before a new one is launched, even if
        // another start did not launch it.
        if (ForegroundNotifier.isServiceRunning(context, ZaltarenService.class)) {
            stopLocationService();
        }

        // A request still holding a token has its receivers and beacon filters torn down first.
        if (requestTime != 0) stop(); // Stop previous request if needed

        // Post the start as a delayed task.
        timeoutTask = new Runnable() {
            @Override
            public final synchronized void run() {
                // The token is set when the task runs, not when it is posted, so isRunning() stays
                // false during the delay.
                requestTime = System.currentTimeMillis();
                final long serviceStartTime = requestTime;
                HashMap<String, Object> params = new HashMap<>();
                params.put("server_first", true);
                final ParameterBag parameters = new ParameterBag(params);

                // The request's beacon filters go into the shared Settings2 instance before the
                // fetch. stop() clears them again.
                List<Identifier> identifiers = BeaconIdentifierUtils.toIdentifiers(request.getBeaconFilters());
                Settings2.getInstance().beaconIdentifiers = identifiers;
                communicator.fetchBuildingInfo(request.getBuildingIdentifier(), parameters, new es.zaltaren.sdk.utils.Handler<MapInfo>() {
                    @Override
                    public final synchronized void onSuccess(MapInfo buildingModelMapInfo) {
                        onBuildingReceived(buildingModelMapInfo, serviceStartTime, listener, request);
                    }

                    @Override
                    public final void onFailure(es.zaltaren.sdk.error.Error error) {
                        // A failed fetch resets the token, so a later stop() returns early. No
                        // receivers were registered for this run.
                        if (requestTime == serviceStartTime) requestTime = 0;
                        // HTTP 404 is reported as building-not-found. Every other failure is a
                        // download error carrying the original error.
                        if (error.getCode() == 404) {
                            listener.onError(LocationErrors.buildingNotFoundError());
                        } else {
                            listener.onError(LocationErrors.buildingDownloadError(error));
                        }
                    }
                });
            }
        };
        // With useTwoEpochs the start runs 500 ms later. Otherwise it is queued with no delay, so
        // it still runs after start() returns.
        handler.postDelayed(timeoutTask, useTwoEpochs ? 500 : 0);
    }

    /**
     * Below API level M this returns true without querying. From M on it is true if the GPS or the
     * network provider is enabled, and false if the query throws.
     */
    private boolean isGpsEnabled() {
        // Check for invalid isProviderEnabled exception in some OEMs:
        boolean gpsIsEnabled = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            try {
                boolean gpsEnabled       = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean networkIsEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                gpsIsEnabled = gpsEnabled || networkIsEnabled;
            } catch (Exception ignored) {
                gpsIsEnabled = false;
            }
        }
        return gpsIsEnabled;
    }

    /**
     * All three must hold: a live token, a registered receiver, and the service actually reported
     * as running.
     */
    public final boolean isRunning() {
        return requestTime > 0 && // use internal state
                statusReceiver != null &&
                ForegroundNotifier.isServiceRunning(context, ZaltarenService.class); // check that the service is really running
    }
}
