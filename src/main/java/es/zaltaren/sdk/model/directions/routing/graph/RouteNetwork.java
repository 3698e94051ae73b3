package es.zaltaren.sdk.model.directions.routing.graph;

/**
 * A building's path network: every link, and the links fit for wheelchairs.
 */
public class RouteNetwork {

    public final RouteGraph fullGraph;
    public final RouteGraph accessibleGraph;

    public RouteNetwork(RouteGraph fullGraph, RouteGraph accessibleGraph) {
        this.fullGraph = fullGraph;
        this.accessibleGraph = accessibleGraph;
    }
}
