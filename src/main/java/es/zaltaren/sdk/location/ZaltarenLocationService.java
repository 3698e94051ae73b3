/*
 * Runs positioning as a started Android service that is driven by local broadcasts. onStartCommand
 * stores the LocationRequest from the start intent and may put the service in the foreground.
 * Commands then arrive on the "fromActivityToServiceCommIntent" local broadcast: a start command
 * wires the one shared OutdoorLocationManager to a new callback, and a stop command tears it down.
 * Every status, location and error goes back as a "taskExecuted" local broadcast, tagged in its
 * "command" extra with a CALLER_* value. Outdoor locations are also paired with the nearest
 * building and queued in the shared location buffer.
 */
package es.zaltaren.sdk.location;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import es.zaltaren.sdk.internal.InternalComponents;
import es.zaltaren.sdk.location.engine.LocationWithBuilding;
import es.zaltaren.sdk.location.indoor.BuildingsListHandler;
import es.zaltaren.sdk.location.indoor.IndoorOutdoorDetector;
import es.zaltaren.sdk.location.indoor.LocationCallback;
import es.zaltaren.sdk.location.indoor.OutdoorLocationManager;
import es.zaltaren.sdk.location.indoor.ServiceState;
import es.zaltaren.sdk.location.service.exception.GpsDisabledException;
import es.zaltaren.sdk.location.service.exception.PermissionDeniedException;
import es.zaltaren.sdk.location.service.tracking.ModelParams;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.utils.support.ForegroundNotifier;
import es.zaltaren.sdk.utils.support.ParameterBag;
import es.zaltaren.sdk.v1.ZaltarenError;

public class ZaltarenLocationService extends Service {

    public static final String ZALTAREN_LOCATION_SERVICE_ACTION = "ZALTAREN_LOCATION_SERVICE_ACTIONS";

    /**
     * Values of the int "command" extra read by commandReceiver. Any other value, including
     * ACTION_INVALID and the -1 default for a missing extra, falls through the switch and does
     * nothing.
     */
    public static final int ACTION_START_POSITIONING   = 1;
    public static final int ACTION_INVALID             = -1;
    public static final int ACTION_STOP_POSITIONING    = 3;

    /**
     * Values put in the "command" extra of outgoing "taskExecuted" broadcasts, so receivers know
     * whether "status", "location" or "error" carries the payload.
     */
    public static final int CALLER_STATUS_COMMAND = 1;
    public static final int CALLER_LOCATION_COMMAND = 2;
    public static final int CALLER_ERROR_COMMAND = 3;


    static final String LOG_TAG = ZaltarenLocationService.class.getSimpleName();
    private boolean created = false;

    private LocationRequest locationRequest;
    /**
     * The single positioning engine reused by every start command. Each start overwrites its
     * listener, request and counters instead of creating a new instance.
     */
    private OutdoorLocationManager positioner = new OutdoorLocationManager();

    private BroadcastReceiver locationReceiver;
    /**
     * Registered in onCreate and unregistered by stopPositioning, so after a stop no further
     * commands reach this service instance.
     */
    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // we can receive many differents type command. So check what the intent is here
            int commandType = intent.getIntExtra("command", -1);

