package es.zaltaren.sdk.model.directions.graph;

/**
 * A directed edge of a graph.
 */
public interface Edge<V> {

    V getFrom();

    V getTo();
}
