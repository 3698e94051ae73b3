/*
 * Defines the contract for asking for a route. requestDirections takes a DirectionsRequest and
 * delivers the Route through a Handler. Code adds the error codes for a failed building request
 * and a route that is not found to the common ones.
 */
package es.zaltaren.sdk.directions;

import es.zaltaren.sdk.error.CommonErrorConstant;
import es.zaltaren.sdk.model.directions.Route;
import es.zaltaren.sdk.utils.Handler;

public interface DirectionsManager {
    interface Code extends CommonErrorConstant.Code {
        int BUILDING_REQUEST_FAILED = 3011;
        int ROUTE_NOT_FOUND = 3021;
    }

    interface PropertyKey extends CommonErrorConstant.PropertyKey {
    }

    boolean requestDirections(DirectionsRequest request,
                              Handler<Route> callback) throws IllegalArgumentException;
}
