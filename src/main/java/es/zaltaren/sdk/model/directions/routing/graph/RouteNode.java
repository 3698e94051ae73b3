package es.zaltaren.sdk.model.directions.routing.graph;

import es.zaltaren.sdk.model.cartography.Point;

/**
 * A node of a building's path network. Two nodes are equal only when they are the same node, so
 * that two nodes at one place stay apart.
 */
public class RouteNode extends Point {

    private final int id;

    public RouteNode(int id, Point point) {
        super(point.getBuildingIdentifier(), point.getFloorIdentifier(), point.getCoordinate(),
                point.getCartesianCoordinate());
        this.id = id;
    }

    public int getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return "RouteNode{id=" + id + ", " + super.toString() + '}';
    }
}
