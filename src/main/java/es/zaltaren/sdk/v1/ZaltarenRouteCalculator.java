/*
 * Legacy route finder over a building's route network. computeRoute turns the caller's floor
 * points into geographic Points through a converter built from the building, hands a
 * DirectionsRequest to RouteCalculator, and flattens the resulting Route steps back into floor
 * points. fitPositionToNearestPath snaps a point to the closest node of the accessible or the full
 * graph. The graph it uses depends on the flag from the most recent computeRoute call, so call
 * order matters. Without a graph, both entry points return an empty result.
 */
package es.zaltaren.sdk.v1;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.directions.DirectionsRequest;
import es.zaltaren.sdk.directions.routing.DirectionsManagerImpl;
import es.zaltaren.sdk.directions.routing.graph.RouteCalculator;
import es.zaltaren.sdk.directions.routing.graph.RouteStepFactory;
import es.zaltaren.sdk.location.util.CoordinateConverter;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.Route;
import es.zaltaren.sdk.model.directions.RouteStep;
import es.zaltaren.sdk.model.directions.routing.graph.RouteNetwork;
import es.zaltaren.sdk.model.directions.routing.graph.RouteNode;
import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.CartesianCoordinate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * <p>
 * Calculates the routes between two points.
 */
@Deprecated
public class ZaltarenRouteCalculator {
    private static final String TAG = ZaltarenRouteCalculator.class.getSimpleName();
    private Building building;
    private Collection<Floor> floors;
    private RouteNetwork graph;
    private CoordinateConverter coordinateConverter;
    /**
     * Set by computeRoute and read by fitPositionToNearestPath. It stays false until the first
     * route is computed, so the full graph is used until then.
     */
    private boolean accessible;

    @Deprecated
    public ZaltarenRouteCalculator(Building building, Collection<Floor> floors, RouteNetwork graph) {
        this.building = building;
        this.floors = floors;
        this.graph = graph;
        // Without a building no converter is created, and toPoint cannot work on such an instance.
        if(building != null) {
            this.coordinateConverter = new CoordinateConverter(building.getDimensions(), building.getCenter(), building.getRotation());
        }
    }

    public ZaltarenRouteCalculator() {
    }

    private static int parseIntOrZero(String identifier) {
        int position;
        try {
            // Integer.valueOf throws NumberFormatException for null as well as for non-numeric
            // text, so "3" gives 3 while "B1" or null give 0.
            position = Integer.valueOf(identifier);
        } catch (NumberFormatException e) {
            position = 0;
        }

        return position;
    }

    private Point toPoint(ZaltarenFloorPoint from) {
        CartesianCoordinate cartesianCoordinate = new CartesianCoordinate(from.getX(), from.getY());
        // The floor int becomes the floor identifier string. The converter derives the geographic
        // coordinate from the building's dimensions, center and rotation, and the cartesian
        // coordinate is kept alongside it.
        return new Point(building.getIdentifier(), String.valueOf(from.getFloor()), coordinateConverter.toCoordinate(cartesianCoordinate), cartesianCoordinate);
    }

    private static ZaltarenFloorPoint toFloorPoint(Point point){
        return new ZaltarenFloorPoint(point.getCartesianCoordinate().getX(), point.getCartesianCoordinate().getY(), parseIntOrZero(point.getFloorIdentifier()));
    }

    private static ZaltarenFloorPoint findNearestNode(Point point, Iterable<RouteNode> nodes) {
        // Only nodes on the point's floor that are strictly closer than min are taken, and min
        // shrinks to each new best. With nodes at 600, 300 and 300, the first 300 one wins; a lone
        // node at 600 yields null.
        double min = 500; // Nodes farther than this are ignored.
        RouteNode nearest = null;
        for( RouteNode node : nodes){
            if(node.sameFloor(point)) {
                CartesianCoordinate coordinate = point.getCartesianCoordinate();
                if (coordinate.distanceTo(node.getCartesianCoordinate()) < min) {
                    nearest = node;
                    min = coordinate.distanceTo(node.getCartesianCoordinate());
                }
            }
        }

        return nearest != null
                ? new ZaltarenFloorPoint(nearest.getCartesianCoordinate().getX(), nearest.getCartesianCoordinate().getY(), parseIntOrZero(nearest.getFloorIdentifier()))
                : null;
    }

