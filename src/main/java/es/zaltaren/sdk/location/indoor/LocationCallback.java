/*
 * Receives location, state and error events from the location service.
 */
package es.zaltaren.sdk.location.indoor;

import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.v1.ZaltarenError;

public interface LocationCallback {
    void onLocation(Location location);
    void onStatus(ServiceState status);
    void onError(ZaltarenError zaltarenError);
}
