/*
 * Coordinates indoor positioning. It owns a cloud server and an in-phone server, chooses the
 * active one from the request's indoor provider, and turns the active server's positioning
 * responses into locations sent as local broadcasts. initialize() must run before
 * requestLocationUpdates(), which starts the active server, optional dead reckoning, logging and
 * periodic status timers; stopUpdates() tears these down again. In HYBRID mode, the response
 * handler sees every message and response, and the fallback methods switch servers and hand over
 * the last location. With dead reckoning on, server fixes seed the tracker instead of being
 * broadcast directly.
 */
package es.zaltaren.sdk.v1.provider;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.communication.fetch.BuildingModelProvider;
import es.zaltaren.sdk.communication.fetch.BuildingModelProviderFactory;
import es.zaltaren.sdk.internal.InternalComponents;
import es.zaltaren.sdk.internal.StatusReporter;
import es.zaltaren.sdk.internal.logging.RecordingSession;
import es.zaltaren.sdk.internal.logging.SensorRecorder;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.LocationRequest.IndoorProvider;
import es.zaltaren.sdk.location.LocationStatus;
import es.zaltaren.sdk.location.message.LocationRequestMapper;
import es.zaltaren.sdk.location.message.MessageConstants;
import es.zaltaren.sdk.location.messaging.MessageFactory;
import es.zaltaren.sdk.location.util.CoordinateConverter;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.model.location.Location.Quality;
import es.zaltaren.sdk.model.location.building.MapInfo;
import es.zaltaren.sdk.utils.support.BundleUtils;
import es.zaltaren.sdk.utils.support.status.ErrorReporter;
import es.zaltaren.sdk.v1.messages.Messages;
import es.zaltaren.sdk.v1.messages.Responses;
import es.zaltaren.sdk.v1.nat.DeadReckoningTracker;
import es.zaltaren.sdk.v1.proto.PositioningMode;
import es.zaltaren.sdk.v1.provider.cloud.CloudServer;
import es.zaltaren.sdk.v1.provider.cloud.ConnectivityMonitor;
import es.zaltaren.sdk.v1.provider.cloud.ResponseHandler;
import es.zaltaren.sdk.v1.provider.cloud.ResponseHandler.ConnectionState;
import es.zaltaren.sdk.v1.provider.common.ServerBase;
import es.zaltaren.sdk.v1.provider.common.ServerBase.ServerDescriptor;
import es.zaltaren.sdk.v1.provider.inphone.PhoneServer;
import es.zaltaren.sdk.v1.util.Slugifier;

import java.util.EnumMap;
import java.util.Timer;