            switch (commandType) {
                case ACTION_START_POSITIONING:
                    // A fresh callback is built for every start command and installed as the
                    // manager's listener, replacing any earlier one.
                    LocationCallback locationCallback = new LocationCallback() {
                        @Override
                        public void onStatus(ServiceState status) {
                            sendStatus(status);
                        }

                        @Override
                        public void onLocation(final es.zaltaren.sdk.model.location.Location location) {
                            Intent intent = new Intent("taskExecuted");
                            intent.putExtra("command", CALLER_LOCATION_COMMAND);
                            intent.putExtra("location", location);
                            LocalBroadcastManager.getInstance(ZaltarenLocationService.this).sendBroadcast(intent);

                            if(location.isOutdoor()) {

                                // new Handler() binds to the looper of the thread running
                                // onLocation, so the nearest-building search runs later on that
                                // same thread rather than inline.
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {

                                        es.zaltaren.sdk.model.location.Coordinate coord = location.getCoordinate();
                                        // Linear search for the building whose center is closest,
                                        // using distances in meters from Location.distanceTo. The
                                        // strict comparison keeps the first building on ties. With
                                        // centers 120 m and 40 m away, the second building wins
                                        // with minDistance 40. With no buildings loaded, the
                                        // identifier stays empty.
                                        float minDistance = Float.MAX_VALUE;
                                        String minDistanceBuilding = "";
                                        for (Building b: positioner.buildings) {
                                            double lat = b.getCenter().getLatitude();
                                            double longit = b.getCenter().getLongitude();
                                            android.location.Location  buildingLocation = new android.location.Location("");//providerName is a string
                                            buildingLocation.setLatitude(lat);
                                            buildingLocation.setLongitude(longit);

                                            android.location.Location locationAux = new android.location.Location("");
                                            locationAux.setLatitude(coord.getLatitude());
                                            locationAux.setLongitude(coord.getLongitude());

                                            float distance = buildingLocation.distanceTo(locationAux);
                                            if(distance < minDistance) {
                                                minDistance = distance;
                                                minDistanceBuilding = b.getIdentifier();
                                            }
                                        }
                                        LocationWithBuilding myLocationWithBuilding =
                                                new LocationWithBuilding(location, minDistanceBuilding);
                                        // The pair goes to the shared buffer, which flushes it to
                                        // the server right away if its update interval has already
                                        // passed.
                                        InternalComponents.getLocationBuffer().addWithBuilding(myLocationWithBuilding);
                                    }
                                });

                            }
                        }

