/*
 * Builds endpoint URLs from one process-wide base URL. Each Resolver holds a path pattern; its
 * resolve fills the numbered placeholders with MessageFormat and hands the path to
 * INSTANCE.resolve, which reads the current base and joins the two. setBaseUrl only swaps the
 * static field, so the Resolver constants never need rebuilding.
 */
package es.zaltaren.sdk.communication.net.service;

import java.text.MessageFormat;

/**
 * The server's base URL and the path of each endpoint. Relative paths resolve against the base
 * URL when the call is made, so a change of base applies to every later call.
 */
public final class ResourceLocator {

    public static final ResourceLocator INSTANCE = new ResourceLocator();

    /**
     * Volatile so a base set on one thread is seen by calls resolved on another thread; a call
     * that has already read the old base finishes with it.
     */
    private static volatile String baseUrl = "https://dashboard.example";

    public static final Resolver loginUrl = new Resolver("api/v1/auth/login");
    public static final Resolver refreshUrl = new Resolver("api/v1/auth/token");
    public static final Resolver BUILDINGS = new Resolver("api/v1/buildings");
    public static final Resolver BUILDING_INFO = new Resolver("api/v1/buildings/{0}/info");
    public static final Resolver FLOORS = new Resolver("api/v1/buildings/{0}/floors");
    public static final Resolver POINTS_OF_INTEREST = new Resolver("api/v1/buildings/{0}/pois");
    public static final Resolver EXTERIOR_POIS = new Resolver("api/v1/buildings/{0}/outdoor_pois");
    public static final Resolver EVENTS = new Resolver("api/v1/buildings/{0}/events");
    public static final Resolver RAIL_WIDTH = new Resolver("api/v1/buildings/{0}/rail_width");
    public static final Resolver UPLOAD_FILES = new Resolver("api/v1/buildings/{0}/files");
    public static final Resolver POI_CATEGORIES = new Resolver("api/v1/poi_categories");
    public static final Resolver CALIBRATED_AREAS = new Resolver("api/v1/floors/{0}/calibrated_areas");
    public static final Resolver WIFI_SCANS = new Resolver("api/v1/floors/{0}/wifi_scans");
    public static final Resolver BLE_SCANS = new Resolver("api/v1/floors/{0}/ble_scans");
    public static final Resolver LOCATIONS = new Resolver("api/v1/locations");
    public static final Resolver CLEAR_CACHE = new Resolver("api/v1/clear_cache");
    public static final Resolver OCCURRENCE = new Resolver("api/v1/events/{0}/occurrences");
    public static final Resolver OCCURRENCE_CLICKED = new Resolver("api/v1/occurrences/{0}/clicked");
    public static final Resolver OCCURRENCE_CONVERTED = new Resolver("api/v1/occurrences/{0}/converted");
    public static final Resolver LOG_UPLOAD = new Resolver("api/v1/logs/{0}");
    public static final Resolver UPLOAD_CALIBRATIONS = new Resolver("api/v1/calibrations");

    private ResourceLocator() {
    }

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public String baseUrl() {
        return baseUrl;
    }

    /**
     * @return an absolute URL unchanged; a relative one ("x" or "/x") joined to the base URL with
     * one slash.
     */
    public String resolve(String path) {
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        // The field is read once into a local, so the trim and the join use the same base even if
        // setBaseUrl runs in between. Example: a base ending in a slash, joined with
        // api/v1/locations, loses that slash and gets exactly one back.
        String base = baseUrl;
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return path.startsWith("/") ? base + path : base + "/" + path;
    }

    /**
     * The URL of one endpoint; {0}, {1}... in its path are filled with the call's attributes.
     */
    public static final class Resolver {
        private final String pattern;

        Resolver(String pattern) {
            this.pattern = pattern;
        }

        public String resolve(String... attributes) {
            // Null or no attributes leave the pattern as it is, so any {0} stays literal;
            // otherwise MessageFormat fills the placeholders, e.g. FLOORS.resolve("7") gives
            // api/v1/buildings/7/floors. The attributes are strings, so no number grouping is
            // applied. The cast passes the array as the argument list rather than as one argument.
            String path = attributes == null || attributes.length == 0 ? pattern
                    : MessageFormat.format(pattern, (Object[]) attributes);
            return INSTANCE.resolve(path);
        }

        /**
         * Resolves with no attributes, so only patterns without placeholders give a usable URL.
         */
        public String getUrl() {
            return resolve();
        }
    }
}
