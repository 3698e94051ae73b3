package es.zaltaren.sdk.model.directions.graph;

import java.util.Collection;

/**
 * Nodes joined by directed edges.
 */
public interface Graph<V, E> {

    Collection<V> getNodes();

    Collection<E> getEdges();
}
