/*
 * Turns an indoor directions request into a Route delivered through a callback. The request is
 * checked synchronously, so bad input throws before any work starts. The building's details are
 * then fetched through the communication service. On success the route calculator produces a point
 * path, which becomes route steps and then turn indications before the Route is handed to the
 * callback. Fetch errors and an unreachable destination are both reported through the callback's
 * onFailure, converted by DirectionsErrors.
 */
package es.zaltaren.sdk.directions.routing;

import android.content.Context;

import es.zaltaren.sdk.communication.fetch.CommunicationService;
import es.zaltaren.sdk.directions.DirectionsManager;
import es.zaltaren.sdk.directions.DirectionsRequest;
import es.zaltaren.sdk.directions.routing.graph.RouteCalculator;
import es.zaltaren.sdk.directions.routing.graph.RouteStepFactory;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.cartography.internal.BuildingInfo2;
import es.zaltaren.sdk.model.directions.Indication;
import es.zaltaren.sdk.model.directions.Route;
import es.zaltaren.sdk.model.directions.RouteStep;
import es.zaltaren.sdk.utils.Handler;
import es.zaltaren.sdk.utils.support.ParameterBag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DirectionsManagerImpl implements DirectionsManager {
    private static final String LOG_TAG = DirectionsManagerImpl.class.getSimpleName();

    private final CommunicationService cartographyService;
    private final Context context;

    public DirectionsManagerImpl(final Context context, final CommunicationService cartographyService) {
        this.context = context;
        this.cartographyService = cartographyService;
    }

    /**
     * Both endpoints must be non-null, indoor and in the same building, and each broken rule
     * throws IllegalArgumentException with its own message. Because fail always throws, the later
     * checks can dereference request, from and to without further null guards.
     */
    public static void validate(final DirectionsRequest request) throws IllegalArgumentException {
        if (request == null) {
            fail("request was null");
        }
        final Point from = request.getFrom();
        final Point to = request.getTo();
        if (from == null) {
            fail("request.getFrom() was null");
        }
        if (to == null) {
            fail("request.getTo() was null");
        }
        if (from.isOutdoor()) {
            fail("request.getFrom() was not indoor");
        }
        if (to.isOutdoor()) {
            fail("request.getTo() was not indoor");
        }
        if (!from.getBuildingIdentifier().equals(to.getBuildingIdentifier())) {
            fail("request.getFrom() and request.getTo() are in different buildings." +
                " Routing between different buildings is not supported yet");
        }
    }

    private static void fail(final String msg) throws IllegalArgumentException {
        throw new IllegalArgumentException(msg);
    }

    @Override
    public boolean requestDirections(final DirectionsRequest request, final Handler<Route> callback)
        throws IllegalArgumentException {

        // This check runs before validate, so a null callback is reported even when the request is
        // also invalid.
        if (callback == null) {
            fail("callback was null");
        }

        validate(request);

        final String buildingId = request.getFrom().getBuildingIdentifier();
        // Only the origin's building identifier is used, because validate has already ensured the
        // destination shares it.
        cartographyService.fetchBuildingDetails(buildingId, null, new Handler<BuildingInfo2>() {
            @Override
            public void onSuccess(final BuildingInfo2 buildingInfo2) {
                final RouteCalculator calc = new RouteCalculator(buildingInfo2.getBuilding(), buildingInfo2.network);
                final List<Point> pointList = calc.calculateRoute(request);
                // A null list means no path could be found, for instance when no graph edge lies
                // on an endpoint's floor.
                if (pointList == null) {
                    callback.onFailure(DirectionsErrors.routeNotFound());
                    return;
                }

                final List<RouteStep> steps = RouteStepFactory.toRouteSteps(pointList);

                // The request's starting bearing becomes the reference for the first indication's
                // turn angle.
                final ParameterBag indicationParameters = new ParameterBag.Builder()
                        .put("initialOrientation", request.getBearingFrom())
                        .build();
                new IndicationFactory();
                final Collection<Floor> floors = buildingInfo2.getFloors();
                List<Indication> indications = new ArrayList<>();
                // Without floor data no levels can be looked up, so the route carries an empty
                // indication list instead.
                indications = floors != null ?
                    IndicationFactory.buildIndications(
                        steps, IndicationFactory.floorLevels(floors), indicationParameters) :
                    indications;

                final Route route = new Route(
                        request, steps, indications,
                        buildingInfo2.getBuilding(), buildingInfo2.getFloors()
                );
                callback.onSuccess(route);
            }

            @Override
            public void onFailure(final Error error) {
                callback.onFailure(DirectionsErrors.fromError(error));
            }
        });
        // True only means the fetch was started; the route or error arrives later through the
        // callback.
        return true;
    }
}
