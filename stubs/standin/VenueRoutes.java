// Stand-in part of VenueServer (the map library's venue API): the "searchroute" method. It finds the
// shortest way on the venue's path graph ("paths": nodes with level, lat, lng; edges between two
// nodes, those between levels named by how they are taken, e.g. "Elevator") and answers it as
// GeoJSON segments, each a straight run with its turn, distance and instruction.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;

final class VenueRoutes {

    private static final double EARTH_RADIUS = 6371009;
    /** Metres that a change of level counts for when routes are compared. */
    private static final double LEVEL_CHANGE_COST = 15;
    /** Bends below this many degrees stay inside one segment. */
    private static final double TURN_ANGLE = 25;
    /** A start or end point this close (metres) to the path network is not walked to separately. */
    private static final double ON_PATH = 0.5;

    private final JsonObject venue;
    private final Map<Node, Map<Node, String>> links = new HashMap<>();

    private static final class Node {
        final int level;
        final double lat;
        final double lng;

        Node(int level, double lat, double lng) {
            this.level = level;
            this.lat = lat;
            this.lng = lng;
        }
    }

    VenueRoutes(JsonObject venue) {
        this.venue = venue;
        JsonObject paths = venue.getAsJsonObject("paths");
        Map<String, Node> nodes = new HashMap<>();
        for (JsonElement element : paths.getAsJsonArray("nodes")) {
            JsonObject node = element.getAsJsonObject();
            nodes.put(node.get("id").getAsString(), new Node(node.get("level").getAsInt(),
                    node.get("lat").getAsDouble(), node.get("lng").getAsDouble()));
        }
        for (JsonElement element : paths.getAsJsonArray("edges")) {
            JsonArray edge = element.getAsJsonArray();
            link(nodes.get(edge.get(0).getAsString()), nodes.get(edge.get(1).getAsString()),
                    edge.size() > 2 ? edge.get(2).getAsString() : "WalkWay");
        }
    }

    /** The route as path segments; empty when either end has no path on its level or none joins them. */
    JsonArray route(double lat1, double lng1, int level1, double lat2, double lng2, int level2, boolean cropAtEntrance) {
        Node from = new Node(level1, lat1, lng1);
        Node to = new Node(level2, lat2, lng2);
        Node start = snap(from);
        Node end = snap(to);
        if (start == null || end == null)
            return new JsonArray();
        List<Node> path = shortestPath(start, end);
        if (path.isEmpty())
            return new JsonArray();
        if (distance(from, start) > ON_PATH)
            path.add(0, from);
        if (!cropAtEntrance && distance(to, end) > ON_PATH)
            path.add(to);
        return segments(path);
    }

    private void link(Node a, Node b, String type) {
        links.computeIfAbsent(a, node -> new HashMap<>()).put(b, type);
        links.computeIfAbsent(b, node -> new HashMap<>()).put(a, type);
    }

    /** Puts onto the nearest edge of the point's level a node at the point's foot, or null without one. */
    private Node snap(Node point) {
        Node bestA = null;
        Node bestB = null;
        Node best = null;
        for (Map.Entry<Node, Map<Node, String>> entry : links.entrySet()) {
            Node a = entry.getKey();
            for (Node b : entry.getValue().keySet()) {
                if (a.level != point.level || b.level != point.level)
                    continue;
                double[] ab = offset(a, b);
                double[] ap = offset(a, point);
                double lengthSquared = ab[0] * ab[0] + ab[1] * ab[1];
                double t = lengthSquared == 0 ? 0 : Math.max(0, Math.min(1, (ap[0] * ab[0] + ap[1] * ab[1]) / lengthSquared));
                Node foot = new Node(point.level, a.lat + t * (b.lat - a.lat), a.lng + t * (b.lng - a.lng));
                if (best == null || distance(point, foot) < distance(point, best)) {
                    best = foot;
                    bestA = a;
                    bestB = b;
                }
            }
        }
        if (best != null) {
            String type = links.get(bestA).remove(bestB);
            links.get(bestB).remove(bestA);
            link(bestA, best, type);
            link(best, bestB, type);
        }
        return best;
    }

    private List<Node> shortestPath(Node start, Node end) {
        Map<Node, Double> cost = new HashMap<>();
        Map<Node, Node> previous = new HashMap<>();
        PriorityQueue<Node> queue = new PriorityQueue<>((x, y) -> Double.compare(cost.get(x), cost.get(y)));
        cost.put(start, 0.0);
        queue.add(start);
        while (!queue.isEmpty()) {
            Node node = queue.poll();
            if (node == end)
                break;
            for (Node next : links.get(node).keySet()) {
                double step = next.level == node.level ? distance(node, next) : LEVEL_CHANGE_COST * Math.abs(next.level - node.level);
                double total = cost.get(node) + step;
                if (total < cost.getOrDefault(next, Double.MAX_VALUE)) {
                    queue.remove(next);
                    cost.put(next, total);
                    previous.put(next, node);
                    queue.add(next);
                }
            }
        }
        LinkedList<Node> path = new LinkedList<>();
        if (!cost.containsKey(end))
            return path;
        for (Node node = end; node != null; node = previous.get(node))
            path.addFirst(node);
        return path;
    }

