package es.zaltaren.sdk.model.directions.routing.graph;

import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.graph.Edge;

/**
 * A directed link between two nodes of a path network.
 */
public class RouteEdge implements Edge<RouteNode> {

    private final RouteNode from;
    private final RouteNode to;

    public RouteEdge(RouteNode from, RouteNode to) {
        this.from = from;
        this.to = to;
    }

    @Override
    public RouteNode getFrom() {
        return from;
    }

    @Override
    public RouteNode getTo() {
        return to;
    }

    /**
     * @return the point that gives the edge its building and floor: its start.
     */
    public Point getReferencePoint() {
        return from;
    }

    @Override
    public String toString() {
        return "RouteEdge{" + from.getId() + " -> " + to.getId() + '}';
    }
}
