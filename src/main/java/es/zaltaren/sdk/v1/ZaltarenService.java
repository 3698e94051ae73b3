/*
 * Runs indoor location tracking for one building floor as an Android service. A start intent
 * carries a building model and a location request, which build a recording session and a location
 * provider. A ForegroundServiceTask runs first. When it finishes, the building model is retrieved,
 * then the building details are fetched. Only then do location updates start, optionally under a
 * still-detection engine on its own HandlerThread. Bound clients get the service as a GroundTruth
 * and push events onto the provider's active server, while onDestroy undoes whatever the last
 * start set up.
 */
package es.zaltaren.sdk.v1;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.communication.fetch.CommunicationService;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.internal.InternalComponents;
import es.zaltaren.sdk.internal.logging.RecordingSession;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.engine.LocationErrors;
import es.zaltaren.sdk.location.fusion.SensorStateHub;
import es.zaltaren.sdk.location.fusion.SensorsController;
import es.zaltaren.sdk.location.message.MessageConstants;
import es.zaltaren.sdk.location.message.ZaltarenMessageBuilder;
import es.zaltaren.sdk.location.messaging.MessageFactory;
import es.zaltaren.sdk.location.motion.LocationSender;
import es.zaltaren.sdk.location.motion.MotionController;
import es.zaltaren.sdk.location.motion.NoOpStateListener;
import es.zaltaren.sdk.location.motion.StateListener;
import es.zaltaren.sdk.location.motion.StillDetector;
import es.zaltaren.sdk.location.motion.StillStateAdapter;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.BuildingInfo;
import es.zaltaren.sdk.model.location.building.MapInfo;
import es.zaltaren.sdk.model.location.groundtruth.GroundTruth;
import es.zaltaren.sdk.model.location.groundtruth.GroundTruthEvent;
import es.zaltaren.sdk.utils.support.ForegroundNotifier;
import es.zaltaren.sdk.utils.support.status.ErrorReporter;
import es.zaltaren.sdk.v1.provider.ZaltarenLocationProvider;

/**
 * Lifecycle callbacks and the asynchronous start chain share the package-private fields below.
 * Each valid start command replaces the provider, session and engine built by the previous one.
 */
public final class ZaltarenService extends Service implements GroundTruth {

    /**
     * Both extras must be present on the start intent; if either is missing, the service stops
     * itself without starting updates.
     */
    public static final String EXTRA_BUILDING_MODEL = "es.zaltaren.sdk.EXTRA_BUILDING_MODEL";
    public static final String EXTRA_LOCATION_REQUEST = "es.zaltaren.sdk.EXTRA_LOCATION_REQUEST";
    static final String TAG = ZaltarenService.class.getSimpleName();

    /**
     * Stays null until the first valid start command; send reports false while it is null.
     */
    ZaltarenLocationProvider locationProvider;
    /**
     * Created only when the battery saver is on and building details arrive; it is quit on the
     * next start and in onDestroy.
     */
    HandlerThread batteryHandlerThread;
    SensorsController locationSource;
    private ForegroundNotifier helper;
    LocalBroadcastManager broadcastManager;

    /**
     * Its floorId keys both the RecordingSession and the building details request.
     */
    MapInfo buildingModel;
    /**
     * Kept so that onDestroy can cancel a task that has not finished yet.
     */
    private ForegroundServiceTask readExtrasTask;
    LocationRequest locationRequest;

    private MessageFactory deviceIdentity;
    MessageConstants locationBuffer;
    ZaltarenMessageBuilder locationCache;
    RecordingSession buildingStore;
    private final IBinder binder = new GroundTruthBinder();
    /**
     * Starts as a no-op listener so onDestroy can call it even if no start ever completed.
     */
    StateListener locationEngine;