                        @Override
                        public void onError(ZaltarenError error) {
                            Intent intent = new Intent("taskExecuted");
                            intent.putExtra("command", CALLER_ERROR_COMMAND);
                            intent.putExtra("error", error);
                            LocalBroadcastManager.getInstance(ZaltarenLocationService.this).sendBroadcast(intent);
                        }
                    };
                    try {
                        // Resets the manager's per-run state before scanning starts, so counters
                        // and readiness flags from an earlier run do not carry over.
                        // locationRequest must already have been set by onStartCommand, because
                        // request.getOutdoorLocationOptions() below dereferences it.
                        OutdoorLocationManager manager = positioner;
                        LocationRequest request = locationRequest;
                        manager.listener = locationCallback;
                        manager.request = request;
                        manager.initAttempts = 0;
                        manager.positionReady = false;
                        manager.startComplete = false;
                        // The building list is requested asynchronously, with a handler bound to
                        // this manager. The outdoor matching above sees only the buildings present
                        // in positioner.buildings at the moment it runs.
                        InternalComponents.getCommunicationClient().fetchBuildings((ParameterBag) null, new BuildingsListHandler(manager));
                        manager.context = context;
                        manager.retryCount = 0;
                        manager.warmupCount = 0;
                        OutdoorLocationOptions outdoorLocationOptions = request.getOutdoorLocationOptions();
                        manager.detector = new IndoorOutdoorDetector();
                        // By default the detector keeps its own model parameters. Only this
                        // override replaces the SNR threshold, with the shared transition matrix.
                        if (outdoorLocationOptions.overrideSnrServervalue()) {
                            ModelParams modelParams = new ModelParams(outdoorLocationOptions.getAverageSnrThreshold(), ModelParams.transitionMatrix, -1.0F);
                            manager.detector = new IndoorOutdoorDetector();
                            manager.detector.setSettings(modelParams);
                        }
                        // Scanning starts only after the listener, request, context and detector
                        // are all set on the manager.
                        manager.scanner.start(context);
                        manager.changeState(ServiceState.INITIALIZING);
                    } catch (PermissionDeniedException e){
                        ZaltarenError error = new ZaltarenError();
                        error.type = es.zaltaren.sdk.v1.ZaltarenError.ErrorType.CRITICAL.name();
                        error.errorId = ZaltarenError.MISSING_FINE_LOCATION_PERMISSION;
                        error.name = "ACCESS_FINE_LOCATION permission is missing";
                        Intent intent2 = new Intent("taskExecuted");
                        intent2.putExtra("command", CALLER_ERROR_COMMAND);
                        intent2.putExtra("error", error);
                        LocalBroadcastManager.getInstance(ZaltarenLocationService.this).sendBroadcast(intent2);
                        stopPositioning();
                    } catch (GpsDisabledException e) {
                        ZaltarenError error = new ZaltarenError();
                        error.type = es.zaltaren.sdk.v1.ZaltarenError.ErrorType.CRITICAL.name();
                        error.errorId = ZaltarenError.LOCALIZATION_IS_OFF;
                        error.name = "Location services are disabled";
                        Intent intent2 = new Intent("taskExecuted");
                        intent2.putExtra("command", CALLER_ERROR_COMMAND);
                        intent2.putExtra("error", error);
                        LocalBroadcastManager.getInstance(ZaltarenLocationService.this).sendBroadcast(intent2);
                        stopPositioning();
                    }
                    break;
                case ACTION_STOP_POSITIONING:
                    stopPositioning();
                    break;
            }
        }
    };

    /**
     * Status is sent as an int: INITIALIZING maps to 1, STARTED to 2, and every other state,
     * STOPPED included, to 0.
     */
    private void sendStatus(ServiceState status) {
        Intent intent = new Intent("taskExecuted");
        intent.putExtra("command", CALLER_STATUS_COMMAND);
        int v = 0;
        if (status == ServiceState.INITIALIZING) {
            v = 1;
        } else if (status == ServiceState.STARTED) {
            v = 2;
        }
        intent.putExtra("status", v);
        LocalBroadcastManager.getInstance(ZaltarenLocationService.this).sendBroadcast(intent);
    }

    /**
     * STOPPED, sent as 0, is broadcast before the engine stops. The command receiver is then
     * removed and the service asks to be stopped, so this instance accepts no new start command.
     */
    private void stopPositioning() {
        sendStatus(ServiceState.STOPPED);
        positioner.stop();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(commandReceiver);
        stopSelf();
    }

    private Notification foregroundNotification;
    private boolean restartOnKill;
    private boolean useForegroundService;
    private final ForegroundNotifier foregroundNotifier = new ForegroundNotifier(this);
    private boolean notifierRegistered = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it is driven only through start
        // intents and local broadcasts.
        return null;
    }

    @Override
    public void onCreate(){
        // An empty placeholder notification, used for the foreground state unless the start
        // request supplies its own.
        foregroundNotification = new NotificationCompat.Builder(this).build();
        LocalBroadcastManager.getInstance(this).registerReceiver(commandReceiver, new IntentFilter("fromActivityToServiceCommIntent"));
        created = true;

        locationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
    }


    @Override
    public void onDestroy() {
        // Stopping here broadcasts STOPPED and releases the engine even when the system destroys
        // the service without a stop command.
        stopPositioning();
        // Applies whenever the notifier was registered by an earlier start command.
        if (notifierRegistered) {
            foregroundNotifier.stopForeground();
            foregroundNotifier.unregister();
            notifierRegistered = false;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The request is read only when the extra is present. A null intent, or one without the
        // extra, keeps the previously stored request and foreground setting.
        if (intent != null && intent.hasExtra("es.zaltaren.sdk.EXTRA_LOCATION_REQUEST")) {
            locationRequest = intent.getExtras().getParcelable("es.zaltaren.sdk.EXTRA_LOCATION_REQUEST");
            // Foreground use is remembered in this service, and the stored copy of the request has
            // the flag cleared. Later readers of locationRequest therefore see
            // useForegroundService as false.
            this.useForegroundService = locationRequest.useForegroundService();
            if (locationRequest.getForegroundServiceNotification() != null) {
                foregroundNotification = locationRequest.getForegroundServiceNotification();
            }

            // restartOnKill is only ever assigned false in this class, so onStartCommand returns
            // START_NOT_STICKY and the system does not recreate the service after killing it.
            this.restartOnKill = false;
            locationRequest = new LocationRequest.Builder(locationRequest)
                    .useForegroundService(false)
                    .build();
        }

        Intent intent2 = new Intent("taskExecuted");
        intent2.putExtra("param1", "valueOfParam1");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent2);

        // init runs on every start command, but registration happens once, guarded by
        // notifierRegistered; onDestroy checks the same flag to undo it.
        if (useForegroundService) {
            foregroundNotifier.init();
            if (!notifierRegistered) {
                foregroundNotifier.register();
                notifierRegistered = true;
            }
            foregroundNotifier.startForeground(foregroundNotification);
        }

        return restartOnKill ? START_REDELIVER_INTENT : START_NOT_STICKY ;
    }

}
