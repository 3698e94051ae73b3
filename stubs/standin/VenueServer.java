// Stand-in for the map library's venue API, the remote "endpoint.php" that com.syronix (MapHelper,
// SyronixSearchTask, SyronixMapFragment) calls and that can't be had here. It serves on loopback
// the venues of a data folder (stubs/standin/venue/*.json): the methods getmap, venuestore,
// clientmaps, labels, search (POST and GET), offerzone, offerondevice, and searchroute, whose route
// is computed on the venue's path graph (VenueRoutes). Each request carries HTTP Basic auth whose
// user name is the venue's token. Label icons given as paths in the data folder are answered as URLs
// of this server, which serves them under /icons/.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class VenueServer {

    public static final int DEFAULT_PORT = 8093;
    public static final String DEFAULT_DATA = "stubs/standin/venue";

    private final Map<String, JsonObject> venues = new LinkedHashMap<>();
    private final File dataFolder;
    private final HttpServer server;

    /** Loads every venue of the folder and serves them on loopback; port 0 picks a free port. */
    public VenueServer(int port, File dataFolder) throws IOException {
        this.dataFolder = dataFolder;
        File[] files = dataFolder.listFiles((folder, name) -> name.endsWith(".json"));
        if (files == null)
            throw new FileNotFoundException(dataFolder.getPath());
        for (File file : files) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                JsonObject venue = JsonParser.parseReader(reader).getAsJsonObject();
                venues.put(venue.get("id").getAsString(), venue);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        VenueServer server = new VenueServer(port, new File(args.length > 1 ? args[1] : DEFAULT_DATA));
        System.out.println("venue API on http://127.0.0.1:" + server.getPort() + "/endpoint.php");
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] bytes;
        String type = "application/json; charset=utf-8";
        String path = exchange.getRequestURI().getPath();
        try (InputStream in = exchange.getRequestBody()) {
            if (path.matches("/icons/[\\w.-]+") && new File(dataFolder, path).isFile()) {
                bytes = Files.readAllBytes(new File(dataFolder, path).toPath());
                type = "image/png";
            } else if (path.endsWith("/endpoint.php")) {
                Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
                params.putAll(parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                String origin = "http://" + exchange.getRequestHeaders().getFirst("Host");
                bytes = answer(params, token(exchange.getRequestHeaders().getFirst("Authorization")), origin)
                        .toString().getBytes(StandardCharsets.UTF_8);
            } else {
                throw new Failure(404, "no such path");
            }
        } catch (Failure failure) {
            status = failure.status;
            bytes = failure.getMessage().getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            status = 400;
            bytes = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonElement answer(Map<String, String> params, String token, String origin) throws Failure {
        String method = required(params, "method");
        if (method.equals("clientmaps")) {
            String client = required(params, "client");
            JsonArray maps = new JsonArray();
            for (JsonObject venue : venues.values()) {
                if (client.equals(token) && venue.get("token").getAsString().equals(token)) {
                    JsonObject map = new JsonObject();
                    map.addProperty("clientmapid", venue.get("clientmapid").getAsString());
                    map.addProperty("id", venue.get("id").getAsString());
                    maps.add(map);
                }
            }
            if (maps.size() == 0)
                throw new Failure(401, "unknown client");
            return maps;
        }
        JsonObject venue = venues.get(params.containsKey("mapid") ? params.get("mapid") : required(params, "id"));
        if (venue == null)
            throw new Failure(404, "no such venue");
        if (!venue.get("token").getAsString().equals(token))
            throw new Failure(401, "wrong token for this venue");
        switch (method) {
            case "getmap":
                return venue.get("getmap");
            case "venuestore":
                return features(venue.getAsJsonArray("areas"));
            case "labels":
                JsonArray labels = venue.getAsJsonArray("labels").deepCopy();
                for (JsonElement label : labels) {
                    for (String icon : new String[] {"icon", "customicon"}) {
                        JsonObject object = label.getAsJsonObject();
                        if (object.has(icon) && !object.get(icon).getAsString().contains("://"))
                            object.addProperty(icon, origin + "/" + object.get(icon).getAsString());
                    }
                }
                return labels;
            case "search":
                return features(search(venue, params));
            case "offerzone":
                return venue.get("offerzones");
            case "offerondevice":
                return offers(venue, required(params, "ids"));
            case "searchroute":
                return features(new VenueRoutes(venue).route(
                        Double.parseDouble(required(params, "lat1")), Double.parseDouble(required(params, "lon1")),
                        Integer.parseInt(required(params, "level1")),
                        Double.parseDouble(required(params, "lat2")), Double.parseDouble(required(params, "lon2")),
                        Integer.parseInt(required(params, "level2")),
                        "1".equals(params.get("cropenterance"))));
            default:
                throw new Failure(400, "unknown method " + method);
        }
    }

    /**
     * Amenity search: areas whose attrs-tags is one of the comma-separated amenities. Text search:
     * areas whose title, description, brands or categories contain the text, each with its origin
     * and the matched fields under "_match". A search zone keeps only the areas of that zone.
     */
    private static JsonArray search(JsonObject venue, Map<String, String> params) throws Failure {
        String zone = params.getOrDefault("searchzone", "").trim();
        JsonArray found = new JsonArray();
        for (JsonElement element : venue.getAsJsonArray("areas")) {
            JsonObject area = element.getAsJsonObject().deepCopy();
            JsonObject properties = area.getAsJsonObject("properties");
            if (!zone.isEmpty() && !(properties.has("zone") && properties.get("zone").getAsString().equalsIgnoreCase(zone)))
                continue;
            if (params.containsKey("amenities")) {
                List<String> amenities = Arrays.asList(lower(params.get("amenities")).split(","));
                if (!properties.has("attrs-tags") || !amenities.contains(lower(properties.get("attrs-tags").getAsString())))
                    continue;
            } else {
                String text = lower(required(params, "q").trim());
                JsonObject match = new JsonObject();
                matching(match, "properties.attrs-store", properties.get("attrs-title"), text);
                matching(match, "properties.attrs-store_description", properties.get("attrs-store_description"), text);
                boolean store = match.size() > 0;
                boolean brand = matching(match, "properties.brands", properties.get("brands"), text);
                boolean category = matching(match, "properties.attrs-category", properties.get("categories"), text);
                if (match.size() == 0)
                    continue;
                properties.addProperty("origin", store ? "store_match" : brand && category ? "brand_or_category_match"
                        : brand ? "brand_match" : "category_match");
                properties.add("_match", match);
            }
            properties.addProperty("leveldesc", floorName(venue, properties.get("level").getAsInt()));
            found.add(area);
        }
        return found;
    }

    /** Adds to match, under key, the values (a string or an array) that contain the text. */
    private static boolean matching(JsonObject match, String key, JsonElement values, String text) {
        JsonArray hits = new JsonArray();
        if (values != null) {
            for (JsonElement value : values.isJsonArray() ? values.getAsJsonArray() : singleton(values)) {
                if (lower(value.getAsString()).contains(text))
                    hits.add(value);
            }
        }
        if (hits.size() > 0)
            match.add(key, hits);
        return hits.size() > 0;
    }

    /** The offers of the given zones (comma-separated ids) that have not expired (epoch seconds). */
    private static JsonArray offers(JsonObject venue, String ids) {
        List<String> zones = Arrays.asList(ids.split(","));
        long now = System.currentTimeMillis() / 1000;
        JsonArray offers = new JsonArray();
        for (JsonElement offer : venue.getAsJsonArray("offers")) {
            JsonObject object = offer.getAsJsonObject();
            if (zones.contains(object.get("id").getAsString()) && object.get("expire").getAsLong() > now)
                offers.add(object);
        }
        return offers;
    }

    static String floorName(JsonObject venue, int level) {
        for (JsonElement floor : venue.getAsJsonObject("getmap").getAsJsonArray("floor")) {
            if (floor.getAsJsonObject().get("iofloor").getAsInt() == level)
                return floor.getAsJsonObject().get("name").getAsString();
        }
        return String.valueOf(level);
    }

    private static JsonObject features(JsonArray features) {
        JsonObject collection = new JsonObject();
        collection.addProperty("type", "FeatureCollection");
        collection.add("features", features);
        return collection;
    }

    private static JsonArray singleton(JsonElement value) {
        JsonArray array = new JsonArray();
        array.add(value);
        return array;
    }

    private static String lower(String text) {
        return text.toLowerCase(Locale.ROOT);
    }

    private static String required(Map<String, String> params, String name) throws Failure {
        String value = params.get(name);
        if (value == null || value.isEmpty())
            throw new Failure(400, "missing " + name);
        return value;
    }

    /** The user name of an HTTP Basic "Authorization" header, or "" without one. */
    private static String token(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic "))
            return "";
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = credentials.indexOf(':');
        return colon < 0 ? credentials : credentials.substring(0, colon);
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty())
            return params;
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static final class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
