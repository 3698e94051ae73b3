/*
 * Parses an indoor point of interest and holds the poi helper that both point-of-interest parsers
 * share. Parser builds an indoor Point from building_id, floor_id, lat/lng and x/y, reading each
 * missing number as 0. It passes that Point and the same JSONObject to poi, which fills the name,
 * the info and a category that carries only category_id.
 */
package es.zaltaren.sdk.communication.fetch.parsers.model;

import es.zaltaren.sdk.communication.fetch.json.building.BuildingInfoJson;
import es.zaltaren.sdk.communication.net.json.JsonUtils;
import es.zaltaren.sdk.communication.net.json.ResponseParser;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.PoiCategory;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An indoor point of interest: {"id", "building_id", "floor_id", "name", "info",
 * "category_id", "x", "y", "lat", "lng", "custom_fields"}. Its category holds only the
 * identifier; the fetch puts the full category in its place.
 */
public final class PoiJson {

    private PoiJson() {
    }

    /**
     * Package-private so OutdoorPoiJson can reuse it with its own Point. An absent name or info
     * arrives here as null, and Poi's constructor replaces it with empty text.
     */
    static Poi poi(JSONObject json, Point position) throws JSONException {
        return BuildingInfoJson.resource(new Poi.Builder(position), json)
                .name(JsonUtils.optString(json, "name", null))
                .infoHtml(JsonUtils.optString(json, "info", null))
                .category(new PoiCategory.Builder()
                        .identifier(JsonUtils.optString(json, "category_id", null)).build())
                .build();
    }

    public static final class Parser implements ResponseParser<Poi> {
        @Override
        public Poi parse(String response) throws JSONException {
            JSONObject json = new JSONObject(response);
            return poi(json, new Point(JsonUtils.optString(json, "building_id", null),
                    JsonUtils.optString(json, "floor_id", null),
                    new Coordinate(json.optDouble("lat", 0), json.optDouble("lng", 0)),
                    new CartesianCoordinate(json.optDouble("x", 0), json.optDouble("y", 0))));
        }
    }
}
