/*
 * Runs a three-state location state machine in which each state posts repeating Runnables on
 * Android Handlers. In INITIALIZING, a one-second poll waits for a fused GPS fix and for
 * positionReady, which BuildingsListHandler sets, and then switches to STARTED. STARTED may add a
 * satellite burst loop that classifies the environment as indoor or outdoor. It always adds a
 * one-second tracking loop that picks the nearest building, starts or restarts the indoor
 * LocationTracker for it, and forwards either that tracker's estimate or the GPS fix. stop removes
 * every loop and reports STOPPED.
 */
package es.zaltaren.sdk.location.indoor;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import es.zaltaren.sdk.communication.fetch.BuildingModelProviderFactory;
import es.zaltaren.sdk.communication.fetch.BuildingModelProvider;
import es.zaltaren.sdk.internal.InternalComponents;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.OutdoorLocationOptions;
import es.zaltaren.sdk.location.service.exception.GpsDisabledException;
import es.zaltaren.sdk.location.service.exception.PermissionDeniedException;
import es.zaltaren.sdk.location.service.tracking.GpsLocationTracker;
import es.zaltaren.sdk.location.service.tracking.ModelParams;
import es.zaltaren.sdk.location.service.tracking.SatelliteSnapshot;
import es.zaltaren.sdk.location.util.CoordinateConverter;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.cartography.info.BuildingInfo;
import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.model.location.Dimensions;
import es.zaltaren.sdk.model.location.building.MapInfo;
import es.zaltaren.sdk.utils.support.BuildingMapCache;
import es.zaltaren.sdk.utils.support.ParameterBag;
import es.zaltaren.sdk.utils.support.Point2fUtils;
import es.zaltaren.sdk.v1.Point2f;
import es.zaltaren.sdk.v1.ZaltarenDataManager;
import es.zaltaren.sdk.v1.ZaltarenError;
import es.zaltaren.sdk.v1.ZaltarenModelTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

/**
 * Manages the Outdoor tracking Process.
 */
public final class OutdoorLocationManager {

    /**
     * Compute the distance between a Building and a Location.
     *
     * @param building object
     * @param location object
     * @return the distance to {@code building}
     */
    private static float distanceToBuilding(final Building building, final Location location) {
        // Float.MAX_VALUE makes a missing building sort last and exceed the 100 cut-off used by
        // the tracking loop.
        if (building == null) return Float.MAX_VALUE;  // if this is called then there are no buildings
        final double latitude = location.getLatitude();
        final double longitude = location.getLongitude();
        final Dimensions dimensions = building.getDimensions();
        // The fix is converted into the building's cartesian frame, which is built from its
        // dimensions, center and rotation; the inside test below treats that frame as spanning 0
        // to width and 0 to height.
        final CartesianCoordinate buildingOrigin =
                new CoordinateConverter(dimensions, building.getCenter(), building.getRotation())
                        .toCartesianCoordinate(new Coordinate(latitude, longitude));
        final Point2f buildingPoint = new Point2f(buildingOrigin.getX(), buildingOrigin.getY()); // location in building coordinates
        final Dimensions imageDimensions = building.getDimensions();

        final double width = imageDimensions.getWidth();
        final double height = imageDimensions.getHeight();
        final CartesianCoordinate buildingOrigin2 =
                new CoordinateConverter(imageDimensions, building.getCenter(), building.getRotation())
                        .toCartesianCoordinate(new Coordinate(latitude, longitude));

        // Check if inside the building
        boolean isInBuilding = !(buildingOrigin2.getX() > width || buildingOrigin2.getY() > height
                || buildingOrigin2.getX() < 0 || buildingOrigin2.getY() < 0);

        // The comparisons are strict, so points on the edge count as inside; for example, with a
        // width of 40, x = 40 gives a distance of 0.
        if (isInBuilding) {
            // If user is inside the building we consider distance is zero
            // without the need of compute anything
            return 0;
        }

        // If user is not inside and we need to know the distance to the building
        // we get the four corners of the building.
        final double w = dimensions.getWidth();
        final double h = dimensions.getHeight();
        // Outside the rectangle, the distance is measured to the nearest of the four corners, not
        // to the nearest edge; for example, in a 10 by 10 building, a point at (5, -3) gets about
        // 5.83 from (0,0), although the edge is only 3 away.
        final List<Point2f> corners = new ArrayList<>();
        corners.add(new Point2f(0, 0));
        corners.add(new Point2f(w, 0));
        corners.add(new Point2f(0, h));
        corners.add(new Point2f(w, h));
        final Point2f closestPoint = Point2fUtils.findClosestPoint(corners, buildingPoint);
        return closestPoint.distanceTo(buildingPoint);
    }