    private static List<ZaltarenFloorPoint> toFloorPoints(Route route){
        List<ZaltarenFloorPoint> points = new ArrayList<>();

        // Each step contributes its start point and the last step adds its end, so a route of
        // three steps yields four points.
        for( RouteStep routeStep : route.getSteps()){
            points.add(toFloorPoint(routeStep.getFrom()));
        }

        points.add(toFloorPoint(route.getLastStep().getTo()));
        return points;
    }

    public static float distanceToGoal( List<ZaltarenFloorPoint> points){
        if(points.isEmpty()){
            // An empty list is reported as Float.MAX_VALUE, while a single point sums nothing and
            // gives 0.
            return Float.MAX_VALUE;
        } else {
            float distance = 0;
            for (int i = 1; i < points.size(); i++) {
                ZaltarenFloorPoint next = points.get(i);
                ZaltarenFloorPoint prev = points.get(i - 1);
                if(next != null && prev != null){
                    // Adds the distance of each consecutive pair, so n points give n - 1 segments.
                    distance += Point2f.dist(next, prev);
                } else {
                    // A null entry anywhere makes the whole result 0, discarding any distance
                    // summed so far.
                    return 0;
                }
            }

            return distance;
        }
    }

    /**
     * Calculate a route between two given points
     *
     * @param userPosition     the more exactly position
     * @param poiPosition      the destination point
     * @param isAccessibleOnly if true, it will try to avoid stairs, escalators, etc.
     * @return the list of locations for a route between pointA and pointB
     */
    public List<ZaltarenFloorPoint> computeRoute(ZaltarenFloorPoint userPosition, ZaltarenFloorPoint poiPosition, boolean isAccessibleOnly) {
        this.accessible = isAccessibleOnly;

        // This check runs before toPoint, so an instance built without a graph never needs a
        // building. The empty list returned here is immutable, unlike the one returned below.
        if (graph == null) {
            return Collections.emptyList();
        }

        DirectionsRequest directionsRequest = new DirectionsRequest.Builder()
                .isAccessible(isAccessibleOnly)
                .from(toPoint(userPosition), Angle.EMPTY)
                .to(toPoint(poiPosition))
                .build();

        ZaltarenSdk.directionsManager();

        // The results of these calls are not used.
        building.getName();
        Double.valueOf(directionsRequest.getFrom().getCartesianCoordinate().getX());
        Double.valueOf(directionsRequest.getFrom().getCartesianCoordinate().getY());
        Double.valueOf(directionsRequest.getTo().getCartesianCoordinate().getX());
        Double.valueOf(directionsRequest.getTo().getCartesianCoordinate().getX());
        DirectionsManagerImpl.validate(directionsRequest);

        List<ZaltarenFloorPoint> points;
        List<Point> routePoints = new RouteCalculator(building, graph).calculateRoute(directionsRequest);
        Route directionsRoute;
        // A null result from RouteCalculator means no route was found, and it ends in an empty
        // mutable list rather than null.
        if (routePoints == null) {
            directionsRoute = null;
        } else {
            List<RouteStep> routeSteps = RouteStepFactory.toRouteSteps(routePoints);
            directionsRoute = new Route(directionsRequest, routeSteps, null, building, floors);
        }

        if(directionsRoute != null && directionsRoute.getSteps() != null){
            points = toFloorPoints(directionsRoute);
        } else {
            points = new ArrayList<>();
        }

        return points;
    }

    /**
     * Fits a position with the more closed route-way
     *
     * @param position a position
     * @return a position fitted with a route-way
     */
    public ZaltarenFloorPoint fitPositionToNearestPath(ZaltarenFloorPoint position) {
        if (graph == null) {
            return null;
        }

        Point point = toPoint(position);
        // Returns null when no node on the same floor lies within 500 cartesian units.
        return findNearestNode(point, (accessible ? graph.accessibleGraph : graph.fullGraph).getNodes());
    }
}
