/*
 * Computes the sequence of points from a request's origin to its destination over a building's
 * routing network. Each endpoint is projected onto the chosen graph, and a projection inside an
 * edge becomes a temporary node spliced into a rebuilt graph. The planner then searches that
 * graph. The original request points are added at either end when they do not coincide with the
 * nodes found.
 */
package es.zaltaren.sdk.directions.routing.graph;

import es.zaltaren.sdk.directions.DirectionsRequest;
import es.zaltaren.sdk.location.util.CoordinateConverter;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.graph.Graph;
import es.zaltaren.sdk.model.directions.routing.graph.RouteEdge;
import es.zaltaren.sdk.model.directions.routing.graph.RouteGraph;
import es.zaltaren.sdk.model.directions.routing.graph.RouteNetwork;
import es.zaltaren.sdk.model.directions.routing.graph.RouteNode;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.utils.support.GeometryUtils;

import java.util.ArrayList;
import java.util.List;

public class RouteCalculator {
    private static final String LOG_TAG = RouteCalculator.class.getSimpleName();

    private CoordinateConverter coordinateConverter;
    private String buildingIdentifier;
    private RouteNetwork network;

    public RouteCalculator(Building building, RouteNetwork network) {
        this.network = network;
        this.coordinateConverter = new CoordinateConverter(building.getDimensions(), building.getCenter(), building.getRotation());
        this.buildingIdentifier = building.getIdentifier();
    }

    /**
     * The floor comes from the first edge's reference point. The geographic coordinate is
     * converted from the projected cartesian one using the building's dimensions, center and
     * rotation.
     */
    private Point toPoint(EdgeProjector.Projection<RouteNode, RouteEdge> proj) {
        String floor = proj.edges.iterator().next().getReferencePoint().getFloorIdentifier();
        Coordinate c = coordinateConverter.toCoordinate(proj.coordinate);
        return new Point(buildingIdentifier, floor, c, proj.coordinate);
    }

    /**
     * Two points count as the same position when GeometryUtils reports them near and they share a
     * floor.
     */
    private static boolean samePosition(Point address, Point point) {
        return GeometryUtils.isNear(address.getCartesianCoordinate(), point.getCartesianCoordinate())
                && address.sameFloor(point);
    }

    public final List<Point> calculateRoute(final DirectionsRequest request) {
        if (network == null || buildingIdentifier == null) {
            return null;
        }
        Graph<RouteNode, RouteEdge> routeGraph;
        // Accessible requests search only the accessible graph.
        if (request.isAccessible()) {
            routeGraph = network.accessibleGraph;
        } else {
            routeGraph = network.fullGraph;
        }

        if (routeGraph == null || routeGraph.getNodes().isEmpty()) {
            return null;
        }

        EdgeProjector.Projection<RouteNode, RouteEdge> fromProj = new EdgeProjector<>(routeGraph).project(request.getFrom());
        if (fromProj == null) {
            return null;
        }
        RouteNode fromNode = fromProj.point;
        if (fromProj.point == null) {
            // projection falls inside an edge: add a temporary node there
            fromNode = new RouteNode(-1, toPoint(fromProj));
            // The destination is projected onto this rebuilt graph, not the original one.
            routeGraph = new RouteGraph.Builder(routeGraph).addNonRoutingNode(fromNode, fromProj.edges).buildGraph();
        }

        EdgeProjector.Projection<RouteNode, RouteEdge> toProj = new EdgeProjector<>(routeGraph).project(request.getTo());
        if (toProj == null) {
            return null;
        }
        RouteNode toNode = toProj.point;
        if (toProj.point == null) {
            // Ids -1 and -2 keep the two temporary nodes distinct from each other.
            toNode = new RouteNode(-2, toPoint(toProj));
            routeGraph = new RouteGraph.Builder(routeGraph).addNonRoutingNode(toNode, toProj.edges).buildGraph();
        }

        List<RouteNode> path = RoutePlanner.findPath(routeGraph, fromNode, toNode);
        if (path == null) {
            return null;
        }
        List<Point> finalPath = new ArrayList<>(path);

        // When the origin snapped to a node away from it, such as a room point 2 m from the
        // nearest corridor, the request point itself is prepended so the route starts at the
        // requested spot. The destination is appended the same way.
        if (!samePosition(fromNode, request.getFrom())) {
            finalPath.add(0, request.getFrom());
        }

        if (!samePosition(toNode, request.getTo())) {
            finalPath.add(request.getTo());
        }

        return finalPath;
    }
}