    /**
     * Binding clients receive the enclosing service itself, seen through the GroundTruth
     * interface.
     */
    public class GroundTruthBinder extends Binder {
        public GroundTruth getService() {
            return ZaltarenService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        // Sets up shared helpers once per service instance; onStartCommand relies on them being
        // non-null.
        helper = new ForegroundNotifier(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        ErrorReporter.setBroadcastManager(broadcastManager);

        locationSource = InternalComponents.getSensorRegistry();

        deviceIdentity = new MessageFactory(ZaltarenSdk.getDeviceID());
        locationBuffer = new MessageConstants();
        locationCache = new ZaltarenMessageBuilder();

        // Default engine until a start with the battery saver installs a still-detection engine.
        locationEngine = new NoOpStateListener();
    }

    @Override
    public void onDestroy() {
        // Cleared first so errors are no longer broadcast through this service's manager once
        // teardown begins.
        ErrorReporter.setBroadcastManager(null);

        locationSource.stop();
        locationSource.release();

        // A status that is not FINISHED means PENDING or RUNNING; cancel(true) also interrupts a
        // running background step.
        if(readExtrasTask != null && readExtrasTask.getStatus().compareTo(AsyncTask.Status.FINISHED) != 0)
            readExtrasTask.cancel(true);

        // A provider exists only after a valid start command.
        if (locationProvider != null) {
            locationProvider.stopUpdates(false);
        }

        // Signals movement to whichever engine was installed last, the no-op one if none other
        // was.
        locationEngine.onMovement();

        // Foreground state is undone only when the request asked for it; the request is null if no
        // valid start happened.
        if(locationRequest != null && locationRequest.useForegroundService()) {
            helper.stopForeground();
            helper.cancelNotification();
        }

        if(batteryHandlerThread != null && batteryHandlerThread.isAlive()) {
            // quitSafely, available from API 18, still runs messages already due; older devices
            // fall back to quit, which drops every pending message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                batteryHandlerThread.quitSafely();
            }
            else {
                batteryHandlerThread.quit();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A null intent is routed through the catch below, so the service stops itself.
            if(intent == null) {
                throw new IllegalArgumentException("ZaltarenService readExtras intent is null");
            }

            // Both extras are required; a start with only one of them takes the else branch and
            // stops the service.
            if(intent.hasExtra(EXTRA_BUILDING_MODEL) && intent.hasExtra(EXTRA_LOCATION_REQUEST))
            {
                locationRequest = intent.getParcelableExtra(EXTRA_LOCATION_REQUEST);
                buildingModel = intent.getParcelableExtra(EXTRA_BUILDING_MODEL);
                // Each start gets a new recording session for the requested floor.
                buildingStore = new RecordingSession(getApplicationContext(), buildingModel.floorId);
                // A repeated start command first shuts down the previous provider and battery
                // thread, so two chains never feed updates at once.
                if (locationProvider != null) {
                    locationProvider.stopUpdates(false);
                }
                if (batteryHandlerThread != null && batteryHandlerThread.isAlive()) {
                    batteryHandlerThread.quit();
                }
                locationProvider = new ZaltarenLocationProvider(getApplicationContext(), deviceIdentity,
                        buildingStore, locationBuffer);

                // AsyncTask runs onPostExecute on the main thread after the task's background
                // work, so the model retrieval below begins only after that work completes.
                readExtrasTask = new ForegroundServiceTask(locationRequest, locationSource, helper) {

                    @Override
                    protected void onPostExecute(Object o) {
                        // Of the callbacks, only onFinish and onError act; onFinish continues the
                        // chain and onError stops the service.
                        ZaltarenDataManager.getZaltarenDataManager().retrieveModelForBuilding(buildingModel, new ZaltarenModelTask.ModelOfBuildingTaskCallback() {
                            @Override
                            public void onAddedToQueue(String idBuilding) {
                            }

                            @Override
                            public void onStarted(String idBuilding) {
                            }

                            @Override
                            public void onFinish(String idBuilding) {
                                CommunicationService client;

                                client = InternalComponents.getCommunicationClient();
                                // Details are requested by the model's floorId; the handler
                                // decides whether tracking starts.
                                client.fetchBuildingDetails(buildingModel.floorId,
                                        null, new es.zaltaren.sdk.utils.Handler() {
                                            @Override
                                            public void onSuccess(Object o) {
                                                BuildingInfo res = (BuildingInfo) o;
                                                // Tracking is wired up only while the service is
                                                // still running; if it stopped during the fetch, the
                                                // result is dropped.
                                                if (getApplicationContext() == null) {
                                                    stopSelf();
                                                } else if (ForegroundNotifier.isServiceRunning(getApplicationContext(),
                                                        ZaltarenService.class)) {
                                                    // Remains null without the battery saver; in that
                                                    // case nothing below uses it.
                                                    Handler handler = null;
                                                    if (locationRequest.useBatterySaver()) {
                                                        batteryHandlerThread = new HandlerThread("BatterySavingHandlerThread");
                                                        batteryHandlerThread.start();
                                                        handler = new Handler(batteryHandlerThread.getLooper());
                                                    }

                                                    Handler mainHandler = InternalComponents.getMainHandler();
                                                    SensorStateHub sensorStateHub = SensorStateHub.getInstance();
                                                    CommunicationService communicationClient = InternalComponents.getCommunicationClient();
                                                    Building building = res.getBuilding();

                                                    // With battery saver, location updates are paused while the device stands still
                                                    if (locationRequest.useBatterySaver()) {
                                                        LocationSender sender = new LocationSender(handler,
                                                                communicationClient, buildingStore, locationBuffer);
                                                        StillDetector stillDetector = new StillDetector(handler,
                                                                mainHandler, sensorStateHub);
                                                        MotionController motionController = new MotionController(
                                                                locationSource, locationProvider, sender, buildingStore,
                                                                locationCache, building);
                                                        locationEngine = new StillStateAdapter(stillDetector, motionController);
                                                    } else {
                                                        locationEngine = new NoOpStateListener();
                                                    }

                                                    // initialize returns the provider, so location
                                                    // updates are requested on the same newly
                                                    // initialised instance.
                                                    locationProvider.initialize(res.getBuilding(),
                                                            buildingModel, ZaltarenService.this, broadcastManager)
                                                            .requestLocationUpdates(locationRequest, false);
                                                    // Reports the still state only after updates have
                                                    // been requested.
                                                    locationEngine.onStill();
                                                }
                                            }

                                            @Override
                                            public void onFailure(Error error) {
                                                // A failed details fetch is broadcast as a building
                                                // model error, and the service ends.
                                                ErrorReporter.broadcastError(LocationErrors.buildingModelError());
                                                stopSelf();
                                            }
                                        });
                            }

                            @Override
                            public void onCancel(String idBuilding) {}

                            @Override
                            public void onError(String idBuilding) {
                                // A failed model retrieval is reported the same way as a failed
                                // details fetch.
                                ErrorReporter.broadcastError(LocationErrors.buildingModelError());
                                stopSelf();
                            }

                            @Override
                            public void onStep(String idBuilding, ZaltarenModelTask.ProcessingSteps step, float progress) {

                            }
                        });
                    }
                };

                // The application context is passed as the task's single argument.
                readExtrasTask.execute(getApplicationContext());
            } else {
                // The message reports the fields from any earlier start, not the extras of this
                // intent.
                throw new IllegalArgumentException("ZaltarenService readExtras Invalid params " +
                        "LocationRequest is: " + (locationRequest == null ? "null" : "not null") +
                        ", BuildingModel is: " + (buildingModel == null ? "null" : "not null"));
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // Any invalid start ends the service, and the START_NOT_STICKY result below then keeps
            // it from being recreated.
            stopSelf();
        }

        // If the process is killed, the system does not recreate the service unless start intents
        // are still pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean send(GroundTruthEvent event) {
        // Returns false until a provider exists and holds an active server.
        if (locationProvider == null) {
            return false;
        }

        if (locationProvider.activeServer == null) {
            return false;
        }

        // Only the latest event is kept; a second send before it is consumed overwrites the first.
        locationProvider.activeServer.groundTruthEvent = event;
        return true;
    }
}