    /**
     * Scans the manager's buildings in order and returns the first building whose identifier
     * equals id, or BuildingInfo.EMPTY when none does. buildings must already be set, because
     * iterating a null list throws NullPointerException.
     */
    static BuildingInfo findBuildingById(final OutdoorLocationManager outM, final String id) {
        BuildingInfo b = BuildingInfo.EMPTY;
        for (BuildingInfo buildingInfo : outM.buildings) {
            if (buildingInfo.getIdentifier().equals(id)) {
                b = buildingInfo;
                break;
            }
        }
        return b;
    }

    /**
     * Returns null when there are no buildings or no fix. Sorting a copy leaves the caller's list
     * unchanged. The comparator recomputes both distances on every comparison. Collections.sort is
     * stable, so buildings at equal distance, such as two that both contain the fix, keep their
     * list order, and the first one wins.
     */
    private static BuildingInfo findClosestBuilding(final OutdoorLocationManager outM, List<BuildingInfo> buildings, final Location lastLocation) {
        if (buildings.isEmpty() || lastLocation == null) return null;
        final List<BuildingInfo> newList = new ArrayList<>(buildings); // we copy for have a mutable list
        // This comparator is for compare two buildings with respect to its distance to lastLocation.
        // Sort orders elements into ascending order of that distance.
        Collections.sort(newList, new Comparator<BuildingInfo>() {
                    @Override
                    public int compare(final BuildingInfo b1, final BuildingInfo b2) {
                        return Float.compare(distanceToBuilding(b1, lastLocation), distanceToBuilding(b2, lastLocation));
                    }
                }
        );
        return newList.get(0);
    }

    /**
     * Every listener callback goes through a null check, so the manager can run with no listener
     * attached.
     */
    private void notifyLocation(es.zaltaren.sdk.model.location.Location location) {
        if (listener != null) {
            listener.onLocation(location);
        }
    }

    private void notifyError(ZaltarenError error) {
        if (listener != null) {
            listener.onError(error);
        }
    }

    private void notifyLastKnownLocation() {
        // A raw GPS fix is preferred over the fused one; when neither exists, nothing is sent.
        android.location.Location location = scanner.gpsLocation != null ? scanner.gpsLocation :
                scanner.fusedLocation;
        if (location != null) {
            // If we Have location we should notify global location.
            Point p = new Point(new Coordinate(location.getLatitude(), location.getLongitude()));
            // Time, accuracy and bearing are copied from the Android fix. The provider name is
            // always "ZALTAREN_PROVIDER".
            es.zaltaren.sdk.model.location.Location loc = new es.zaltaren.sdk.model.location.Location.Builder(
                    location.getTime(),
                    "ZALTAREN_PROVIDER",
                    p,
                    location.getAccuracy())
                    .bearing(
                            Angle.fromDegrees(location.getBearing()))
                    .build();
            notifyLocation(loc);
        }
    }

    /**
     * A thin static wrapper around Handler.postDelayed that the burst and tracking Runnables use
     * to reschedule themselves.
     */
    static void postDelayed(Handler h, Runnable r, int millis) {
        h.postDelayed(r, millis);
    }

    /**
     * Every state transition goes through this method so that the listener's onStatus sees it.
     */
    private void setState(ServiceState state) {
        this.state = state;
        if (listener != null) {
            listener.onStatus(state);
        }
    }

