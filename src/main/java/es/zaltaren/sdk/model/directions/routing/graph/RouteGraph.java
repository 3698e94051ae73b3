package es.zaltaren.sdk.model.directions.routing.graph;

import es.zaltaren.sdk.model.directions.graph.Graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * The nodes and directed edges of a path network.
 */
public class RouteGraph implements Graph<RouteNode, RouteEdge> {

    private final Collection<RouteEdge> edges;
    private final Collection<RouteNode> nodes;

    public RouteGraph(Collection<RouteEdge> edges, Collection<RouteNode> nodes) {
        this.edges = Collections.unmodifiableCollection(new ArrayList<>(edges));
        this.nodes = Collections.unmodifiableCollection(new ArrayList<>(nodes));
    }

    @Override
    public Collection<RouteNode> getNodes() {
        return nodes;
    }

    @Override
    public Collection<RouteEdge> getEdges() {
        return edges;
    }

    /**
     * Makes a graph from another one with more nodes.
     */
    public static final class Builder {
        private final Collection<RouteEdge> edges;
        private final Collection<RouteNode> nodes;

        public Builder(Graph<RouteNode, RouteEdge> graph) {
            this.edges = new ArrayList<>(graph.getEdges());
            this.nodes = new ArrayList<>(graph.getNodes());
        }

        /**
         * Adds a node that lies on the given edges, joined to both ends of each edge in the
         * edge's direction: from the edge's start to the node, and from the node to its end.
         */
        public Builder addNonRoutingNode(RouteNode node, Collection<RouteEdge> onEdges) {
            nodes.add(node);
            for (RouteEdge edge : onEdges) {
                edges.add(new RouteEdge(edge.getFrom(), node));
                edges.add(new RouteEdge(node, edge.getTo()));
            }
            return this;
        }

        public RouteGraph buildGraph() {
            return new RouteGraph(edges, nodes);
        }
    }
}
