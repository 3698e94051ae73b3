/*
 * Parses a routing network from JSON. RouteParser reads an object whose "nodes" and "links" values
 * go to NodesParser and LinksParser, in that order, because links are resolved against the node
 * map that NodesParser builds. NodesParser turns each node into a RouteNode. Its Point carries the
 * building id, the floor, the Cartesian position and the global coordinate converted from it.
 * LinksParser turns each link into one or two directed RouteEdges, sorted by accessibility.
 * RouteParser then builds two RouteGraphs over the same nodes: one with every edge and one with
 * only the accessible edges.
 */
package es.zaltaren.sdk.communication.directions;

import androidx.collection.ArrayMap;

import es.zaltaren.sdk.communication.net.json.JsonUtils;
import es.zaltaren.sdk.communication.net.json.ResponseParser;
import es.zaltaren.sdk.communication.geometry.CartesianCoordinateParsers;
import es.zaltaren.sdk.location.util.CoordinateConverter;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.routing.graph.RouteEdge;
import es.zaltaren.sdk.model.directions.routing.graph.RouteGraph;
import es.zaltaren.sdk.model.directions.routing.graph.RouteNetwork;
import es.zaltaren.sdk.model.directions.routing.graph.RouteNode;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.v1.PathGraph;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectionsParsers {
    private static final String TAG = DirectionsParsers.class.getSimpleName();

    /**
     * Builds a map from node id to RouteNode. The building id and converter given to the
     * constructor are applied to every node it parses.
     */
    public static final class NodesParser implements ResponseParser {
        String buildingId = null;
        CoordinateConverter coordinateConverter = null;

        public NodesParser(String buildingId, CoordinateConverter coordinateConverter) {
            this.buildingId = buildingId;
            this.coordinateConverter = coordinateConverter;
        }

        public final Map<Integer, RouteNode> parseNodes(String response)
                throws JSONException {
            // A null or empty response gives null rather than an empty map, and RouteParser treats
            // that null as failure.
            if (response != null && !response.isEmpty()) {
                Map<Integer, RouteNode> nodes = new ArrayMap<>();
                JSONArray array = new JSONArray(response);
                for (int i = 0; i < array.length(); i++) {
                    // Each element is parsed on its own, so a malformed element, or one without an
                    // integer "id", is caught and skipped without stopping the rest.
                    try {
                        JSONObject nodeJson = array.getJSONObject(i);
                        int id = nodeJson.getInt("id");
                        String floorId = JsonUtils.optString(nodeJson, "floor_id", null);
                        // Nodes without "floor_id" are left out of the map entirely, so links that
                        // point to them are later dropped too.
                        if (floorId != null) {
                            // The whole node object is read as a Cartesian coordinate, so its own
                            // "x" and "y" give the position; a missing axis becomes 0.
                            CartesianCoordinate coordinate =
                                    CartesianCoordinateParsers.CartesianCoordinateParser
                                            .parseCartesianCoordinate(nodeJson.toString());
                            Coordinate globalCoord =
                                    coordinate == null ? null
                                            : coordinateConverter.toCoordinate(coordinate);
                            Point point = new Point(buildingId, floorId, globalCoord, coordinate);
                            // A repeated id replaces the earlier node, because put overwrites.
                            nodes.put(id, new RouteNode(id, point));
                        }
                    } catch (JSONException e) {
                        String item = array.getString(i);
                    }
                }
                return nodes;
            }
            return null;
        }

        @Override
        public final Object parse(String response) throws JSONException {
            return parseNodes(response);
        }
    }

    /**
     * Turns links into directed edges whose endpoints are looked up in the node map given to the
     * constructor.
     */
    public static final class LinksParser implements ResponseParser {

        public Map<Integer, RouteNode> nodes;

        public LinksParser(Map<Integer, RouteNode> nodes) {
            this.nodes = nodes;
        }

        /**
         * Links under {@code true} are the accessible ones; links under {@code false} end up
         * holding every link.
         */
        public final Map<Boolean, List<RouteEdge>> parseLinks(String response)
                throws JSONException {
            // A null or empty response gives null, which RouteParser treats as failure.
            if (response != null && !response.isEmpty()) {
                // Both lists are created up front, so links.get(isAccessible) below never returns
                // null.
                Map<Boolean, List<RouteEdge>> links = new ArrayMap<>();
                links.put(true, new ArrayList<RouteEdge>());
                links.put(false, new ArrayList<RouteEdge>());
                JSONArray array = new JSONArray(response);
                for (int i = 0; i < array.length(); i++) {
                    try {
                        JSONObject linkJson = array.getJSONObject(i);
                        // A link without "accessible" counts as accessible.
                        boolean isAccessible = linkJson.optBoolean("accessible", true);
                        List<RouteEdge> targetLinks = links.get(isAccessible);
                        // A missing "source" or "target" becomes -1, which matches no node unless
                        // one has id -1. A link whose endpoint is not in the map is dropped.
                        RouteNode source = nodes.get(linkJson.optInt("source", -1));
                        RouteNode target = nodes.get(linkJson.optInt("target", -1));
                        if (source != null && target != null) {
                            // "origin" defaults to BOTH and is matched after uppercasing. It must
                            // name a LinkDirection constant: valueOf throws IllegalArgumentException
                            // otherwise, and the catch below then skips the link.
                            PathGraph.GraphLink.LinkDirection direction = PathGraph.GraphLink.LinkDirection.valueOf(
                                    JsonUtils.optString(linkJson, "origin",
                                            PathGraph.GraphLink.LinkDirection.BOTH.toString()).toUpperCase());
                            // For a link from node 3 to node 7, BOTH adds edges 3→7 and 7→3,
                            // SOURCE adds only 3→7 and TARGET adds only 7→3.
                            if (PathGraph.GraphLink.LinkDirection.BOTH.equals(direction)) {
                                targetLinks.add(new RouteEdge(source, target));
                                targetLinks.add(new RouteEdge(target, source));
                            } else if (PathGraph.GraphLink.LinkDirection.SOURCE.equals(direction)) {
                                targetLinks.add(new RouteEdge(source, target));
                            } else if (PathGraph.GraphLink.LinkDirection.TARGET.equals(direction)) {
                                targetLinks.add(new RouteEdge(target, source));
                            }
                        }
                    } catch (JSONException | IllegalArgumentException e) {
                        String item = array.getString(i);
                    }
                }
                // This runs only after the loop, so every accessible edge is already collected;
                // the full list ends with the inaccessible edges followed by the accessible ones.
                links.get(false).addAll(links.get(true));
                return links;
            }
            return null;
        }

        @Override
        public final Object parse(String response) throws JSONException {
            return parseLinks(response);
        }
    }

    public static final class RouteParser implements ResponseParser {

        private String buildingId = null;
        private CoordinateConverter coordinateConverter = null;

        public RouteParser(String buildingId, CoordinateConverter coordinateConverter) {
            this.buildingId = buildingId;
            this.coordinateConverter = coordinateConverter;
        }

        /**
         * A response that is not a JSON object throws JSONException, while malformed single nodes
         * or links are skipped inside the sub-parsers.
         */
        public final RouteNetwork parseRoute(String response) throws JSONException {
            if (response != null && !response.isEmpty()) {
                JSONObject json = new JSONObject(response);
                // Nodes must be parsed first, because the LinksParser needs their map to resolve
                // link endpoints.
                Map<Integer, RouteNode> nodes = new NodesParser(buildingId, coordinateConverter)
                        .parseNodes(
                                JsonUtils.optString(json, "nodes", null));
                if (nodes == null) {
                    return null;
                }
                Map<Boolean, List<RouteEdge>> links = new LinksParser(nodes).parseLinks(
                        JsonUtils.optString(json, "links", null));
                if (links == null) {
                    return null;
                }
                // Both graphs share the same node collection. Only their edge lists differ: all
                // edges here and the accessible ones on the next line.
                RouteGraph fullGraph = new RouteGraph(links.get(false), nodes.values());
                RouteGraph accessibleGraph = new RouteGraph(links.get(true), nodes.values());
                return new RouteNetwork(fullGraph, accessibleGraph);
            }
            return null;
        }

        @Override
        public final Object parse(String response) throws JSONException {
            return parseRoute(response);
        }
    }
}
