/*
 * Turns the native pedometer's dead-reckoning poses into location broadcasts on the provider.
 * start() resets the tracker's state, starts native dead reckoning and registers the tracker as
 * the singleton pedometer's pose listener. onPose throttles incoming poses, converts them through
 * the provider's coordinate converter, and broadcasts a location based on the provider's last
 * server fix. The provider stores each server fix in location, and poses are ignored until it has
 * done so.
 */
package es.zaltaren.sdk.v1.nat;

import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.v1.provider.ZaltarenLocationProvider;

public class DeadReckoningTracker implements NativePedometer.PoseListener {

    private static final String TAG = DeadReckoningTracker.class.getSimpleName();
    /**
     * Wall-clock time of the last pose that passed the throttle. It is zero after start(), so the
     * first pose always passes.
     */
    private long lastUpdateMillis;
    private boolean running;
    private ZaltarenLocationProvider provider;
    /**
     * Server fix written by the provider. Poses are ignored while it is null, and start() sets it
     * back to null.
     */
    public Location location;
    public NativePedometer pedometer;

    public DeadReckoningTracker(ZaltarenLocationProvider provider) {
        this.provider = provider;
    }

    public final synchronized void start() {
        lastUpdateMillis = 0;
        location = null;
        pedometer = NativePedometer.getInstance();
        pedometer.initDeadReckoning();
        pedometer.poseListener = this;
        running = true;
    }

    @Override
    public final void onPose(float x, float y, float yaw) {
        final long now = System.currentTimeMillis();

        // A pose arriving within 100 ms of the last accepted one is dropped. The timestamp is
        // updated before the checks below, so a pose that is later rejected still restarts the
        // window.
        if (now - lastUpdateMillis > 100) {
            lastUpdateMillis = now;
            if (location == null) {
                return;
            }
            // Nothing is broadcast when dead reckoning is off on the provider, when there is no
            // provider fix to copy building, floor and quality from, or when either coordinate is
            // exactly zero.
            if (!provider.useDeadReckoning
                    || provider.location == null
                    || x == 0
                    || y == 0) {
                return;
            }
            final CartesianCoordinate cartesianCoordinate = new CartesianCoordinate(x, y);
            final Coordinate coordinate = provider.coordinateConverter
                    .toCoordinate(cartesianCoordinate);
            final Point positionInfo = new Point(provider.location.getBuildingIdentifier(),
                    provider.location.getFloorIdentifier(), coordinate, cartesianCoordinate);

            // For example, a yaw of -π/2 gives -90 degrees, which the wrap below raises to 270.
            float bearing = (float) Math.toDegrees(yaw);
            final Angle angleRadians = Angle.fromRadians(yaw);
            // convert the cartesian yaw through the building converter, offset by 90 degrees
            Angle angle = Angle.fromDegrees(
                    provider.coordinateConverter.toAngle(angleRadians).degrees() + 90);
            if (bearing < 0) {
                bearing += 360;
            }
            // Copies the provider's last location and replaces only bearing, position and quality.
            // The bearing quality is carried over unchanged.
            final Location newLocation =
                    new Location.Builder(provider.location)
                            .cartesianBearing(Angle.fromDegrees(bearing), angle,
                                    provider.location.getBearingQuality())
                            .position(positionInfo)
                            .quality(provider.location.getQuality())
                            .build();
            provider.broadcastLocation(newLocation);

        }
    }

    /**
     * Does nothing if start() never ran, because the pedometer is only fetched there.
     */
    public final synchronized void stop() {
        if (pedometer == null) {
            return;
        }
        pedometer.stopDeadReckoning();
        running = false;
    }

    public final synchronized boolean isRunning() {
        return this.running;
    }
}
