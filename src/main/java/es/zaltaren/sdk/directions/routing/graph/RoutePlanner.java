/*
 * Finds the cheapest node path between two vertices of a routing graph using the Hipster library's
 * A* search. Edges are copied into a directed Hipster graph, each connected only from its from end
 * to its to end.
 */
package es.zaltaren.sdk.directions.routing.graph;

import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.graph.Edge;
import es.zaltaren.sdk.model.directions.graph.Graph;
import es.usc.citius.hipster.algorithm.Algorithm;
import es.usc.citius.hipster.algorithm.Hipster;
import es.usc.citius.hipster.graph.GraphSearchProblem;
import es.usc.citius.hipster.graph.HashBasedHipsterDirectedGraph;
import es.usc.citius.hipster.model.impl.WeightedNode;

import java.util.List;

public class RoutePlanner {
    private static final String LOG_TAG = RoutePlanner.class.getSimpleName();

    public static <V extends Point> List<V> findPath(Graph<V, ? extends Edge<V>> routeGraph, V fromNode, V toNode) {
        GraphSearchProblem.FromVertex fromVertex = GraphSearchProblem.startingFrom(fromNode);
        HashBasedHipsterDirectedGraph<V,Double> hipsterGraph = new HashBasedHipsterDirectedGraph<>();
        for (Edge<V> edge : routeGraph.getEdges()) {
            hipsterGraph.add(edge.getFrom());
            hipsterGraph.add(edge.getTo());

            // Cost is straight-line distance plus 5.0 when the floor identifiers differ, ignoring
            // case, so a 3 m stair edge costs 8.
            double cost = edge.getFrom().getCartesianCoordinate().distanceTo(edge.getTo().getCartesianCoordinate());
            if (!edge.getFrom().getFloorIdentifier().equalsIgnoreCase(edge.getTo().getFloorIdentifier())) {
                cost += 5.0; // add extra cost for floor change
            }
            hipsterGraph.connect(edge.getFrom(), edge.getTo(), cost);
        }
        Algorithm.SearchResult result = Hipster.createAStar(fromVertex.in(hipsterGraph).takeCostsFromEdges().build())
                .search(toNode);
        WeightedNode foundGoalNode = (WeightedNode) result.getGoalNode();
        // The nodes are compared by reference. If the search ends on any other node, the
        // destination was unreachable and null is returned.
        if (foundGoalNode.state() != toNode) {
            return null;
        }
        List<List<V>> paths = result.getOptimalPaths();
        return paths.get(0);
    }
}
