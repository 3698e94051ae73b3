/*
 * Wraps a LocationCallback and hands each status, location and error event unchanged to the
 * delegate, on whichever thread invoked it. Nothing is filtered, copied or null-checked in
 * between, so the delegate must be non-null.
 */
package es.zaltaren.sdk.location.indoor;

import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.v1.ZaltarenError;

/**
 * Forwards every event to a delegate {@link LocationCallback}.
 */
final class ForwardingCallback implements LocationCallback {

    final LocationCallback delegate;
    final ServiceBridge bridge;

    ForwardingCallback(final ServiceBridge bridge, final LocationCallback callback) {
        this.bridge = bridge;
        this.delegate = callback;
    }

    @Override
    public void onStatus(ServiceState state) {
        delegate.onStatus(state);
    }

    @Override
    public void onLocation(Location location) {
        delegate.onLocation(location);
    }

    @Override
    public void onError(ZaltarenError error) {
        delegate.onError(error);
    }
}