    /**
     * Replaces detector asynchronously. If the map fetch fails, the default model is used at once.
     * If it succeeds, thresholds are read from the cached building map only after the model task
     * reports onFinish, falling back to the default model if reading throws. The model task's
     * error and cancel callbacks leave the current detector untouched.
     */
    private void fetchBuildingMap(String identifier) {
        InternalComponents.getCommunicationClient().fetchBuildingInfo(identifier,
                ParameterBag.EMPTY,
                new es.zaltaren.sdk.utils.Handler() {
                    @Override
                    public void onFailure(es.zaltaren.sdk.error.Error error) {
                        detector = new IndoorOutdoorDetector();
                        detector.setSettings(ModelParams.defaultModel);
                    }

                    @Override
                    public void onSuccess(Object result) {
                        final MapInfo mapInfo = (MapInfo) result;
                        ZaltarenDataManager.getZaltarenDataManager().retrieveModelForBuilding(mapInfo, new ZaltarenModelTask.ModelOfBuildingTaskCallback() {
                            @Override
                            public void onAddedToQueue(String taskId) {
                            }

                            @Override
                            public void onCancel(String taskId) {
                            }

                            @Override
                            public void onError(String taskId) {
                            }

                            @Override
                            public void onFinish(String taskId) {
                                BuildingModelProvider baseUrlProvider = BuildingModelProviderFactory.create(InternalComponents.getCacheManager());
                                BuildingMapCache buildingMapCache = new BuildingMapCache(mapInfo, baseUrlProvider);
                                try {
                                    ModelParams params = buildingMapCache.readThresholds();
                                    detector = new IndoorOutdoorDetector();
                                    detector.setSettings(params);
                                } catch (Exception e) {
                                    // fall back to the default model
                                    detector = new IndoorOutdoorDetector();
                                    detector.setSettings(ModelParams.defaultModel);
                                }
                            }

                            @Override
                            public void onStarted(String taskId) {
                            }

                            @Override
                            public void onStep(String taskId, ZaltarenModelTask.ProcessingSteps step, float percentage) {
                            }
                        });

                    }
                });

    }

    static final String TAG = OutdoorLocationManager.class.getSimpleName();
    /**
     * Holds the building whose map was last requested, so fetchBuildingMap runs only when the
     * nearest building changes; it starts empty so that the first building always triggers a
     * fetch.
     */
    String lastBuildingId = "";
    /**
     * Starts as STOPPED, and stop() returns early in that state.
     */
    ServiceState state = ServiceState.STOPPED;
    public LocationRequest request;
    public List<BuildingInfo> buildings;
    public LocationCallback listener;
    /**
     * Stays null until fetchBuildingMap or the SNR override assigns it; the burst loops skip
     * classification while it is null.
     */
    public IndoorOutdoorClassifier detector;
    private Handler initHandler;
    private Runnable initRunnable;
    private Handler trackingHandler;
    private Runnable trackingRunnable;
    private ScheduledFuture<?> scheduledTask;
    /**
     * Counts polls that found no fused fix since the last entry into INITIALIZING.
     */
    public int initAttempts = 0;
    /**
     * Set to true by BuildingsListHandler once the building list has been stored and validated.
     */
    public boolean positionReady = false;
    /**
     * Set once the init poll has switched to STARTED; any later run of that poll then returns at
     * once.
     */
    public boolean startComplete = false;
    /**
     * Starts as OUTDOOR. It is written by the burst loops' classifier, or forced to INDOOR in
     * fixed-building mode, and read by the tracking loop.
     */
    IndoorOutdoorClassifier.Environment2 environment = IndoorOutdoorClassifier.Environment2.OUTDOOR;
    public Context context;
    public int retryCount = 0;
    public int warmupCount = 0;
    /**
     * The request last passed to positioningEngine; its building identifier is compared with the
     * nearest building to detect a change.
     */
    LocationRequest buildingRequest = new LocationRequest.Builder().build();
    LocationTracker positioningEngine = new LocationTracker();
    Handler burstHandler;
    Runnable burstRunnable;
    /**
     * Milliseconds between burst cycles: 1000 in continuous mode, otherwise the options' burst
     * interval multiplied by 1000.
     */
    int burstInterval;
    public GpsLocationTracker scanner = new GpsLocationTracker();


