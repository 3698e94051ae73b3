/*
 * Tracks a user's progress along a route. requestNavigationUpdates validates a request and builds
 * an EdgeProjector over its route. Each later updateWithLocation call projects the location onto
 * that route and tells the listener one of three things: the user is outside the route, the
 * destination is reached, or a NavigationProgress with the current and next indications. The
 * request, listener and projector are shared state that is set together on start and cleared
 * together by removeUpdates. Until a request has been made, updateWithLocation returns false.
 * Every progress that is emitted is also appended to a bounded history of location/progress pairs.
 */
package es.zaltaren.sdk.navigation.internal;

import es.zaltaren.sdk.directions.routing.IndicationFactory;
import es.zaltaren.sdk.directions.routing.graph.EdgeProjector;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.Indication;
import es.zaltaren.sdk.model.directions.RouteStep;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.model.navigation.NavigationProgress;
import es.zaltaren.sdk.model.navigation.internal.LocationProgressEntry;
import es.zaltaren.sdk.navigation.NavigationListener;
import es.zaltaren.sdk.navigation.NavigationManager;
import es.zaltaren.sdk.navigation.NavigationRequest;
import es.zaltaren.sdk.utils.support.ParameterBag;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class NavigationManagerImpl implements NavigationManager {

    private static final String LOG_TAG = NavigationManagerImpl.class.getSimpleName();

    private NavigationRequest request;
    private NavigationListener listener;
    private EdgeProjector<Point, RouteStep> routeTracker;
    /**
     * Holds up to 20 recent entries, oldest first. It is replaced by a fresh list in
     * removeUpdates, so each session starts with an empty history.
     */
    private LinkedList<LocationProgressEntry> progressHistory = new LinkedList<>();
    private IndicationFactory indicationBuilder = new IndicationFactory();

    @Override
    public boolean isRunning() {
        // Running means a listener is set and the request has a route. Both fields are assigned
        // together in requestNavigationUpdates.
        return listener != null && request.getRoute() != null;
    }

    @Override
    public boolean removeUpdates() {
        // The state is captured before the fields are cleared, so the return value tells whether
        // an active session was actually stopped.
        boolean wasRunning = isRunning();
        this.routeTracker = null;
        this.request = null;
        this.listener = null;
        this.progressHistory = new LinkedList<>();
        return wasRunning;
    }

    @Override
    public void requestNavigationUpdates(NavigationRequest request, NavigationListener listener) throws IllegalArgumentException {

        // Validar petición.
        if(listener == null){
            throw new IllegalArgumentException("listener was null");
        }
        if(request == null){
            throw new IllegalArgumentException("request was null");
        }
        if(request.getRoute() == null){
            throw new IllegalArgumentException("request.route was null");
        }
        // Both thresholds are compared against measured distances in updateWithLocation, so they
        // must be strictly positive.
        if(request.getDistanceToGoalThreshold() <= 0){
            throw new IllegalArgumentException("request.distanceToGoalThreshold was negative or zero");
        }
        if(request.getOutsideRouteThreshold() <= 0){
            throw new IllegalArgumentException("request.outsideRouteThreshold was negative or zero");
        }

        // A new request replaces any active session, and that also resets the progress history.
        if (isRunning()) removeUpdates();

        this.request = request;
        this.listener = listener;
        // The projector is built once per request and reused for every location update.
        routeTracker = new EdgeProjector<>(request.getRoute());
    }

    @Override
    public boolean updateWithLocation(Location location) {
        // Returns false only when no session is active. Outside-route, destination and progress
        // outcomes all return true.
        if (!isRunning()) return false;
        
        EdgeProjector<Point, RouteStep> routeTracker = this.routeTracker;
        double routeWidth = request.getOutsideRouteThreshold();

        EdgeProjector.Projection projection = routeTracker.project(location.getPosition());

        // A projection farther from the route than the outside-route threshold is treated like no
        // projection. For example, with threshold 5 and distance 6.2 the user is reported as
        // outside the route.
        if (projection == null || projection.distance > routeWidth) {
            projection = null;
        } else {
            if (projection.edges.size() > 1) {
                request.getRoute();
            }
        }

        // If the projection is null, we are outside the route
        if (projection == null) {
            listener.onUserOutsideRoute();
        } else {

            // Last edge of the projection
            List<RouteStep> projectedEdges = new ArrayList<>(projection.edges);
            // The last edge in the projection's edge list is taken as the current step.
            RouteStep projectedLastEdge = projectedEdges.get(projectedEdges.size() - 1);

            CartesianCoordinate routePoint = projection.coordinate;
            CartesianCoordinate destinationPoint = projectedLastEdge.getTo().getCartesianCoordinate();
            // Straight-line distance from the projected point to the end node of the current step.
            double distanceToRouteAtEndOfStep = routePoint.distanceTo(destinationPoint);
            // Remaining distance is the step's stored distance to goal, minus the step's full
            // length, plus what is left of this step. For example, 50 to goal, a step length of 10
            // and 4 left give 44.
            double distanceToGoal = projectedLastEdge.getDistanceToGoal()
                                    - projectedLastEdge.getDistance() + distanceToRouteAtEndOfStep;


            // Once within the goal threshold, destination reached is reported instead of progress,
            // and no indication is computed.
            if (distanceToGoal < request.getDistanceToGoalThreshold()) {
                listener.onDestinationReached();
            } else {
                // Generate next indication
                Indication postIndication =
                        request.getRoute().indicationForNextStep(projectedLastEdge.getId());

                // prevIndication is the turn at the end of the current step, with its distance
                // filled in by resolveIndication. postIndication is the one that follows it.
                Indication prevIndication = resolveIndication(projectedLastEdge, location, postIndication, distanceToRouteAtEndOfStep);

                // If the first indication is too close, use the indication of the next step.
                if (prevIndication.getDistance() < request.getDistanceToIgnoreFirstIndication()) {
                    // When the upcoming indication is closer than the ignore threshold, both
                    // indications are recomputed as if the user were already on the next step. The
                    // distance is then measured from the projected point to the end of that next
                    // step.
                    List<RouteStep> routeEdges = request.getRoute().getSteps();
                    // Get next edge.
                    int index = routeEdges.indexOf(projectedLastEdge);
                    // On the last step there is no next edge, so the near indication is kept.
                    if ((index+1) < routeEdges.size()) {
                        RouteStep nextEdge = routeEdges.get(index+1);
                        // Indication for next next edge.
                        postIndication = request.getRoute().indicationForNextStep(nextEdge.getId());
                        // Distance and indication to the end of the next edge.
                        distanceToRouteAtEndOfStep = routePoint.distanceTo(
                                nextEdge.getTo().getCartesianCoordinate());
                        prevIndication = resolveIndication(nextEdge, location, postIndication,
                                distanceToRouteAtEndOfStep);
                    }
                }

                // routeStep stays the projected step even when the indications were advanced to
                // the next one.
                NavigationProgress.Builder builder = new NavigationProgress.Builder()
                        .indication(prevIndication)
                        .nextIndication(postIndication)
                        .routeStep(projectedLastEdge);

                CartesianCoordinate projectedCartesian = projection.coordinate;
                // The projected point is in the route's Cartesian frame, and the route's converter
                // gives the matching global coordinate.
                Coordinate projectedGlobal = request.getRoute().getRouteInfo().coordinateConverter.toCoordinate(projectedCartesian);

                // Building and floor come from the incoming location, not from the route step.
                Point closestPoint = new Point(location.getBuildingIdentifier(),
                        location.getFloorIdentifier(),
                        projectedGlobal,
                        projectedCartesian);
                NavigationProgress progress = builder
                        .closestRoutePoint(closestPoint)
                        .distanceToClosestRoutePoint(projection.distance)
                        .distanceToGoal(distanceToGoal)
                        .distanceToEndStep(distanceToRouteAtEndOfStep)
                        .build();

                // The progress is stored in the history first. The listener then receives an
                // instance built from it, not the one kept in the history.
                recordProgress(location, progress);

                // Notify a copy of the stored progress.
                progress = new NavigationProgress.Builder(progress).build();
                listener.onProgress(progress);
            }
        }

        return true;
    }

    /**
     * Builds the turn indication covering the steps from the given step up to the step where the
     * next indication originates, and sets its distance. It returns END when the next indication
     * is EMPTY. It returns EMPTY when the step lies past that origin, when the route has no break
     * points, or when nothing is built.
     */
    private Indication resolveIndication(RouteStep edge,
                                         Location location,
                                         Indication indication,
                                         double distanceInEdge){
        List<RouteStep> routeSteps = request.getRoute().getSteps();
        // Step ids are treated as one-based, so id minus one is the step's index in the route's
        // step list.
        int idxOrForEdge = edge.getId() -1;
        int idxStpEdge = indication.getStepIdxOrigin();

        if(indication == Indication.EMPTY){
            return Indication.END;
        }
        if(idxOrForEdge > idxStpEdge){
            return Indication.EMPTY;
        }
        // Takes the steps from the current index up to but excluding the origin index. For
        // example, id 3 and origin 5 give the steps at indices 2 and 3; equal indices give an
        // empty list.
        List<RouteStep> edgesForTurn = routeSteps.subList(idxOrForEdge, idxStpEdge);


        ParameterBag params = null;
        // The user's Cartesian bearing, when the location has one, is passed to the indication
        // builder as the initial orientation.
        if(location.hasCartesianBearing()) {
            params = new ParameterBag.Builder()
                .put("initialOrientation", location.getCartesianBearing()).build();
        }

        Map<String,Integer> unorderedBreakPoints = request.getRoute().getRouteInfo().breakPoints;
        List<Indication> turnIndications = null;

        if(unorderedBreakPoints != null){
            turnIndications = IndicationFactory.buildIndications(edgesForTurn, unorderedBreakPoints, params);
        }
        else{
            return Indication.EMPTY;
        }
        for(Indication turnIndication : turnIndications){
        }
        if(turnIndications.size() > 0){
            Indication turnIndication = turnIndications.get(0);
            // For an indication spanning several steps, the lengths of the extra steps are added.
            // For example, origin 2 and destination 4 span 3 steps, so edgesForTurn entries 1 and
            // 2 are added to the distance.
            if (turnIndication.getStepIdxOrigin() != turnIndication.getStepIdxDestination()){
                int multiStepIndicationSteps =  turnIndication.getStepIdxDestination() - turnIndication.getStepIdxOrigin() + 1;
                if(multiStepIndicationSteps > 0) {
                    for (int i = 1; i < multiStepIndicationSteps; i++)
                        distanceInEdge += edgesForTurn.get(i).getDistance();
                }
            }
            // The chosen indication is changed in place to carry the computed distance.
            turnIndication.setDistance(distanceInEdge);
            return turnIndication;
        }
        return Indication.EMPTY;
    }

    /**
     * Appends and trims under the instance lock. Once the history exceeds 20 entries the oldest is
     * dropped, so it never holds more than 20.
     */
    private synchronized void recordProgress(Location location, NavigationProgress p) {
        LocationProgressEntry entry = new LocationProgressEntry(location, p);
        progressHistory.addLast(entry);
        if (progressHistory.size() > 20) progressHistory.removeFirst();
    }
}
