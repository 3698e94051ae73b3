// Stand-in for the SDK's REST API (the dashboard server that es.zaltaren.sdk's CommunicationService,
// DataManager, RealTimeManager and RecordingSession call), which can't be had here. It serves on
// loopback the accounts and buildings of a data folder (stubs/standin/sdk): token auth (Basic
// credentials in, a token out; Bearer tokens on every API call, 401 otherwise), the buildings and
// everything of them (their positioning model as a zip archive made from the floors), POI
// categories, rail width (read and update), posted locations kept (indoor ones given back as real time), event occurrences (seen, clicked, converted), file, log and calibration uploads
// kept in a folder, and the floor maps and icons its data names, drawn as plain placeholders.
// Point the SDK at it with ZaltarenSdk.configuration().setDashboardURL("http://127.0.0.1:<port>").
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public final class SdkServer {

    public static final int DEFAULT_PORT = 8094;
    public static final String DEFAULT_DATA = "stubs/standin/sdk";
    public static final String DEFAULT_UPLOADS = "target/sdk-uploads";

    private static final String DATE = "yyyy-MM-dd'T'HH:mm:ss.SSS";

    private final HttpServer server;
    private final File uploads;
    private final JsonArray accounts;
    private final JsonArray categories;
    private final Map<String, JsonObject> buildings = new LinkedHashMap<>();
    private final Map<String, String> tokens = new LinkedHashMap<>();
    /** Last posted indoor position of each device, by building. */
    private final Map<String, Map<String, JsonObject>> positions = new LinkedHashMap<>();
    private final List<JsonObject> occurrences = new ArrayList<>();
    /** Posted outdoor (GPS) positions, with the ids of their nearest buildings, in order. */
    public final List<JsonObject> outdoorPositions = new CopyOnWriteArrayList<>();

    /** Loads the data folder and serves it on loopback; port 0 picks a free port. */
    public SdkServer(int port, File dataFolder, File uploads) throws IOException {
        this.uploads = uploads;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        accounts = read(new File(dataFolder, "accounts.json"), base).getAsJsonArray();
        categories = read(new File(dataFolder, "poi_categories.json"), base).getAsJsonArray();
        File[] files = new File(dataFolder, "buildings").listFiles((folder, name) -> name.endsWith(".json"));
        if (files == null)
            throw new FileNotFoundException(dataFolder + "/buildings");
        for (File file : files) {
            JsonObject building = read(file, base).getAsJsonObject();
            buildings.put(building.getAsJsonObject("building").get("id").getAsString(), building);
        }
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
        SdkServer server = new SdkServer(port, new File(args.length > 1 ? args[1] : DEFAULT_DATA),
                new File(args.length > 2 ? args[2] : DEFAULT_UPLOADS));
        System.out.println("SDK API on http://127.0.0.1:" + server.getPort());
    }

    /** The data's absolute URLs are written "{base}/..." and point at this server. */
    private static JsonElement read(File file, String base) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()),
                StandardCharsets.UTF_8).replace("{base}", base));
    }

    private static final class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        String type = "application/json; charset=utf-8";
        try (InputStream in = exchange.getRequestBody()) {
            String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
            byte[] request = in.readAllBytes();
            if (path[0].equals("files") && path.length == 3 && path[1].equals("models")) {
                body = model(building(path[2].replace(".zip", "")));
                type = "application/zip";
            } else if (path[0].equals("files")) {
                body = image(path);
                type = "image/png";
            } else {
                body = answer(exchange, path, request).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Failure failure) {
            status = failure.status;
            body = ("{\"error\":\"" + failure.getMessage() + "\"}").getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            status = 400;
            body = ("{\"error\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JsonElement answer(HttpExchange exchange, String[] path, byte[] request)
            throws Failure, IOException {
        String method = exchange.getRequestMethod();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (path.length < 3 || !path[0].equals("api") || !path[1].equals("v1"))
            throw new Failure(404, "no such path");
        String resource = path[2];
        if (resource.equals("auth") && method.equals("POST")) {
            return login(auth, path.length > 3 && path[3].equals("login") ? "password" : "api_key");
        }
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.containsKey(auth.substring(7)))
            throw new Failure(401, "no valid token");
        String email = tokens.get(auth.substring(7));
        String id = path.length > 3 ? path[3] : null;
        String part = path.length > 4 ? path[4] : null;
        switch (resource) {
            case "clear_cache":
                return new JsonObject();
            case "buildings":
                return id == null ? buildingList() : buildingPart(method, building(id), part, request);
            case "poi_categories":
                return categories;
            case "floors":
                return floorPart(id, part);
            case "locations":
                return storeLocations(json(request));
            case "real_time":
                return realTime(building(path[4]));
            case "events":
                return seen(Integer.parseInt(id), json(request).getAsJsonObject().getAsJsonObject("occurrence"));
            case "occurrences":
                return updateOccurrence(Integer.parseInt(id), part, json(request).getAsJsonObject().getAsJsonObject("occurrence"));
            case "logs":
                return upload(exchange, request, "logs/" + email + "/" + id, true);
            case "calibrations":
                return upload(exchange, request, "calibrations/" + email, false);
            default:
                throw new Failure(404, "no such resource: " + resource);
        }
    }

    private JsonObject login(String auth, String secretField) throws Failure {
        if (auth != null && auth.startsWith("Basic ")) {
            String[] credentials = new String(Base64.getDecoder().decode(auth.substring(6)),
                    StandardCharsets.UTF_8).split(":", 2);
            for (JsonElement element : accounts) {
                JsonObject account = element.getAsJsonObject();
                if (credentials.length == 2 && account.get("email").getAsString().equals(credentials[0])
                        && account.get(secretField).getAsString().equals(credentials[1])) {
                    String token = "t-" + UUID.randomUUID();
                    tokens.put(token, credentials[0]);
                    JsonObject answer = new JsonObject();
                    answer.addProperty("token", token);
                    return answer;
                }
            }
        }
        throw new Failure(401, "wrong credentials");
    }

    private static JsonElement json(byte[] request) {
        return JsonParser.parseString(new String(request, StandardCharsets.UTF_8));
    }

    private synchronized JsonObject building(String id) throws Failure {
        JsonObject building = buildings.get(id);
        if (building == null)
            throw new Failure(404, "no such building: " + id);
        return building;
    }

    private JsonArray buildingList() {
        JsonArray list = new JsonArray();
        for (JsonObject building : buildings.values())
            list.add(building.get("building"));
        return list;
    }

    private JsonElement buildingPart(String method, JsonObject building, String part, byte[] request)
            throws Failure, IOException {
        if (part == null)
            throw new Failure(404, "no such path");
        switch (part) {
            case "info":
                JsonObject info = new JsonObject();
                for (String key : new String[]{"building", "floors", "indoor_pois", "outdoor_pois", "events", "paths", "model"})
                    if (building.has(key))
                        info.add(key, building.get(key));
                return info;
            case "floors":
            case "events":
                return building.get(part);
            case "pois":
                return building.get("indoor_pois");
            case "outdoor_pois":
                return building.get("outdoor_pois");
            case "rail_width":
                if (method.equals("PUT")) {
                    building.add("rail_width", json(request).getAsJsonObject().get("rail_width"));
                    return new JsonObject();
                }
                JsonObject width = new JsonObject();
                width.add("rail_width", building.get("rail_width"));
                return width;
            case "files":
                for (JsonElement file : json(request).getAsJsonObject().getAsJsonArray("files")) {
                    JsonObject named = file.getAsJsonObject();
                    save("files/" + building.getAsJsonObject("building").get("id").getAsString(),
                            named.get("name").getAsString(),
                            Base64.getDecoder().decode(named.get("data").getAsString()));
                }
                return new JsonObject();
            default:
                throw new Failure(404, "no such path");
        }
    }

    /** Calibrated areas and scans of a floor, found in whichever building has it. */
    private JsonElement floorPart(String floorId, String part) throws Failure {
        for (JsonObject building : buildings.values()) {
            for (JsonElement floor : building.getAsJsonArray("floors")) {
                if (floor.getAsJsonObject().get("id").getAsString().equals(floorId)) {
                    JsonObject byFloor = building.getAsJsonObject(part);
                    if (byFloor == null)
                        throw new Failure(404, "no such path");
                    JsonElement data = byFloor.get(floorId);
                    return data != null ? data
                            : part.equals("calibrated_areas") ? new JsonArray() : pointsOf(new JsonArray());
                }
            }
        }
        throw new Failure(404, "no such floor: " + floorId);
    }

    private static JsonObject pointsOf(JsonArray points) {
        JsonObject scans = new JsonObject();
        scans.add("points", points);
        return scans;
    }

    private JsonObject storeLocations(JsonElement body) {
        JsonArray indoor = body.getAsJsonObject().getAsJsonArray("indoor_position");
        for (int i = 0; indoor != null && i < indoor.size(); i++) {
            JsonObject position = indoor.get(i).getAsJsonObject();
            positions.computeIfAbsent(position.get("building_id").getAsString(), k -> new LinkedHashMap<>())
                    .put(position.get("device_id").getAsString(), position);
        }
        JsonArray outdoor = body.getAsJsonObject().getAsJsonArray("outdoor_position");
        for (int i = 0; outdoor != null && i < outdoor.size(); i++) {
            outdoorPositions.add(outdoor.get(i).getAsJsonObject());
        }
        return new JsonObject();
    }

    /** The last position of each device in the building; yaw goes back in radians. */
    private JsonObject realTime(JsonObject building) {
        JsonArray locations = new JsonArray();
        String id = building.getAsJsonObject("building").get("id").getAsString();
        for (JsonObject position : positions.getOrDefault(id, new LinkedHashMap<>()).values()) {
            JsonObject location = new JsonObject();
            location.addProperty("device_id", position.get("device_id").getAsString());
            location.addProperty("floor_id", position.get("level_id").getAsString());
            for (String key : new String[]{"x", "y", "lat", "lng"})
                location.add(key, position.get(key));
            location.addProperty("yaw", Math.toRadians(position.get("yaw").getAsDouble()));
            location.addProperty("timestamp", new SimpleDateFormat(DATE, Locale.US)
                    .format(new Date(position.get("timestamp").getAsLong())));
            locations.add(location);
        }
        JsonObject answer = new JsonObject();
        answer.add("locations", locations);
        return answer;
    }

    private JsonObject seen(int eventId, JsonObject occurrence) throws Failure {
        boolean known = false;
        for (JsonObject building : buildings.values())
            for (JsonElement event : building.getAsJsonArray("events"))
                known |= event.getAsJsonObject().get("id").getAsInt() == eventId;
        if (!known)
            throw new Failure(404, "no such event: " + eventId);
        JsonObject stored = new JsonObject();
        stored.addProperty("id", occurrences.size() + 1);
        stored.addProperty("event_id", eventId);
        stored.add("encoded_macaddr", occurrence.get("encoded_macaddr"));
        occurrences.add(stored);
        return stored;
    }

    private JsonObject updateOccurrence(int id, String part, JsonObject occurrence) throws Failure {
        if (id < 1 || id > occurrences.size())
            throw new Failure(404, "no such occurrence: " + id);
        JsonObject stored = occurrences.get(id - 1);
        String key = "clicked".equals(part) ? "clicked_at" : "converted".equals(part) ? "conversion_at" : null;
        if (key == null || !occurrence.has(key))
            throw new Failure(422, "no " + part + " time");
        if (key.equals("conversion_at") && !stored.has("clicked_at"))
            throw new Failure(422, "not clicked yet");
        stored.add(key, occurrence.get(key));
        return stored;
    }

    /** Keeps each file part of a multipart upload; a log must be a zip archive (422 otherwise). */
    private JsonObject upload(HttpExchange exchange, byte[] request, String folder, boolean zipOnly)
            throws Failure, IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0)
            throw new Failure(400, "not multipart");
        byte[] boundary = ("--" + contentType.substring(at + 9)).getBytes(StandardCharsets.ISO_8859_1);
        String text = new String(request, StandardCharsets.ISO_8859_1);
        String separator = new String(boundary, StandardCharsets.ISO_8859_1);
        int files = 0;
        for (String part : text.split(separator)) {
            int headersEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("filename=\"");
            if (headersEnd < 0 || nameAt < 0 || nameAt > headersEnd)
                continue;
            String name = part.substring(nameAt + 10, part.indexOf('"', nameAt + 10));
            byte[] content = part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (zipOnly && (content.length < 2 || content[0] != 'P' || content[1] != 'K'))
                throw new Failure(422, name + " is not a zip archive");
            save(folder, name, content);
            files++;
        }
        if (files == 0)
            throw new Failure(422, "no file");
        return new JsonObject();
    }

    private void save(String folder, String name, byte[] content) throws IOException {
        File dir = new File(uploads, folder);
        dir.mkdirs();
        Files.write(new File(dir, new File(name).getName()).toPath(), content);
    }

    /**
     * /files/models/ID.zip, the building's positioning model: floorInfo.txt (a "floor:level" line
     * per floor), outdoor-thresholds.json, and a FLOOR.zip per floor holding its floor.json.
     */
    private synchronized byte[] model(JsonObject building) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            StringBuilder floorInfo = new StringBuilder();
            for (JsonElement element : building.getAsJsonArray("floors")) {
                JsonObject floor = element.getAsJsonObject();
                String id = floor.get("id").getAsString();
                floorInfo.append(id).append(':').append(floor.get("level").getAsInt()).append('\n');
                ByteArrayOutputStream inner = new ByteArrayOutputStream();
                try (ZipOutputStream floorZip = new ZipOutputStream(inner)) {
                    entry(floorZip, "floor.json", floor.toString().getBytes(StandardCharsets.UTF_8));
                }
                entry(zip, id + ".zip", inner.toByteArray());
            }
            entry(zip, "floorInfo.txt", floorInfo.toString().getBytes(StandardCharsets.UTF_8));
            entry(zip, "outdoor-thresholds.json",
                    building.get("outdoor_thresholds").toString().getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private static void entry(ZipOutputStream zip, String name, byte[] content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content);
        zip.closeEntry();
    }

    /**
     * /files/maps/NAME.png and /files/icons/NAME.png, as the data names them: a plain image, one
     * solid colour per name.
     */
    private synchronized byte[] image(String[] path) throws Failure, IOException {
        String named = "/" + String.join("/", path) + "\"";
        if (path.length != 3 || !path[2].endsWith(".png")
                || !(categories.toString() + buildings.values()).contains(named))
            throw new Failure(404, "no such file");
        int size = path[1].equals("maps") ? 256 : path[1].equals("icons") ? 32 : 0;
        if (size == 0)
            throw new Failure(404, "no such file");
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(Color.HSBtoRGB((path[2].hashCode() & 0xff) / 255f, 0.5f, 0.9f)));
        graphics.fillRect(0, 0, size, size);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
