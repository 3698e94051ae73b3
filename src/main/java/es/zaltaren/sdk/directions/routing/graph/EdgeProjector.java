/*
 * Finds where a point would land on a graph by projecting it onto the nearest edge lying on its
 * floor. Edges that change floor are ignored. When the nearest spot coincides with an edge
 * endpoint, the projection snaps to that vertex instead of a bare coordinate. A Projection records
 * the spot, its distance from the point and every edge sharing that spot, which the route
 * calculator uses to splice a temporary node into the graph.
 */
package es.zaltaren.sdk.directions.routing.graph;

import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.graph.Edge;
import es.zaltaren.sdk.model.directions.graph.Graph;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.utils.support.GeometryUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class EdgeProjector<V extends Point, E extends Edge<V>> {
    private static final String LOG_TAG = EdgeProjector.class.getSimpleName();

    private Graph<V, E> graph;

    public EdgeProjector(Graph<V, E> graph) {
        this.graph = graph;
    }

    public final Projection<V, E> project(Point point) {
        List<E> edgesOnFloor = new ArrayList<>();
        for (E edge : graph.getEdges()) {
            if (edge.getFrom().sameFloor(edge.getTo())
                    && edge.getFrom().sameFloor(point)) {
                edgesOnFloor.add(edge);
            }
        }

        if (edgesOnFloor.isEmpty()) {
            return null;
        }

        Projection<V, E> bestProjection = null;
        for (E routeEdge : edgesOnFloor) {
            CartesianCoordinate from = routeEdge.getFrom().getCartesianCoordinate();
            CartesianCoordinate to = routeEdge.getTo().getCartesianCoordinate();
            CartesianCoordinate closest = GeometryUtils.closestPointOnSegment(from, to, point.getCartesianCoordinate());
            double distance = closest.distanceTo(point.getCartesianCoordinate());
            // An edge whose closest spot equals the current best coordinate is added to that
            // projection's edges, for example two edges meeting at a vertex. Otherwise an edge
            // replaces the best only if it is strictly closer. For the point (1,1), edge
            // (0,0)-(2,0) gives (1,0) at distance 1 and edge (2,0)-(2,5) gives (2,1), also at
            // distance 1, so the earlier edge is kept.
            if (bestProjection == null || closest.equals(bestProjection.coordinate)) { // new candidate or match
                Projection<V, E> candidate;
                if (closest.equals(from)) {
                    candidate = new Projection<>(routeEdge.getFrom(), distance, routeEdge);
                } else if (closest.equals(to)) {
                    candidate = new Projection<>(routeEdge.getTo(), distance, routeEdge);
                } else {
                    candidate = new Projection<>(closest, distance, routeEdge);;
                }

                if (bestProjection != null) {
                    // merge closest points
                    bestProjection.edges.add(routeEdge);
                } else {
                    bestProjection = candidate;
                }
            } else if (distance < bestProjection.distance) {
                if (closest.equals(from)) {
                    bestProjection = new Projection<>(routeEdge.getFrom(), distance, routeEdge);
                } else if (closest.equals(to)) {
                    bestProjection = new Projection<>(routeEdge.getTo(), distance, routeEdge);
                } else {
                    bestProjection = new Projection<>(closest, distance, routeEdge);
                }
            }
        }
        return bestProjection;
    }

    /**
     * point is set only when the spot is a graph vertex and is null when it falls inside an edge.
     * edges always starts with one element and grows as matching edges are merged.
     */
    public static final class Projection<V extends Point, E extends Edge<V>> {
        public final V point;
        public final CartesianCoordinate coordinate;
        public final double distance;
        public final Collection<E> edges;

        public Projection(V node, double distance, E edge) {
            this(node, node.getCartesianCoordinate(), distance, new ArrayList<E>());
            this.edges.add(edge);
        }

        public Projection(CartesianCoordinate point, double distance, E edge) {
            this(null, point, distance, new ArrayList<E>());
            this.edges.add(edge);
        }

        private Projection(V point, CartesianCoordinate coord, double distance, Collection<E> edges) {
            this.point = point;
            this.coordinate = coord;
            this.distance = distance;
            this.edges = edges;
        }
    }
}
