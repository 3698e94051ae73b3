package es.zaltaren.sdk.location;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.model.location.Location;

/**
 * Receives the locations, status changes and errors of a location request.
 */
public interface LocationListener {

    void onLocationChanged(Location location);

    void onStatusChanged(LocationStatus status);

    void onError(Error error);
}
