/*
 * Wraps another listener and forwards only the locations that pass time and movement thresholds
 * taken from the LocationRequest, using the last forwarded location as the reference. Errors and
 * status changes pass through unchanged.
 */
package es.zaltaren.sdk.location.engine;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.location.LocationListener;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.LocationStatus;
import es.zaltaren.sdk.model.location.Location;

class FilteredLocationListener implements LocationListener {
    private static final String LOG_TAG = FilteredLocationListener.class.getSimpleName();

    private final LocationListener delegate;
    private final float minDisplacement;
    private final int minInterval;
    private Location lastLocation;

    FilteredLocationListener(LocationRequest request, LocationListener delegate) {
        this.delegate = delegate;
        this.minDisplacement = request.getSmallestDisplacement();
        this.minInterval = request.getInterval();
    }

    @Override
    public void onError(Error error) {
        delegate.onError(error);
    }

    @Override
    public void onLocationChanged(Location location) {
        // With no previous location, both differences are taken against zero, but the null checks
        // below let the first location through regardless.
        final long elapsedTime = location.getTime() - (lastLocation != null ? lastLocation.getTime() : 0);
        final double displacement = (lastLocation != null ? location.getCoordinate().distanceTo(lastLocation.getCoordinate()) : 0);

        // A location passes when enough time has elapsed and it moved far enough,
        // switched between indoor and outdoor, or changed floor.
        final boolean isValidNewTimestamp = lastLocation == null || minInterval == 1000 || elapsedTime >= minInterval;
        final boolean isValidDisplacement = lastLocation == null || minDisplacement == 0.0f || displacement > minDisplacement;
        final boolean isChangeOfBuilding = lastLocation != null && ((location.isOutdoor() && lastLocation.isIndoor()) || (location.isIndoor() && lastLocation.isOutdoor()));
        // A floor change is checked only for indoor locations, and only when the displacement and
        // indoor/outdoor checks have already failed.
        final boolean isChangeOfFloor = lastLocation != null && !isValidDisplacement && !isChangeOfBuilding && location.isIndoor() && !location.getFloorIdentifier().equals(lastLocation.getFloorIdentifier());

        // Time is a hard gate: with minInterval 5000 and 3000 ms elapsed, a location is dropped
        // even if it switched between indoor and outdoor. An interval of exactly 1000 skips the
        // time check. Once enough time has passed, 12 m against a minimum of 10 passes, while 8 m
        // passes only through an indoor/outdoor switch or a floor change.
        if (!isValidNewTimestamp || !(isValidDisplacement || isChangeOfBuilding || isChangeOfFloor)) {
            return;
        }

        delegate.onLocationChanged(location);
        // The reference advances only on forwarded locations, so dropped ones do not reset the
        // elapsed time or the displacement.
        lastLocation = location;
    }

    @Override
    public void onStatusChanged(LocationStatus status) {
        delegate.onStatusChanged(status);
    }

}
