/*
 * Reads building JSON into a Building.Builder. resource() fills the fields that every resource
 * shares and returns the builder it was given with its own type, so the caller can keep chaining.
 * building() adds the building's own fields and is also used by BuildingDetailsJson. Parser wraps
 * the result with the calibrated flag into a BuildingInfo.
 */
package es.zaltaren.sdk.communication.fetch.json.building;

import es.zaltaren.sdk.communication.fetch.serialization.DateSerializer;
import es.zaltaren.sdk.communication.geometry.CoordinateParsers;
import es.zaltaren.sdk.communication.geometry.DimensionsParsers;
import es.zaltaren.sdk.communication.net.json.JsonUtils;
import es.zaltaren.sdk.communication.net.json.ResponseParser;
import es.zaltaren.sdk.model.Resource;
import es.zaltaren.sdk.model.URL;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.info.BuildingInfo;
import es.zaltaren.sdk.model.location.Angle;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A building of the list: {"id", "user_id", "name", "address", "info", "center":{"lat","lng"},
 * "rotation" (radians), "dimensions":{"width","length"}, "picture_url", "picture_thumb_url",
 * "calibrated", "custom_fields", "created_at", "updated_at"}.
 */
public final class BuildingInfoJson {

    private BuildingInfoJson() {
    }

    /**
     * Reads the fields that every resource has: id, custom fields and the two dates.
     */
    public static <B extends Resource.Builder> B resource(B builder, JSONObject json)
            throws JSONException {
        // A missing id falls back to Resource.EMPTY_IDENTIFIER.
        builder.identifier(JsonUtils.optString(json, "id", Resource.EMPTY_IDENTIFIER));
        Map<String, String> customFields = new HashMap<>();
        // A missing custom_fields, or one that is not an object, still sets an empty map.
        JSONObject fields = json.optJSONObject("custom_fields");
        if (fields != null) {
            for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // getString turns numbers and booleans into text, so {"floor":3} gives the entry
                // "floor" → "3".
                customFields.put(key, fields.getString(key));
            }
        }
        builder.customFields(customFields);
        builder.createdAt(DateSerializer.parse(JsonUtils.optString(json, "created_at", null)));
        builder.updatedAt(DateSerializer.parse(JsonUtils.optString(json, "updated_at", null)));
        return builder;
    }

    static Building.Builder building(JSONObject json) throws JSONException {
        Building.Builder builder = resource(new Building.Builder(), json)
                .userIdentifier(JsonUtils.optString(json, "user_id", null))
                .name(JsonUtils.optString(json, "name", null))
                .address(JsonUtils.optString(json, "address", null))
                .infoHtml(JsonUtils.optString(json, "info", null))
                .rotation(Angle.fromRadians(json.optDouble("rotation", 0)))
                .center(CoordinateParsers.CoordinateParser.parseCoordinate(
                        JsonUtils.optString(json, "center", null)))
                .dimensions(DimensionsParsers.DimensionsParser.parseDimensions(
                        JsonUtils.optString(json, "dimensions", null)));
        String picture = JsonUtils.optString(json, "picture_url", null);
        // Picture URLs are set only when present; otherwise the builder keeps whatever it had.
        if (picture != null) {
            builder.pictureUrl(new URL(picture));
        }
        String thumb = JsonUtils.optString(json, "picture_thumb_url", null);
        if (thumb != null) {
            builder.pictureThumbUrl(new URL(thumb));
        }
        return builder;
    }

    public static final class Parser implements ResponseParser<BuildingInfo> {
        @Override
        public BuildingInfo parse(String response) throws JSONException {
            JSONObject json = new JSONObject(response);
            // calibrated is false when missing.
            return new BuildingInfo(building(json), json.optBoolean("calibrated", false));
        }
    }
}
