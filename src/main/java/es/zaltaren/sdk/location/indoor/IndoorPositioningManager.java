/*
 * Starts and stops the location service for a caller and relays its statuses, locations and errors
 * to a LocationListener. create wires a ServiceBridge to the context and its local broadcast
 * manager. start posts a task that refuses to run if a service is already up; otherwise the task
 * installs a forwarding callback, starts ZaltarenLocationService with the request, schedules a
 * ServiceStartRunnable and listens for "taskExecuted" broadcasts. stop cancels a pending start,
 * stops the service, unregisters the receiver and reports STOPPED. lastUpdate is set by start,
 * cleared by stop or any error, and read by isActive.
 */
package es.zaltaren.sdk.location.indoor;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import es.zaltaren.sdk.communication.net.cache.CommunicationErrors;
import es.zaltaren.sdk.location.LocationListener;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.LocationStatus;
import es.zaltaren.sdk.location.ZaltarenLocationService;
import es.zaltaren.sdk.location.engine.LocationErrors;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.utils.support.ForegroundNotifier;
import es.zaltaren.sdk.v1.ZaltarenError;
import es.zaltaren.sdk.v1.ZaltarenService;

/**
 * The entry-point for accessing indoor positioning services.
 */
public class IndoorPositioningManager {

    private static final String TAG = IndoorPositioningManager.class.getSimpleName();
    /**
     * Shared by start, stop and isActive; it holds the context, the broadcast manager, the
     * receiver and the installed callback.
     */
    private final ServiceBridge session;
    /**
     * Non-zero from start until stop, or until any error reaches the callback; isActive counts any
     * positive value as active, even before the service exists.
     */
    private long lastUpdate;
    /**
     * Created on the thread that calls create, so that thread needs a Looper, and the start task
     * runs on it.
     */
    private Handler handler;
    /**
     * Kept so that stop can cancel a start still waiting in the handler; each start replaces it,
     * so only the latest pending task can be removed.
     */
    private Runnable startTask;

    private IndoorPositioningManager(ServiceBridge session) {
        this.session = session;
        this.handler = new Handler();
    }

    /**
     * The bridge gets the context and its LocalBroadcastManager here; the start task does nothing
     * if the context is null.
     */
    public static IndoorPositioningManager create(Context context) {
        final ServiceBridge session = new ServiceBridge();
        session.context = context;
        session.broadcastManager = LocalBroadcastManager.getInstance(context);
        session.isServiceRunning();
        return new IndoorPositioningManager(session);
    }

