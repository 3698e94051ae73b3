/*
 * Parses the building information into a MapInfo, taking the building id from "building" and the
 * rest from "model". Without a model object it returns the shared MapInfo.DEFAULT.
 */
package es.zaltaren.sdk.communication.fetch.json.building;

import es.zaltaren.sdk.communication.fetch.serialization.DateSerializer;
import es.zaltaren.sdk.communication.net.json.JsonUtils;
import es.zaltaren.sdk.communication.net.json.ResponseParser;
import es.zaltaren.sdk.model.URL;
import es.zaltaren.sdk.model.location.building.MapInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The building's positioning model, read from the building information:
 * {"building":{"id"}, "model":{"floor_id", "updated_at", "url", "thumb_url"}}. A building without
 * a model gives {@link MapInfo#DEFAULT}.
 */
public final class MapInfoJson {

    private MapInfoJson() {
    }

    public static final class Parser implements ResponseParser<MapInfo> {

        /**
         * The parser holds no state, so this one instance can be shared.
         */
        public static final Parser INSTANCE = new Parser();

        @Override
        public MapInfo parse(String response) throws JSONException {
            JSONObject json = new JSONObject(response);
            JSONObject model = json.optJSONObject("model");
            // Returns before reading "building", so a response without a model needs no building
            // object either.
            if (model == null) {
                return MapInfo.DEFAULT;
            }
            MapInfo.Builder builder = new MapInfo.Builder();
            // With a model present, a missing "building" object makes getJSONObject throw.
            builder.buildingId = JsonUtils.optString(json.getJSONObject("building"), "id", null);
            builder.floorId = JsonUtils.optString(model, "floor_id", null);
            builder.timestamp = DateSerializer.parse(JsonUtils.optString(model, "updated_at", null));
            String url = JsonUtils.optString(model, "url", null);
            // Each URL stays null when its key is missing.
            builder.imageUrl = url == null ? null : new URL(url);
            String thumb = JsonUtils.optString(model, "thumb_url", null);
            builder.thumbUrl = thumb == null ? null : new URL(thumb);
            return builder.build();
        }
    }
}
