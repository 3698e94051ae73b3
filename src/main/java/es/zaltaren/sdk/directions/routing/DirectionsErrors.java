/*
 * Builds the route-domain errors of the directions code, a new ErrorImpl on each call.
 * Implementing DirectionsManager.Code and PropertyKey lets ROUTE_NOT_FOUND and
 * BUILDING_REQUEST_FAILED be used unqualified. fromError keeps the failed fetch's error as a
 * parcelable extra under EXTRA_NETWORK_ERROR, so a receiver of the route error can still reach the
 * underlying cause.
 */
package es.zaltaren.sdk.directions.routing;

import es.zaltaren.sdk.directions.DirectionsManager;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.error.impl.ErrorImpl;

public final class DirectionsErrors implements DirectionsManager.Code, DirectionsManager.PropertyKey {

    public static ErrorImpl routeNotFound() {
        ErrorImpl.Builder errorBuilder = new ErrorImpl.Builder();
        errorBuilder.domain = Error.Domain.ROUTE;
        errorBuilder.code = ROUTE_NOT_FOUND;
        errorBuilder.description = "No route was found between the two points";
        return errorBuilder.build();
    }

    public static ErrorImpl fromError(Error cause) {
        ErrorImpl.Builder errorBuilder = new ErrorImpl.Builder();
        errorBuilder.domain = Error.Domain.ROUTE;
        errorBuilder.code = BUILDING_REQUEST_FAILED;
        errorBuilder.description = "The building's information could not be fetched";
        return errorBuilder.putParcelableExtra("EXTRA_NETWORK_ERROR", cause).build();
    }
}