    /**
     * Starts this manager, requesting indoor location updates with the parameters specified.
     * When useTwoEpochs is set, the start is delayed by 500 ms.
     *
     * @param locationRequest with the desired parameters.
     * @param locationListener that will receive the updates.
     * @param useTwoEpochs boolean indicating if two epochs should pass before starting.
     */
    public final synchronized void start(final LocationRequest locationRequest, final LocationListener locationListener, boolean useTwoEpochs) {
        // Set before the delayed task runs, so isActive already reports true during the delay.
        lastUpdate = System.currentTimeMillis();
        startTask = new Runnable() {
            @Override
            public synchronized void run() {
                // Maps service states and numeric ZaltarenError ids to SDK statuses and errors. Ids
                // not listed here are dropped without telling the listener.
                LocationCallback callback = new LocationCallback() {
                    @Override
                    public final void onStatus(ServiceState status) {
                        switch (status) {
                        case INITIALIZING: {
                            locationListener.onStatusChanged(LocationStatus.STARTING);
                            break;
                        }
                        case STARTED: {
                            locationListener.onStatusChanged(LocationStatus.CALCULATING);
                            break;
                        }
                        // Any other state, including the STOPPED that stop sends, produces no
                        // listener call.
                        default:
                            break;
                        }
                    }

                    @Override
                    public final void onLocation(Location location) {
                        // The listener receives a new Location built from the received one, not
                        // the same instance.
                        Location sdkLocation = new Location.Builder(location).build();
                        locationListener.onLocationChanged(sdkLocation);
                    }

                    @Override
                    public final void onError(ZaltarenError zaltarenError) {
                        // After any error, mapped or not, isActive depends only on the bridge's
                        // service check.
                        lastUpdate = 0;
                        es.zaltaren.sdk.error.Error error;
                        if (zaltarenError.errorId == 8001) {
                            error = LocationErrors.alreadyRunningError();
                            locationListener.onError(error);
                        } else if (zaltarenError.errorId == 3001) {
                            error = CommunicationErrors.createConnectionError();
                            locationListener.onError(error);
                        } else if (zaltarenError.errorId == 2002) {
                            error = LocationErrors.locationPermissionError();
                            locationListener.onError(error);
                        } else if (zaltarenError.errorId == 2003) {
                            error = LocationErrors.gpsPermissionError();
                            locationListener.onError(error);
                        } else if (zaltarenError.errorId == 2001) {
                            error = LocationErrors.locationDisabledError();
                            locationListener.onError(error);
                        } else if (zaltarenError.errorId == 8002) {
                            error = LocationErrors.noBuildingsError();
                            locationListener.onError(error);
                        }
                    }
                };

                ServiceBridge bridge = session;
                LocationRequest request = locationRequest;
                if (bridge.context != null) {
                    // A service already running in this bridge, or as ZaltarenService, is reported as
                    // 8001, which maps to alreadyRunningError. The running service is not
                    // replaced.
                    if (bridge.isServiceRunning() || ForegroundNotifier.isServiceRunning(bridge.context, ZaltarenService.class)) {
                        ZaltarenError alreadyRunning = new ZaltarenError();
                        alreadyRunning.type = ZaltarenError.ErrorType.CRITICAL.name();
                        alreadyRunning.name = "A Positioning service is already running on background or in other app";
                        alreadyRunning.errorId = 8001;
                        callback.onError(alreadyRunning);
                        return;
                    }
                    // Installed only after the running check passes, so a refused start leaves any
                    // earlier callback in place.
                    bridge.callback = new ForwardingCallback(bridge, callback);
                    if (!bridge.isServiceRunning()) {
                        Intent intent = new Intent(bridge.context, ZaltarenLocationService.class);
                        // The request travels as an Intent extra under this key, so
                        // LocationRequest must be storable in an Intent.
                        intent.putExtra("es.zaltaren.sdk.EXTRA_LOCATION_REQUEST", request);
                        bridge.context.startService(intent);
                    }
                    // ServiceStartRunnable runs 500 ms later on this thread's looper. The task
                    // receiver is registered right after posting it, before that delay ends.
                    new Handler().postDelayed(new ServiceStartRunnable(bridge), 500L);
                    bridge.broadcastManager.registerReceiver(bridge.receiver, new IntentFilter("taskExecuted"));
                }
            }
        };
        // With useTwoEpochs the task waits 500 ms; otherwise it is posted with no delay, but it
        // still runs later on the handler's looper, not inside this call.
        handler.postDelayed(startTask, useTwoEpochs ? 500 : 0);
    }

    /**
     * True from start until stop or an error clears lastUpdate, and also whenever the bridge
     * reports a running service.
     */
    public final synchronized boolean isActive() {
        return lastUpdate > 0 || session.isServiceRunning();
    }

    public final synchronized void stop() {
        lastUpdate = 0;
        // Removes the start task only if it has not run yet; the steps below tear down what a task
        // that already ran has set up.
        handler.removeCallbacks(startTask);
        // Stop the service and tell the registered callback
        ServiceBridge bridge = session;
        bridge.context.stopService(new Intent(bridge.context, ZaltarenLocationService.class));
        LocalBroadcastManager.getInstance(bridge.context).unregisterReceiver(bridge.receiver);
        // The callback exists only after a start got past the running check.
        if (bridge.callback != null) {
            bridge.callback.onStatus(ServiceState.STOPPED);
        }
    }
}