    /**
     * Each case ends with return. Entering INITIALIZING or STARTED creates new Handlers and
     * Runnables without removing earlier ones; only stop() removes them.
     */
    public final void changeState(ServiceState newState) {
        switch (newState) {
            case INITIALIZING: {
                startComplete = false;
                initAttempts = 0;
                // new Handler() binds to the calling thread's Looper, so this must be called on a
                // Looper thread, and all of these Runnables then run one after another on it.
                initHandler = new Handler();
                final Handler iHandler = initHandler;
                final Runnable iRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // On every poll while initializing, any indoor engine that is still
                        // running is stopped.
                        if (LocationTracker.isServiceRunning()) {
                            positioningEngine.stop();
                        }
                        if (startComplete) return;
                        if (scanner.fusedLocation == null) {
                            /*
                             * If I don't have any position to locate myself
                             * wait for 1 second and check again
                             */
                            // If 30 attempts have passed then we stop the whole system
                            initAttempts++;
                            // For example, with no fused fix the poll runs at 1, 2 and so on up to
                            // 30 seconds, and the thirtieth miss stops the manager.
                            if (initAttempts >= 30) {
                                changeState(ServiceState.STOPPED);
                                return;
                            }
                            iHandler.postDelayed(this, 1000);
                            return;
                        }
                        // If the state changed while a poll was queued, the poll ends here without
                        // rescheduling.
                        if (!(state == ServiceState.INITIALIZING)) {
                            return;
                        }
                        // The wait for positionReady has no limit; the 30-attempt cap applies only
                        // while the fused fix is missing.
                        if (!positionReady) {
                            iHandler.postDelayed(this, 1000);
                            return;
                        }
                        iHandler.removeCallbacks(this);
                        // changeState(STARTED) runs while state is still INITIALIZING, so its
                        // already-started check does not fire; startComplete is set only
                        // afterwards.
                        changeState(ServiceState.STARTED);
                        startComplete = true;
                    }
                };
                initRunnable = iRunnable;
                iHandler.postDelayed(iRunnable, 1000);
                setState(ServiceState.INITIALIZING);
                return;
            }
            case STARTED: {
                // Asking for STARTED while already started only reports
                // SERVICE_ALREADY_RUNNING_ERROR and changes nothing else.
                if (state == ServiceState.STARTED) {
                    ZaltarenError error = new ZaltarenError();
                    error.type = ZaltarenError.ErrorType.CRITICAL.name();
                    error.name = "A Positioning service is already running on background or in other app";
                    error.errorId = ZaltarenError.SERVICE_ALREADY_RUNNING_ERROR;
                    notifyError(error);
                    return;
                }
                // request must be set before this point; the burst interval it supplies is in
                // seconds, as the later multiplication by 1000 shows.
                OutdoorLocationOptions options = request.getOutdoorLocationOptions();
                boolean useGlobalLocation = request.useGlobalLocation();
                int timeBetweenBursts = options.getBurstInterval();
                // In fixed-building mode, environment is pinned to INDOOR, the GPS scanner is
                // stopped and no burst loop is scheduled.
                if (useGlobalLocation == false) {
                    /*
                     * In this Case the user requested an indoor location
                     * in a fixed building.
                     * Outdoor tracking system is off
                     */
                    environment = IndoorOutdoorClassifier.Environment2.INDOOR;
                    scanner.stop();

                } else {
                    /* User want to be tracked outdoor and change building loops
                     * Verify the outdoor options
                     * */
                    if (options.useContinuousMode()) {
                        /* if continuous mode it is on
                         * we classify the environment each second */
                        burstHandler = new Handler();
                        // Classifies from recent satellite snapshots every second; with no
                        // snapshots or no detector, environment keeps its previous value.
                        burstRunnable = new Runnable() {
                            @Override
                            public void run() {
                                List<SatelliteSnapshot> satellites = scanner.getRecentSatellites();
                                if (!satellites.isEmpty() && detector != null) {
                                    environment = detector.classify(satellites);
                                }
                                postDelayed(burstHandler, burstRunnable, burstInterval);
                            }
                        };
                        burstInterval = 1000;
                        postDelayed(burstHandler, burstRunnable, burstInterval);
                    } else {
                        // this mode the user request to precalculate the outdoor area
                        // run every nth seconds a burst
                        burstInterval = timeBetweenBursts * 1000;
                        burstHandler = new Handler();
                        burstRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // Each cycle starts the scanner if it is off. A GPS-disabled or
                                // permission exception is only printed, and retryCount is reset to
                                // 0 either way.
                                if (!scanner.running) {
                                    try {
                                        scanner.start(context);
                                    } catch (GpsDisabledException e) {
                                        e.printStackTrace();
                                    } catch (PermissionDeniedException e) {
                                        e.printStackTrace();
                                    }
                                    retryCount = 0;
                                }
                                List<SatelliteSnapshot> satellites = scanner.getRecentSatellites();
                                // Traced from zero: runs 1 to 6 raise warmupCount to 6 and
                                // classify. The next five runs skip classification while
                                // retryCount counts up to 5, and the five after that classify
                                // while it counts from 6 to 10. At 10 the scanner stops and the
                                // next run comes after burstInterval; that run restarts the
                                // scanner and resets retryCount, so each later cycle has five
                                // skipped and five classifying one-second runs. warmupCount is
                                // never lowered here.
                                if (warmupCount > 5) {
                                    if (retryCount < 5) {
                                        postDelayed(burstHandler, burstRunnable, 1000);
                                        retryCount++;
                                        return;
                                    } else {
                                        retryCount++;
                                    }
                                } else {
                                    warmupCount++;
                                }
                                if (!satellites.isEmpty() && detector != null) {
                                    environment = detector.classify(satellites);
                                }

                                if (warmupCount > 5) {
                                    if (retryCount >= 10) {
                                        scanner.stop();
                                        postDelayed(burstHandler, burstRunnable, burstInterval);
                                        return;
                                    }
                                }
                                postDelayed(burstHandler, burstRunnable, 1000);
                            }
                        };
                        postDelayed(burstHandler, burstRunnable, burstInterval);
                    }
                }
                // The tracking loop is set up in both modes and ticks every second while the
                // manager is STARTED.
                trackingHandler = new Handler();
                final Handler tHandler = trackingHandler;
                trackingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Only the fused fix drives tracking; with none, nothing is sent on this
                        // tick and the loop simply reposts.
                        Location location = scanner.fusedLocation;
                        if (location != null) {
                            BuildingInfo building = findClosestBuilding(OutdoorLocationManager.this, buildings, location);
                            float distance = distanceToBuilding(building, location);
                            boolean useGlobalLocation = true;
                            // In fixed-building mode, the requested building replaces the nearest
                            // one and distance is forced to 99, just under the 100 cut-off, so the
                            // indoor branch is taken.
                            if (request.useGlobalLocation() == false) {
                                building = findBuildingById(OutdoorLocationManager.this, request.getBuildingIdentifier());
                                distance = 99F;
                                useGlobalLocation = false;
                            }

                            // With no buildings, or more than 100 in distanceToBuilding's units
                            // from the nearest one, the indoor engine is stopped and, in global
                            // mode, the GPS fix is forwarded.
                            if (building == null || distance > 100) {
                                if (useGlobalLocation) {
                                    notifyLastKnownLocation();
                                }
                                if (LocationTracker.isServiceRunning()) {
                                    positioningEngine.stop();
                                }
                            } else {
                                OutdoorLocationOptions options = request.getOutdoorLocationOptions();
                                // An SNR override rebuilds the detector on every tick from the
                                // configured average threshold. Otherwise a map is fetched only
                                // when the building identifier changes, and never for "-1".
                                if (options.overrideSnrServervalue()) {
                                    ModelParams params = new ModelParams(options.getAverageSnrThreshold(), ModelParams.transitionMatrix, -1.0f);
                                    detector = new IndoorOutdoorDetector();
                                    detector.setSettings(params);
                                } else if (!lastBuildingId.equals(building.getIdentifier()) &&
                                        !"-1".equals(building.getIdentifier())) {
                                    lastBuildingId = building.getIdentifier();
                                    fetchBuildingMap(building.getIdentifier());
                                }
                                // A running engine is restarted only when the target building
                                // differs; the new request is a copy of request retargeted to that
                                // building.
                                if (LocationTracker.isServiceRunning()) {
                                    String currentlyRunningId = building.getIdentifier();
                                    boolean isSameBuilding = currentlyRunningId.equals(buildingRequest.getBuildingIdentifier());
                                    if (!isSameBuilding) {
                                        positioningEngine.stop();
                                        //change the location field with the new building
                                        buildingRequest = new LocationRequest.Builder(request)
                                                .buildingIdentifier(building.getIdentifier())
                                                .build();
                                        positioningEngine.start(buildingRequest);
                                        // Right after a restart, nothing is forwarded while
                                        // INDOOR; only OUTDOOR in global mode passes the GPS fix
                                        // on.
                                        switch (environment) {
                                            case INDOOR: {
                                            }
                                            break;
                                            case OUTDOOR: {
                                                if (useGlobalLocation)
                                                    notifyLastKnownLocation();
                                            }
                                            break;
                                        }
                                    } else {
                                        switch (environment) {
                                            case INDOOR: {
                                                es.zaltaren.sdk.model.location.Location buildingEstimatePosition = positioningEngine.getLastLocation();
                                                // When tracking a fixed building and the engine is out of it
                                                // we notify the error
                                                if (!useGlobalLocation && positioningEngine.state ==
                                                        LocationTracker.State.OUT_OF_BUILDING) {
                                                    ZaltarenError error = new ZaltarenError();
                                                    error.type = ZaltarenError.ErrorType.WARNING.name();
                                                    error.errorId = ZaltarenError.USER_NOT_IN_BUILDING;
                                                    error.name = "User not in building";
                                                    notifyError(error);
                                                }
                                                if (buildingEstimatePosition == null) {
                                                    if (building.hasCalibrations == false) {
                                                        ZaltarenError error = new ZaltarenError();
                                                        error.type = ZaltarenError.ErrorType.WARNING.name();
                                                        error.name = "The building doesn't have calibrations";
                                                        error.errorId = ZaltarenError.BUILDING_WITH_NO_CALIBRATIONS;
                                                        notifyError(error);
                                                    }

                                                    if (useGlobalLocation)
                                                        notifyLastKnownLocation();
                                                } else {
                                                    // The engine's estimate is forwarded only once the
                                                    // engine is READY; before that, global mode falls
                                                    // back to the GPS fix.
                                                    if (positioningEngine.state == LocationTracker.State.READY) {
                                                        notifyLocation(buildingEstimatePosition);
                                                    } else {
                                                        if (useGlobalLocation)
                                                            notifyLastKnownLocation();
                                                    }
                                                }
                                            }
                                            break;
                                            case OUTDOOR: {
                                                // Send last location
                                                if (useGlobalLocation)
                                                    notifyLastKnownLocation();
                                            }
                                            break;
                                        }
                                    }
                                } else {
                                    // The engine is not running: in fixed mode, an ERROR state
                                    // left by the previous attempt is reported as missing
                                    // calibrations, and the engine is then started again for this
                                    // building on every such tick.
                                    if (!useGlobalLocation && positioningEngine.state == LocationTracker.State.ERROR) {
                                        ZaltarenError error = new ZaltarenError();
                                        error.type = ZaltarenError.ErrorType.WARNING.name();
                                        error.name = "The building doesn't have calibrations";
                                        error.errorId = ZaltarenError.BUILDING_WITH_NO_CALIBRATIONS;
                                        notifyError(error);
                                    }
                                    //change the location field with the new building
                                    buildingRequest = new LocationRequest.Builder(request)
                                            .buildingIdentifier(building.getIdentifier())
                                            .build();
                                    positioningEngine.start(buildingRequest);
                                    if (useGlobalLocation)
                                        notifyLastKnownLocation();
                                }
                            }
                        }
                        // Reposted whether or not there was a fix; only stop() removes it.
                        postDelayed(tHandler, this, 1000);
                    }
                };
                postDelayed(tHandler, trackingRunnable, 1000);
                // The state becomes STARTED only after the loops are posted, and the first
                // tracking tick comes one second later.
                setState(ServiceState.STARTED);
                return;
            }
            case STOPPED: {
                stop();
                return;
            }
        }
    }

    /**
     * Returns at once when already STOPPED, so repeated calls have no effect. Otherwise it stops
     * the engine and the scanner, cancels the scheduled task and removes the init, tracking and
     * burst Runnables before reporting STOPPED. Counters, positionReady and startComplete are left
     * as they are.
     */
    public final void stop() {
        if (state == ServiceState.STOPPED) return;
        positioningEngine.stop();
        if (scanner.running) {
            scanner.stop();
        }
        if (scheduledTask != null) {
            scheduledTask.cancel(true);
        }
        if (initHandler != null && initRunnable != null) {
            initHandler.removeCallbacks(initRunnable);
        }
        if (trackingHandler != null && trackingRunnable != null) {
            trackingHandler.removeCallbacks(trackingRunnable);
        }
        if (burstHandler != null && burstRunnable != null) {
            burstHandler.removeCallbacks(burstRunnable);
        }
        setState(ServiceState.STOPPED);
    }

}