public final class ZaltarenLocationProvider implements StatusReporter.MessageListener,
        ResponseHandler.ResponseListener {

    private static final String TAG = ZaltarenLocationProvider.class.getSimpleName();
    /**
     * Last location built from a positioning response of the active server. It is handed to a
     * newly active server on a switch and serves as the tracker's base.
     */
    public Location location;
    public CoordinateConverter coordinateConverter;
    /**
     * The server whose responses become locations. Responses from the other server only reach the
     * response handler in HYBRID mode.
     */
    public ServerBase activeServer;
    /**
     * Defaults to true and is overwritten by each request. While it is true, server fixes go to
     * the tracker rather than straight to broadcast.
     */
    public boolean useDeadReckoning = true;
    public LocationRequest request;
    private DeadReckoningTracker trackerModule;
    private boolean initialized = false;
    /**
     * Holds the CLOUD and PHONE servers once initialize() has run.
     */
    private final EnumMap<ServerBase.ServerDescriptor, ServerBase> serversByDescriptor =
            new EnumMap<>(ServerBase.ServerDescriptor.class);

    private MapInfo buildingInfo;
    private LocalBroadcastManager broadcastManager;
    private RecordingSession messageLogger;
    private StatusReporter scheduler;
    private ConnectivityMonitor connectivityMonitor;
    /**
     * Request interval passed to each server start.
     */
    private int requestIntervalMs = 1000;

    private Responses.Response lastResponse;
    private IndoorProvider indoorProvider;
    private Context context;
    private MessageFactory locationConfig;
    private ResponseHandler responseHandler;
    private MessageConstants locationFactory;
    private SensorRecorder sensorRecorder;

    public ZaltarenLocationProvider(Context context,
                                 MessageFactory locationConfig,
                                 RecordingSession messageLogger,
                                 MessageConstants locationFactory) {
        this.context = context;
        this.locationConfig = locationConfig;
        this.messageLogger = messageLogger;
        this.locationFactory = locationFactory;
    }

    @Override
    public final void fallbackToPhone() {
        // Honoured only in HYBRID mode. switchServer checks again and also ignores a switch to the
        // server that is already active.
        if (indoorProvider != IndoorProvider.HYBRID) {
            return;
        }
        switchServer(ServerDescriptor.PHONE);
    }

    @Override
    public final void fallbackToCloud() {
        if (indoorProvider != IndoorProvider.HYBRID) {
            return;
        }
        switchServer(ServerDescriptor.CLOUD);
    }

    /**
     * Refuses to switch before initialize(), before any server is active, outside HYBRID, or when
     * the preferred server is already active.
     */
    private synchronized void switchServer(ServerDescriptor preferred) {
        if (!initialized) {
            return;
        }
        if (activeServer == null) {
            return;
        }
        if (indoorProvider != IndoorProvider.HYBRID) {
            return;
        }
        if (activeServer.getDescriptor() == preferred) {
            return;
        }
        // The old server is paused rather than stopped, and the new one is started with the shared
        // interval before it receives the last location.
        activeServer.pause();
        activeServer = serversByDescriptor.get(preferred);
        activeServer.start(requestIntervalMs);

        // hand the last known location over to the newly active server
        activeServer.setLastLocation(location);
    }

    /**
     * Needs initialize() to have set the converter and building info. The pose's cartesian x and y
     * go through the building converter, the level becomes the floor identifier, and the radius
     * becomes the accuracy.
     */
    private Location buildLocation(Responses.Response response) {
        CoordinateConverter converter = coordinateConverter;
        MapInfo buildingInfo = this.buildingInfo;
        Responses.Positioning positioning = response.getPositioning();
        Responses.Pose pose = positioning.getPose();
        // A converged fix gets HIGH position quality and any other fix gets LOW. Yaw convergence
        // sets the bearing quality the same way below.
        Quality confidence =
                positioning.getConverged() ? Quality.HIGH : Quality.LOW;
        final Location.Builder locationBuilder;

        // location position
        final CartesianCoordinate cartesianCoordinate =
                new CartesianCoordinate(pose.getX(), pose.getY());
        Coordinate coordinate = converter.toCoordinate(cartesianCoordinate);
        String buildingId;
        Point positionInfo;

        buildingId = buildingInfo.buildingId;
        positionInfo = new Point(buildingId, String.valueOf(positioning.getLevel()),
                coordinate, cartesianCoordinate);
        locationBuilder = new Location.Builder(response.getTimestamp(),
                "ZALTAREN_PROVIDER", positionInfo, positioning.getRadius());

        locationBuilder.quality(confidence)
                .deviceId(String.valueOf(ZaltarenSdk.getDeviceID()));

        // The bearing is the yaw in degrees, raised by 360 when negative. For example, -0.5 rad is
        // about -28.6 degrees, which becomes about 331.4.
        float bearing = (float) Math.toDegrees(pose.getYaw());

        final Angle angleRadians = Angle.fromRadians(pose.getYaw());

        // convert the cartesian yaw through the building converter, offset by 90 degrees
        Angle angle = Angle.fromDegrees(
                converter.toAngle(angleRadians).degrees() + 90);

        Quality bearingConfidence =
                positioning.getYawConverged() ? Quality.HIGH : Quality.LOW;

        if (bearing < 0) {
            bearing += 360;
        }

        locationBuilder.cartesianBearing(Angle.fromDegrees(bearing), angle,
                bearingConfidence);

        return locationBuilder.build();
    }

    /**
     * Outgoing messages are only recorded in the message log here.
     */
    private synchronized void sendMessage(final Messages.ZaltarenMessage message) {
        messageLogger.log(message);
    }

    public final synchronized ZaltarenLocationProvider initialize(
            Building building, MapInfo buildingInfo,
            Context context, LocalBroadcastManager localBroadcastManager) {
        // The tracker reuses this converter for its own poses, so dead-reckoned and server
        // positions share one building frame.
        this.coordinateConverter =
                new CoordinateConverter(building.getDimensions(), building.getCenter(),
                        building.getRotation());
        this.buildingInfo = buildingInfo;
        this.broadcastManager = localBroadcastManager;

        try {
            // Both servers below receive the same configuration object, so a numeric building id
            // set here applies to each of them.
            int buildingId = Integer.parseInt(buildingInfo.buildingId);
            locationConfig.buildingId = buildingId;
        } catch (NumberFormatException e) {
            // a non-numeric identifier leaves the configured building id unchanged
        }

        CloudServer cloudServer = new CloudServer(buildingInfo, locationConfig, this);

        BuildingModelProvider buildingModelProvider =
                BuildingModelProviderFactory.create(InternalComponents.getCacheManager());

        PhoneServer phoneServer =
                new PhoneServer(buildingInfo, locationConfig, buildingModelProvider, this);

        serversByDescriptor.put(ServerDescriptor.CLOUD, cloudServer);
        serversByDescriptor.put(ServerDescriptor.PHONE, phoneServer);
        connectivityMonitor = new ConnectivityMonitor(context);
        sensorRecorder = SensorRecorder.create();
        scheduler = new StatusReporter(context, this);
        responseHandler = new ResponseHandler();

        // Set only after every server and helper exists. This lets switchServer and
        // requestLocationUpdates rely on them.
        initialized = true;
        return this;
    }

    /**
     * Throws IllegalStateException before initialize(). Otherwise it takes the indoor provider and
     * the dead-reckoning flag from the request. A repeated call reuses the tracker and replaces
     * the active server.
     */
    public final synchronized void requestLocationUpdates(
            LocationRequest request, boolean disableLog) {

        if (!initialized) {
            throw new IllegalStateException(
                    "ServerDispatcher is not initialized. You must call initialize() first");
        }
        this.request = request;
        indoorProvider = request.getIndoorProvider();
        useDeadReckoning = request.useDeadReckoning();

        // The tracker is created once and restarted on each request. Restarting clears its seeded
        // location and its throttle.
        if (useDeadReckoning) {
            if (trackerModule == null) {
                trackerModule = new DeadReckoningTracker(this);
            }
            trackerModule.start();
        }

        indoorProvider.name();
        switch (indoorProvider) {
            case INPHONE:
                activeServer = serversByDescriptor.get(ServerDescriptor.PHONE);
                break;
            case CLOUD:
                activeServer = serversByDescriptor.get(ServerDescriptor.CLOUD);
                break;
            // HYBRID uses the cloud server when online. Offline, the cloud server is started and
            // immediately paused, the phone server becomes active, and the handler is told there
            // is no connection.
            case HYBRID:
                ServerBase preferredServer = serversByDescriptor.get(ServerDescriptor.CLOUD);
                if (BundleUtils.isOnline(context)) {
                    activeServer = preferredServer;
                    responseHandler.setConnectionState(ConnectionState.CONNECTED);
                } else {
                    preferredServer.start(requestIntervalMs);
                    preferredServer.pause();
                    activeServer = serversByDescriptor.get(ServerDescriptor.PHONE);
                    responseHandler.setConnectionState(ConnectionState.NOT_CONNECTED);
                }
                break;
        }

        // Connectivity watching is set up only for CLOUD, not for HYBRID.
        if (indoorProvider == IndoorProvider.CLOUD) {
            // start watching connectivity changes
            connectivityMonitor.connectivityManager = (ConnectivityManager) connectivityMonitor.context
                    .getSystemService("connectivity");
            connectivityMonitor.handler.post(connectivityMonitor.checkTask);
            connectivityMonitor.context
                    .registerReceiver(connectivityMonitor.receiver,
                            new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        }

        activeServer.start(requestIntervalMs);

        final long now = System.currentTimeMillis();

        // With disableLog set, neither the message log nor the sensor recording session starts.
        // stopUpdates takes the same flag, so the stops match the starts.
        if (!disableLog) {
            messageLogger.start(now);
            if (sensorRecorder.enabled) {
                sensorRecorder.logWriter.startSession(now);
                sensorRecorder.sensorSource.addListener(sensorRecorder);
            }
        }

        // periodic status tasks, started only once
        if (!scheduler.running) {
            StatusReporter.StatusTask statusTask = scheduler.new StatusTask();
            scheduler.statusTimer = new Timer();
            // Both timers first fire after 10 seconds and then every 60 seconds. The running flag
            // keeps repeated requests from stacking more timers.
            scheduler.statusTimer.scheduleAtFixedRate(statusTask, 10000, 60000);
            StatusReporter.ReportTask reportTask = scheduler.new ReportTask();
            scheduler.reportTimer = new Timer();
            scheduler.reportTimer.scheduleAtFixedRate(reportTask, 10000, 60000);
            scheduler.running = true;
        }

        // receive the response handler's callbacks
        responseHandler.listener = this;

        // log the location request
        Messages.LocationRequest ourRequest = LocationRequestMapper.toMessage(request,
                Slugifier.slugify(Build.MODEL).replace(":", "").toUpperCase(),
                context.getPackageName());

        // Logs the request with the device model slugified, stripped of colons and upper-cased.
        // For example, a model "Abc 12" becomes "ABC-12".
        sendMessage(Messages.ZaltarenMessage.newBuilder()
                .setTimestamp(System.currentTimeMillis())
                .setMac(ZaltarenSdk.getDeviceID())
                .setLocationRequest(ourRequest)
                .build());
    }

    // send updated position to the local broadcast receivers
    public final void broadcastLocation(Location location) {
        // Used by both the server path and the tracker, and requires initialize() to have set the
        // broadcast manager. A new Location is built from the argument before it is attached to
        // the ZALTAREN_POSE intent.
        Intent intent = new Intent("ZALTAREN_POSE");
        intent.putExtra("es.zaltaren.sdk.v1.provider.ZALTAREN_LOCATION", new Location.Builder(location).build());

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void onMessage2(Messages.ZaltarenMessage message) {
        final PositioningMode messageSource = message.getProvider();

        // Messages from in-phone positioning count as PHONE and all others as CLOUD. HYBRID lets
        // the handler see all of them, but only the active server's messages are logged.
        ServerDescriptor source =
                messageSource == PositioningMode.INPHONE
                        ? ServerDescriptor.PHONE : ServerDescriptor.CLOUD;
        if (indoorProvider == IndoorProvider.HYBRID) {
            responseHandler.handleMessage(message);
        }
        message.getTimestamp();
        message.getSubmessageCase();
        message.toString().replace("\n", " ").replaceAll("\\s+", " ");

        boolean isActive = activeServer.getDescriptor() == source;
        if (isActive) {
            messageLogger.log(message);
        }

        // Every message reaches the internal broadcaster, whichever server sent it.
        InternalComponents.getInternalBroadcaster().notifyMessageInfo(message);
    }

    public final synchronized void stopUpdates(boolean disableLog) {
        // Returns early when no server is active, so a second call does nothing. Otherwise it
        // stops both servers, not just the active one.
        if (activeServer == null || !activeServer.isActive()) {
            return;
        }

        for (ServerBase implementation : serversByDescriptor.values()) {
            implementation.stop();
        }

        // Clearing the listener ends response-handler callbacks into this provider.
        responseHandler.listener = null;
        try {
            connectivityMonitor.context.unregisterReceiver(connectivityMonitor.receiver);
        } catch (IllegalArgumentException e) {
            // the receiver was registered only in CLOUD mode
        }
        // Removes any pending connectivity check, whichever mode was used.
        connectivityMonitor.handler.removeCallbacks(connectivityMonitor.checkTask);

        if (!disableLog) {
            messageLogger.stop();
            sensorRecorder.stop();
        }
        if (useDeadReckoning) {
            if(trackerModule != null) {
                trackerModule.stop();
            }
        }
        // Cancels both status timers and clears the flag, so the next request schedules fresh
        // ones.
        if (scheduler.running) {
            StatusReporter.cancelTimer(scheduler.statusTimer);
            StatusReporter.cancelTimer(scheduler.reportTimer);
            scheduler.running = false;
        }
    }

    @Override
    public final void onMessage(final Messages.ZaltarenMessage message) {
        sendMessage(message);
    }

    @Override
    public final void onResponse(Responses.Response response) {
        PositioningMode provider = response.getProvider();
        // Like onMessage2, the response is attributed to PHONE or CLOUD, and in HYBRID mode the
        // handler sees it before the active-server check. Responses from the inactive server are
        // neither logged nor turned into locations.
        ServerDescriptor source =
                provider == PositioningMode.INPHONE
                        ? ServerDescriptor.PHONE : ServerDescriptor.CLOUD;

        response.getResponseSubmessageCase();
        response.getTimestamp();
        response.toString().replace("\n", " ").replaceAll("\\s+", " ");

        if (indoorProvider == IndoorProvider.HYBRID) {
            responseHandler.handleResponse(response);
        }

        InternalComponents.getBroadcastHolder();

        boolean shouldHandleResponse = activeServer.getDescriptor() == source;

        if (!shouldHandleResponse) {
            return;
        }

        Location currentLocation;

        messageLogger.log(response);

        switch (response.getResponseSubmessageCase()) {
            case POSITIONING:
                // Only positioning responses that carry a pose update the location.
                if (response.getPositioning().hasPose()) {
                    lastResponse = response;
                    currentLocation = buildLocation(response);
                    this.location = currentLocation;

                    // In-phone fixes accumulate in the location buffer, while any other fix clears
                    // it.
                    if (response.getProvider() == PositioningMode.INPHONE) {
                        // notify updated location to the location buffer
                        InternalComponents.getLocationBuffer().addLocation(currentLocation);
                    } else {
                        // otherwise reset the location buffer
                        InternalComponents.getLocationBuffer().reset();
                    }

                    // With dead reckoning on, the fix is not broadcast here. The tracker is
                    // restarted if it was stopped and then seeded with a separately built copy of
                    // the fix. The native pedometer also receives the fix's cartesian x, y and
                    // bearing in radians. The break then skips broadcastLocation.
                    if (useDeadReckoning) {
                        if (trackerModule != null) {
                            if (!trackerModule.isRunning()) {
                                trackerModule.start();
                            }
                            final Location serverLocation =
                                    new Location.Builder(buildLocation(response)).build();
                            if (trackerModule.isRunning()) {
                                trackerModule.location = serverLocation;
                                if (trackerModule.location != null && trackerModule.pedometer != null) {
                                    trackerModule.pedometer.setServerPose(
                                            (float) trackerModule.location.getCartesianCoordinate().getX(),
                                            (float) trackerModule.location.getCartesianCoordinate().getY(),
                                            (float) trackerModule.location.getCartesianBearing().radians());
                                }
                            }
                        }
                        break;
                    }
                    broadcastLocation(currentLocation);
                }
                break;
            case OUTOFBUILDING:
                // Leaving the building stops the tracker, so no dead-reckoned poses are broadcast
                // until a later positioning response restarts it. The user is then reported as not
                // in the building.
                if (useDeadReckoning) {
                    if (trackerModule != null) {
                        trackerModule.stop();
                    }
                }
                ErrorReporter.report(LocationStatus.USER_NOT_IN_BUILDING);
                break;
            // Invalid or unknown responses report that the position is still being calculated.
            case INVALID:
            case UNKNOWN:
                ErrorReporter.report(LocationStatus.CALCULATING);
                break;
            default:
                response.getResponseSubmessageCase();
                break;
        }
        // Reached for every response from the active server, including ones without a pose.
        InternalComponents.getInternalBroadcaster().notifyPositioningMode(source.name());
    }

}
