/*
 * Replays one fixed location on a timer. start() posts a Runnable to the handler that sends a
 * freshly timestamped copy of the location through the CommunicationService and logs a matching
 * positioning Response to the RecordingSession, then reposts itself every intervalMs. stop()
 * clears running and removes the queued task. start() and stop() are synchronized, but the task
 * runs on the handler's thread and reads running and pendingTask there without the lock.
 */
package es.zaltaren.sdk.location.motion;

import android.os.Handler;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.communication.fetch.CommunicationService;
import es.zaltaren.sdk.internal.logging.RecordingSession;
import es.zaltaren.sdk.location.message.MessageConstants;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.v1.messages.Responses;
import es.zaltaren.sdk.v1.proto.PositioningMode;

import java.util.ArrayList;
import java.util.List;

public final class LocationSender {

    private final String TAG = getClass().getSimpleName();

    Handler handler;
    Runnable pendingTask;
    boolean running = true;
    int intervalMs = 18500; //sending cycle interval, in milliseconds
    CommunicationService client;
    RecordingSession reporter;

    private MessageConstants locationSource;

    public LocationSender(Handler handler,
                          CommunicationService client,
                          RecordingSession reporter,
                          MessageConstants locationSource) {
        this.handler = handler;
        this.client = client;
        this.reporter = reporter;
        this.locationSource = locationSource;
    }

    /**
     * Clearing running first means a run already executing will not reschedule itself, even though
     * removeCallbacks cannot cancel it. Returns early when start() has never built a task.
     */
    synchronized final void stop() {

        running = false;

        boolean hasStopped = this.handler != null && this.pendingTask != null;
        if (!hasStopped) {
            return;
        }

        if (pendingTask != null) {
            handler.removeCallbacks(pendingTask);
        }

    }

    synchronized final void start(final Location start) {
        running = true;

        // Removes the previous task's queued run so only the new task keeps cycling.
        if (pendingTask != null) {
            handler.removeCallbacks(pendingTask);
        }

        // Each start replaces pendingTask. A run whose task is no longer current does not
        // reschedule.
        pendingTask = new Runnable() {
            @Override
            public void run() {
                List<Location> locations = new ArrayList<>();

                // Each cycle carries a new timestamp for an unchanged position.
                Location sendingLocation = new Location.Builder(start)
                        .timestamp(System.currentTimeMillis())
                        .build();
                locations.add(sendingLocation);

                // The send's outcome is not acted on; a failed send is simply followed by the next
                // cycle's send.
                client.sendLocations(locations, new es.zaltaren.sdk.utils.Handler<Object>() {
                    @Override
                    public void onSuccess(Object object) {
                    }

                    @Override
                    public void onFailure(es.zaltaren.sdk.error.Error error) {
                    }
                });

                Responses.Pose myPose = Responses.Pose.newBuilder()
                        .setX((float) start.getPosition().getCartesianCoordinate().getX())
                        .setY((float) start.getPosition().getCartesianCoordinate().getY())
                        .setYaw((float) start.getCartesianBearing().radians())
                        .build();

                // Building and floor identifiers go through Long.valueOf, so a non-numeric one
                // throws on the handler thread. Position and bearing count as converged only at
                // HIGH quality.
                Responses.Positioning positionRsp = Responses.Positioning.newBuilder()
                        .setBuilding(Long.valueOf(start.getBuildingIdentifier()))
                        .setConverged(start.getQuality() == Location.Quality.HIGH)
                        .setLevel(Long.valueOf(start.getFloorIdentifier()))
                        .setPose(myPose)
                        .setRadius(start.getAccuracy())
                        .setYawConverged(start.getBearingQuality() == Location.Quality.HIGH)
                        .build();

                // The logged response always names BATTERY_SAVER as the provider.
                PositioningMode providerMode = PositioningMode.BATTERY_SAVER;

                Responses.Response myResponse = Responses.Response.newBuilder()
                        .setMac(ZaltarenSdk.getDeviceID())
                        .setTimestamp(System.currentTimeMillis())
                        .setPositioning(positionRsp)
                        .setProvider(providerMode)
                        .build();

                reporter.log(myResponse);

                // The delay counts from this point near the end of the run, so consecutive sends
                // are 18500 ms plus the run's own duration apart.
                if (running && pendingTask == this) {
                    handler.postDelayed(this, intervalMs);
                }

            }
        };

        // The first send happens as soon as the handler runs it, not after intervalMs.
        handler.post(pendingTask);

    }
}