    /**
     * Cuts the path into straight runs. A run starts at each bend of TURN_ANGLE or more and after
     * each change of level; the first run on a new level also carries, as its first point, the last
     * point of the level before (the map library drops that point) and is named after the way the
     * level was changed ("rt").
     */
    private JsonArray segments(List<Node> path) {
        JsonArray segments = new JsonArray();
        List<Node> points = null;
        double heading = Double.NaN;
        String changedBy = null;
        JsonObject properties = null;
        for (int i = 0; i + 1 < path.size(); i++) {
            Node a = path.get(i);
            Node b = path.get(i + 1);
            if (a.level != b.level) {
                changedBy = links.get(a).get(b);
                heading = Double.NaN;
                continue;
            }
            if (distance(a, b) < 0.01)
                continue;
            double next = Math.toDegrees(Math.atan2(offset(a, b)[0], offset(a, b)[1]));
            double turn = ((next - heading) % 360 + 540) % 360 - 180;
            if (points != null && !Double.isNaN(heading) && Math.abs(turn) < TURN_ANGLE) {
                points.add(b);
            } else {
                points = new ArrayList<>();
                if (changedBy != null)
                    points.add(path.get(i - 1));
                points.add(a);
                points.add(b);
                properties = new JsonObject();
                properties.addProperty("level", a.level);
                properties.addProperty("index", segments.size());
                properties.addProperty("direction", Double.isNaN(heading) ? "s"
                        : (Math.abs(turn) < 45 ? "s" : "") + (turn < 0 ? "l" : "r"));
                properties.addProperty("rt", changedBy != null ? changedBy : "WalkWay");
                JsonObject segment = new JsonObject();
                segment.addProperty("type", "Feature");
                segment.add("properties", properties);
                segment.add("geometry", new JsonObject());
                segment.getAsJsonObject("geometry").addProperty("type", "LineString");
                segments.add(segment);
                changedBy = null;
            }
            heading = next;
            segmentGeometry(segments.get(segments.size() - 1).getAsJsonObject(), points);
        }
        for (int i = 0; i < segments.size(); i++)
            instruct(segments.get(i).getAsJsonObject().getAsJsonObject("properties"), i == segments.size() - 1);
        return segments;
    }

    private void segmentGeometry(JsonObject segment, List<Node> points) {
        JsonArray coordinates = new JsonArray();
        double length = 0;
        for (int i = 0; i < points.size(); i++) {
            JsonArray position = new JsonArray();
            position.add(points.get(i).lng);
            position.add(points.get(i).lat);
            coordinates.add(position);
            if (i > 0 && points.get(i - 1).level == points.get(i).level)
                length += distance(points.get(i - 1), points.get(i));
        }
        segment.getAsJsonObject("geometry").add("coordinates", coordinates);
        segment.getAsJsonObject("properties").addProperty("distance", Math.round(length * 10) / 10.0);
    }

    private void instruct(JsonObject properties, boolean last) {
        long metres = Math.round(properties.get("distance").getAsDouble());
        String direction = properties.get("direction").getAsString();
        String changedBy = properties.get("rt").getAsString();
        String instruction;
        if (!changedBy.equals("WalkWay"))
            instruction = "Take the " + changedBy.toLowerCase(Locale.ROOT) + " to "
                    + VenueServer.floorName(venue, properties.get("level").getAsInt()) + ", then walk " + metres + " m";
        else if (properties.get("index").getAsInt() == 0)
            instruction = "Walk straight ahead for " + metres + " m";
        else
            instruction = (direction.equals("s") ? "Go straight" : (direction.startsWith("s") ? "Bear " : "Turn ")
                    + (direction.endsWith("l") ? "left" : "right")) + " and walk " + metres + " m";
        properties.addProperty("instruction", last ? instruction + " to your destination" : instruction);
    }

    /** East and north metres from a to b. */
    private static double[] offset(Node a, Node b) {
        double east = Math.toRadians(b.lng - a.lng) * Math.cos(Math.toRadians((a.lat + b.lat) / 2)) * EARTH_RADIUS;
        return new double[] {east, Math.toRadians(b.lat - a.lat) * EARTH_RADIUS};
    }

    private static double distance(Node a, Node b) {
        double[] offset = offset(a, b);
        return Math.hypot(offset[0], offset[1]);
    }
}
